/*
 * Converts one JSON value holding a timestamp or date text into epoch milliseconds, returning null
 * instead of throwing when nothing parses. The Javadoc gives the order in which the formats are
 * tried.
 */
package app.core;

import app.routes.DateUtils;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import kotlin.text.StringsKt;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonPrimitive;

public abstract class DateParser {

    /**
     * Only a JsonPrimitive is read, and empty text or the literal "null" give null. Attempts run in
     * order: integer epoch, Instant, offset date-time, local date-time, then the first ten
     * characters as a date. Null comes back only if all of them fail.
     */
    public static final Long parseEpochMillis(JsonElement element) {
        JsonPrimitive primitive = element instanceof JsonPrimitive ? (JsonPrimitive) element : null;
        String raw = null;

        if (primitive != null) {
            String content = JsonElementKt.getContentOrNull(primitive);
            if (content != null) {
                // Trimming happens before every attempt, so surrounding spaces in either numeric
                // or date text do not stop a parse.
                String trimmed = StringsKt.trim(content).toString();
                if (trimmed.length() > 0 && !trimmed.equals("null")) {
                    raw = trimmed;
                }
                if (raw != null) {
                    Long parsed = StringsKt.toLongOrNull(raw);
                    if (parsed != null) {
                        long millis = parsed.longValue();
                        // Angka di bawah 10^11 dianggap detik, diubah ke milidetik.
                        if (millis < 100000000000L) {
                            // For example, 1700000000 becomes 1700000000000, while a value of
                            // 10^11 or more is taken as milliseconds unchanged. Every negative
                            // number is below the limit, so it is scaled too.
                            millis *= 1000;
                        }
                        return millis;
                    }
                    try {
                        return Instant.parse(raw).toEpochMilli();
                    } catch (Throwable e1) {
                        try {
                            // A space between the date and time parts is swapped for the ISO 'T',
                            // so text with a space separator and an offset still parses.
                            return OffsetDateTime.parse(StringsKt.replace(raw, ' ', 'T', false)).toInstant().toEpochMilli();
                        } catch (Throwable e2) {
                            try {
                                LocalDateTime localDateTime = LocalDateTime.parse(StringsKt.replace(raw, ' ', 'T', false));
                                // The text carries no offset here, so the JVM default time zone
                                // decides the instant, and servers in different zones give
                                // different results.
                                return localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                            } catch (Throwable e3) {
                                try {
                                    // Only the first ten characters are kept, so text with a date
                                    // prefix followed by time text that failed every earlier
                                    // format still yields the value DateUtils.startOfDayMillis
                                    // gives for that date.
                                    LocalDate date = LocalDate.parse(StringsKt.take(raw, 10));
                                    return DateUtils.startOfDayMillis(date);
                                } catch (Throwable e4) {
                                    return null;
                                }
                            }
                        }
                    }
                }

            }
        }
        // Reached for non-primitives, JSON null, blank text and the literal text "null".
        return null;
    }

    
}
