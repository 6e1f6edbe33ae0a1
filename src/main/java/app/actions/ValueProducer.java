package app.actions;

import id.sr12.kasir.MainActivity;

import app.core.DbMapUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public final class ValueProducer implements Function1 {
    public final int kind;
    public final Object source;

    public ValueProducer(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Object invoke(Object obj) {
        Object obj2 = source;
        switch (kind) {
            case 0: {
                ((Boolean) obj).booleanValue();
                Set<String> set = MainActivity.allowedRoutes;
                ((Function1) obj2).invoke(Boolean.TRUE);
                return Unit.INSTANCE;
            }
            case 1: {
                String t = (String) obj;
                String sql = "PRAGMA table_info(" + t + ")";
                Object[] emptyArray = new Object[0];
                ArrayList<Map<String, Object>> rows = ((DatabaseHelper) obj2).query(sql, emptyArray);
                ArrayList list = new ArrayList();
                for (Map<String, Object> m : rows) {
                    String name = DbMapUtils.getString("name", m);
                    if (name != null) list.add(name);
                }
                return E0.h_2.u(list);
            }
            case 2: {
                int index = ((Integer) obj).intValue();
                e1.f_2 impl = (e1.f_2) obj2;
                // index must be valid for both d and e; the result reads "<d[index]>:
                // <e[index].b()>".
                return impl.d[index] + ": " + impl.e[index].b();
            }
            case 3: {
                g1.w_2 serializer = (g1.w_2) obj2;
                // getClass() acts only as a null check and throws on a null serializer.
                serializer.getClass();
                return Unit.INSTANCE;
            }
            default: {
                int index2 = ((Integer) obj).intValue();
                g1.v_2 descriptor = (g1.v_2) obj2;
                return descriptor.c[index2] + ": " + descriptor.e(index2).b();
            }
        }
    }
}
