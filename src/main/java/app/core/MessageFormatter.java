/*
 * Builds a message by putting arguments into %s placeholders in order, and keeps going when an
 * argument's toString throws. The first loop turns every argument into text in place. The second
 * splices those texts into the template. Any arguments left over after the placeholders run out
 * are appended in square brackets.
 */
package app.core;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class MessageFormatter {
    // Mengganti setiap %s dengan argumen berurutan; argumen sisa ditambahkan dalam kurung siku.
    public static String formatMessage(String template, Object... args) {
        String text;
        int argIndex = 0;
        int index = 0;
        while (true) {
            if (index >= args.length) {
                break;
            }
            Object arg = args[index];
            if (arg == null) {
                text = "null";
            } else {
                try {
                    // If toString throws, the argument is described by its class name and identity
                    // hash, and a warning is logged.
                    text = arg.toString();
                } catch (Exception e) {
                    String name = arg.getClass().getName();
                    int identityHashCode = System.identityHashCode(arg);
                    String hexHash = Integer.toHexString(identityHashCode);
                    int length = name.length();
                    StringBuilder identityBuilder = new StringBuilder(length + 1 + String.valueOf(hexHash).length());
                    identityBuilder.append(name);
                    identityBuilder.append('@');
                    identityBuilder.append(hexHash);
                    String identity = identityBuilder.toString();
                    Logger logger = Logger.getLogger("com.google.common.base.Strings");
                    Level level = Level.WARNING;
                    String identityText = String.valueOf(identity);
                    // The warning goes to the named logger at WARNING level, with the caught
                    // exception attached.
                    logger.logp(level, "com.google.common.base.Strings", "lenientToString", identityText.length() != 0 ? "Exception during lenientFormat for ".concat(identityText) : new String("Exception during lenientFormat for "), e);
                    String exceptionName = e.getClass().getName();
                    // Produces text such as "<Foo@1b6d3586 threw IllegalStateException>" in place
                    // of the argument.
                    text = new StringBuilder(identity.length() + 9 + exceptionName.length()).append("<").append(identity).append(" threw ").append(exceptionName).append(">").toString();
                }
            }
            // The args array itself is overwritten with the text forms, so a caller that passes an
            // explicit array sees its elements replaced.
            args[index] = text;
            index++;
        }
        StringBuilder builder = new StringBuilder((args.length * 16) + template.length());
        int templateStart = 0;
        while (argIndex < args.length) {
            // Only the literal "%s" is matched. Other specifiers such as %d are copied through as
            // they are.
            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }
            builder.append(template, templateStart, placeholderStart);
            builder.append(args[argIndex]);
            templateStart = placeholderStart + 2;
            argIndex++;
        }
        // Copies whatever follows the last placeholder that was filled, including any unused "%s".
        builder.append(template, templateStart, template.length());
        // For example, ("a=%s", 1, 2, 3) gives "a=1 [2, 3]", while ("%s and %s", "x") gives "x and
        // %s".
        if (argIndex < args.length) {
            builder.append(" [");
            builder.append(args[argIndex]);
            int nextIndex = argIndex + 1;
            while (nextIndex < args.length) {
                builder.append(", ");
                builder.append(args[nextIndex]);
                nextIndex++;
            }
            builder.append(']');
        }
        return builder.toString();
    }
}
