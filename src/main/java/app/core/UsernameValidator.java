/*
 * Trims the input, treating null as empty, and calls ApiErrors.throwBadRequest if fewer than 3
 * characters remain or any character is not a letter, digit, underscore, dot or hyphen. Returns
 * the trimmed name.
 */
package app.core;

import kotlin.text.StringsKt;

public abstract class UsernameValidator {

    public static String validateUsername(String username) {
        String name = username != null ? StringsKt.trim(username).toString() : null;
        if (name == null) name = "";
        // Length is measured after trimming, so " ab " counts as 2.
        if (name.length() < 3) ApiErrors.throwBadRequest("Username minimal 3 karakter");
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '-') {
                ApiErrors.throwBadRequest("Username hanya boleh huruf, angka, titik, garis bawah");
            }
        }
        return name;
    }
}
