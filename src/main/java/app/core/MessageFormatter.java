package app.core;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class MessageFormatter {
    // Mengganti setiap %s dengan argumen berurutan; argumen sisa ditambahkan dalam kurung siku.
    public static String formatMessage(String str, Object... objArr) {
        String text;
        int i = 0;
        int i2 = 0;
        while (true) {
            int i3 = i2;
            if (i3 >= objArr.length) {
                break;
            }
            Object arg = objArr[i3];
            if (arg == null) {
                text = "null";
            } else {
                // A throwing toString does not propagate. It is logged at WARNING and replaced by
                // "<Class@hex threw ExceptionClass>".
                try {
                    text = arg.toString();
                } catch (Exception e) {
                    String name = arg.getClass().getName();
                    int identityHashCode = System.identityHashCode(arg);
                    String hexString = Integer.toHexString(identityHashCode);
                    int length = name.length();
                    StringBuilder sb = new StringBuilder(length + 1 + String.valueOf(hexString).length());
                    sb.append(name);
                    sb.append('@');
                    sb.append(hexString);
                    String sb2 = sb.toString();
                    Logger logger = Logger.getLogger("com.google.common.base.Strings");
                    Level level = Level.WARNING;
                    String valueOf = String.valueOf(sb2);
                    logger.logp(level, "com.google.common.base.Strings", "lenientToString", valueOf.length() != 0 ? "Exception during lenientFormat for ".concat(valueOf) : new String("Exception during lenientFormat for "), e);
                    String name2 = e.getClass().getName();
                    text = new StringBuilder(sb2.length() + 9 + name2.length()).append("<").append(sb2).append(" threw ").append(name2).append(">").toString();
                }
            }
            objArr[i3] = text;
            i2 = i3 + 1;
        }
        // Sixteen characters per argument is only a sizing hint; the builder grows as needed.
        StringBuilder sb3 = new StringBuilder((objArr.length * 16) + str.length());
        int i4 = 0;
        while (i < objArr.length) {
            // The search runs over the template, not the output, so a "%s" inside an argument is
            // never expanded.
            int indexOf = str.indexOf("%s", i4);
            if (indexOf == -1) {
                break;
            }
            sb3.append(str, i4, indexOf);
            sb3.append(objArr[i]);
            i4 = indexOf + 2;
            i++;
        }
        sb3.append(str, i4, str.length());
        if (i < objArr.length) {
            sb3.append(" [");
            sb3.append(objArr[i]);
            int i5 = i + 1;
            while (i5 < objArr.length) {
                sb3.append(", ");
                sb3.append(objArr[i5]);
                i5++;
            }
            sb3.append(']');
        }
        return sb3.toString();
    }
}
