/*
 * Turns a long into text with a dot between each group of three digits, and formatRupiah puts a
 * currency prefix in front of that text.
 */
package app.core;

public abstract class CurrencyFormat {

    // Format angka dengan titik sebagai pemisah ribuan.
    public static final String formatThousands(long amount) {
        String digits = String.valueOf(Math.abs(amount));
        StringBuilder grouped = new StringBuilder();
        int length = digits.length();
        for (int index = 0; index < length; index++) {
            // A dot goes before each digit whose remaining digit count is a multiple of three, so
            // 1234567 becomes 1.234.567.
            if (index > 0 && (digits.length() - index) % 3 == 0) {
                grouped.append('.');
            }
            grouped.append(digits.charAt(index));
        }
        if (amount < 0) {
            return "-" + grouped;
        }
        return grouped.toString();
    }

    public static final String formatRupiah(long amount) {
        return "Rp " + formatThousands(amount);
    }

}
