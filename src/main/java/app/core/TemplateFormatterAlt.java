/*
 * Substitutes arguments for "%s" markers in order and returns the result. Unmatched arguments go
 * into a trailing " [x, y]" list, unmatched markers remain as text, and an empty argument array
 * leaves the template untouched. The args array is overwritten with each argument's text before
 * building.
 */
package app.core;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class TemplateFormatterAlt {
    public static String format(String format, Object... args) {
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            String text;
            // null becomes the text "null".
            if (arg == null) {
                text = "null";
            } else {
                try {
                    text = arg.toString();
                } catch (Exception e) {
                    // When toString throws, the text becomes "<class@hexIdentityHash threw
                    // ExceptionClass>" and a warning is logged, so formatting still completes.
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
        // The 16 characters per argument is just an initial capacity estimate.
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
            // Advances past "%s". For example, format("%s/%s", "a") yields "a/%s", while
            // format("n=%s", 7, 8) yields "n=7 [8]".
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
