/*
 * A Function1 used as a set of small mapping lambdas, with the behaviour picked by kind. The cases
 * ignore a Boolean result, list Drive backups into a JSON reply, format a byte as two hex digits,
 * read the user id from a request, quote a column name, return a placeholder, build spreadsheet
 * XML entries for a sheet index, and return a string's length or the string itself. Each case
 * casts value to its own type, so a kind paired with the wrong value throws ClassCastException.
 */
package app.actions;

import id.sr12.kasir.MainActivity;

import app.routes.ConfigUtils;
import app.routes.RequestContext;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResultMapper implements Function1 {
    public final int kind;

    public ResultMapper(int kind) {
        this.kind = kind;
    }

    /**
     * The bridge is not kept; kind 2 lists the Drive backups for the token passed to invoke.
     */
    public ResultMapper(JsBridge bridge) {
        this.kind = 2;
    }

    @Override
    public final Object invoke(Object value) {
        switch (kind) {
            case 0: {
                ((Boolean) value).booleanValue();
                return Unit.INSTANCE;
            }
            case 1: {
                ((Boolean) value).booleanValue();
                return Unit.INSTANCE;
            }
            case 2: {
                String token = (String) value;
                try {
                    JSONObject ok = new JSONObject().put("ok", true);
                    DriveBackup drive = DriveBackup.INSTANCE;
                    // The reply carries ok true, with the listBackups result under files.
                    ok.put("files", drive.listBackups(token));
                    return ok;
                } catch (JSONException e) {
                    // The JSONException is thrown on unchanged through rethrow rather than
                    // wrapped.
                    throw rethrow(e);
                }
            }
            case 3: {
                Byte octet = (Byte) value;
                octet.byteValue();
                // %02x prints a byte as two lowercase hex digits with a leading zero: byte 10
                // gives "0a", and byte -1 gives "ff".
                String hex = String.format("%02x", Arrays.copyOf(new Object[]{octet}, 1));
                return hex;
            }
            case 4: {
                Byte octet = (Byte) value;
                octet.byteValue();
                String hex = String.format("%02x", Arrays.copyOf(new Object[]{octet}, 1));
                return hex;
            }
            case 5: {
                RequestContext context = (RequestContext) value;
                return context.requireUser().userId;
            }
            case 6: {
                String column = (String) value;
                // For example, the column id becomes "id" with double quotes around it.
                return "\"" + column + "\"";
            }
            case 7: {
                // Returns one "?" placeholder for every call, whatever the value.
                return "?";
            }
            case 8: {
                // value is zero-based; adding one makes sheet numbering start at 1.
                return ConfigUtils.appendMiddle("<Override PartName=\"/xl/worksheets/sheet", ".xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/>", ((Integer) value).intValue() + 1);
            }
            case 9: {
                // For example, index 0 gives rId1 and the target worksheets/sheet1.xml.
                int sheetNumber = ((Integer) value).intValue() + 1;
                return "<Relationship Id=\"rId" + sheetNumber
                        + "\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet\" Target=\"worksheets/sheet"
                        + sheetNumber + ".xml\"/>";
            }
            case 10: {
                String text = (String) value;
                return Integer.valueOf(text.length());
            }
            case 11: {
                String text = (String) value;
                return text;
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
        // The unchecked cast is erased at runtime, so the original Throwable is thrown as it is
        // and the return statement is never reached.
        throw (T) thrown;
    }
}
