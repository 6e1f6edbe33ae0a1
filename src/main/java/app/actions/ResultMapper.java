package app.actions;

import id.sr12.kasir.MainActivity;

import app.routes.ConfigUtils;
import app.routes.RequestContext;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.Arrays;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function1 whose mapping depends on kind. The JsBridge constructor only selects kind 2 and keeps
 * no reference to the bridge.
 */
public final class ResultMapper implements Function1 {
    public final int kind;

    public ResultMapper(int kind) {
        this.kind = kind;
    }

    public ResultMapper(JsBridge bridge) {
        this.kind = 2;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 0: {
                ((Boolean) obj).booleanValue();
                Set<String> set = MainActivity.allowedRoutes;
                return Unit.INSTANCE;
            }
            case 1: {
                ((Boolean) obj).booleanValue();
                return Unit.INSTANCE;
            }
            case 2: {
                String token = (String) obj;
                try {
                    JSONObject ok = new JSONObject().put("ok", true);
                    DriveBackup d = DriveBackup.INSTANCE;
                    // Result shape is {"ok": true, "files": <listing for the token>}.
                    ok.put("files", d.listBackups(token));
                    return ok;
                } catch (JSONException e) {
                    // JSONException is checked; rethrow lets it leave invoke unchanged, without
                    // wrapping.
                    throw rethrow(e);
                }
            }
            case 3: {
                Byte b = (Byte) obj;
                b.byteValue();
                // Two lower-case hex digits per byte; negative bytes are formatted unsigned, so 10
                // gives "0a" and -1 gives "ff".
                String format = String.format("%02x", Arrays.copyOf(new Object[]{b}, 1));
                return format;
            }
            case 4: {
                Byte b2 = (Byte) obj;
                b2.byteValue();
                String format2 = String.format("%02x", Arrays.copyOf(new Object[]{b2}, 1));
                return format2;
            }
            case 5: {
                RequestContext c = (RequestContext) obj;
                return c.requireUser().userId;
            }
            case 6: {
                String str = (String) obj;
                return "\"" + str + "\"";
            }
            case 7: {
                return "?";
            }
            case 8: {
                // obj is zero-based; adding one makes sheet numbering start at 1.
                return ConfigUtils.appendMiddle("<Override PartName=\"/xl/worksheets/sheet", ".xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/>", ((Integer) obj).intValue() + 1);
            }
            case 9: {
                // Index 0 gives Id "rId1" and target worksheets/sheet1.xml; the id and the file
                // name always share the same number.
                int i3 = ((Integer) obj).intValue() + 1;
                return "<Relationship Id=\"rId" + i3
                        + "\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet\" Target=\"worksheets/sheet"
                        + i3 + ".xml\"/>";
            }
            case 10: {
                String str2 = (String) obj;
                return Integer.valueOf(str2.length());
            }
            case 11: {
                String str3 = (String) obj;
                return str3;
            }
            default:
            case 12: {
                return Unit.INSTANCE;
            }
        }
    }

    // Rethrows a checked exception unchanged from a method that cannot declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
