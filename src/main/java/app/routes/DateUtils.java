/*
 * Date helpers that convert epoch milliseconds to local dates and date-times and back, using the
 * JVM's default time zone throughout, and parse request dates into LocalDate.
 */
package app.routes;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import kotlin.text.StringsKt;

public abstract class DateUtils {
   public static final DateTimeFormatter ISO_DATE_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;

   /** Format epoch-millis to LocalDate yyyy-MM-dd. */
   public static String formatEpochMillis(long epochMillis) {
      Instant instant = Instant.ofEpochMilli(epochMillis);
      ZoneId zoneId = ZoneId.systemDefault();
      return instant.atZone(zoneId).toLocalDate().format(ISO_DATE_FORMATTER);
   }

   public static LocalDate epochMillisToLocalDate(long epochMillis) {
      Instant instant = Instant.ofEpochMilli(epochMillis);
      ZoneId zoneId = ZoneId.systemDefault();
      return instant.atZone(zoneId).toLocalDate();
   }

   public static LocalDateTime epochMillisToLocalDateTime(long epochMillis) {
      Instant instant = Instant.ofEpochMilli(epochMillis);
      ZoneId zoneId = ZoneId.systemDefault();
      return instant.atZone(zoneId).toLocalDateTime();
   }

   /** Parse tanggal YYYY-MM-DD ke LocalDate, null kalau kosong. */
   public static LocalDate parseIsoDate(String value) {
      try {
         if (value == null || StringsKt.isBlank(value)) {
            return null;
         }
         String trimmed = StringsKt.trim(value).toString();
         String datePart = StringsKt.take(trimmed, 10);
         return LocalDate.parse(datePart);
      } catch (Exception ex) {
         throw new ApiException("Format tanggal harus YYYY-MM-DD", "BAD_REQUEST", 400);
      }
   }

   /** Konversi LocalDate ke epoch millis di awal hari. */
   public static long startOfDayMillis(LocalDate date) {
      ZoneId zoneId = ZoneId.systemDefault();
      return date.atStartOfDay(zoneId).toInstant().toEpochMilli();
   }
}
