/*
 * Fills a template by replacing each "%s", left to right, with the next argument's string form.
 * Arguments left over are appended as " [a, b]", and placeholders left over stay literal; with no
 * arguments the template comes back unchanged. Arguments are converted to strings in place first,
 * so the caller's array ends up holding strings.
 */
package app.core;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class TemplateFormatter {
    public static String format(String format, Object... args) {
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            String text;
            // A null argument is printed as "null" instead of failing.
            if (arg == null) {
                text = "null";
            } else {
                try {
                    text = arg.toString();
                } catch (Exception e) {
                    // If toString throws, the argument is shown as "<class@hash threw
                    // ExceptionClass>" and a warning is logged, so one bad argument does not abort
                    // the whole format call.
                    String identityString = arg.getClass().getName()
                            + '@'
                            + Integer.toHexString(System.identityHashCode(arg));
                    Logger.getLogger("com.google.common.base.Strings")
                            .logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString",
                                    "Exception during lenientFormat for " + identityString, e);
                    text = "<" + identityString + " threw " + e.getClass().getName() + ">";
                }
            }
            args[i] = text;
        }
        // Presizes the builder with 16 characters per argument; this is only a capacity hint.
        StringBuilder builder = new StringBuilder(format.length() + (args.length * 16));
        int templateStart = 0;
        int argIndex = 0;
        while (argIndex < args.length) {
            int placeholderStart = format.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }
            builder.append(format, templateStart, placeholderStart);
            builder.append(args[argIndex]);
            // Skips the two characters of "%s". For example, format("%s-%s", 1) gives "1-%s", and
            // format("x=%s", 1, 2) gives "x=1 [2]".
            templateStart = placeholderStart + 2;
            argIndex++;
        }
        builder.append(format, templateStart, format.length());
        if (argIndex < args.length) {
            builder.append(" [");
            int nextIndex = argIndex + 1;
            builder.append(args[argIndex]);
            while (true) {
                argIndex = nextIndex;
                if (argIndex >= args.length) {
                    break;
                }
                builder.append(", ");
                nextIndex = argIndex + 1;
                builder.append(args[argIndex]);
            }
            builder.append(']');
        }
        return builder.toString();
    }
}
