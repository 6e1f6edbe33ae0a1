/*
 * A Function1 whose behaviour depends on kind. Kind 0 sends Boolean.TRUE to the wrapped Function1
 * whatever argument arrives. Kind 1, and any other kind, reads a table's column names from the
 * DatabaseHelper source and returns them as a set.
 */
package app.actions;

import id.sr12.kasir.MainActivity;

import app.core.DbMapUtils;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Map;

public final class ValueProducer implements Function1 {
    public final int kind;
    public final Object source;

    public ValueProducer(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (kind) {
            case 0: {
                ((Boolean) argument).booleanValue();
                ((Function1) source).invoke(Boolean.TRUE);
                return Unit.INSTANCE;
            }
            default:
            case 1: {
                String table = (String) argument;
                String sql = "PRAGMA table_info(" + table + ")";
                Object[] emptyArray = new Object[0];
                ArrayList<Map<String, Object>> rows = ((DatabaseHelper) source).query(sql, emptyArray);
                ArrayList list = new ArrayList();
                for (Map<String, Object> row : rows) {
                    String name = DbMapUtils.getString("name", row);
                    // Rows without a string name are skipped, and toSet drops duplicates while
                    // keeping their order: columns id and total give the set {id, total}.
                    if (name != null) list.add(name);
                }
                return CollectionsKt.toSet(list);
            }
        }
    }
}
