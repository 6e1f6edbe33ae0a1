/*
 * Represents an inclusive span between two LocalDate values and derives views of it: the ISO text
 * of each day, a "from"/"to" query map, and the comparison period just before it. Both fields are
 * final and LocalDate cannot change, so previousPeriod builds a new instance instead of altering
 * this one.
 */
package app.routes;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class DatePeriod {
    public final LocalDate from;
    public final LocalDate to;

    public DatePeriod(LocalDate from, LocalDate to) {
        this.from = from;
        this.to = to;
    }

    /**
     * Adds each day's ISO text from from through to, both included; for example the 3rd to the
     * 10th of a month gives 8 entries. The list is empty when from is after to.
     */
    public final ArrayList listDates() {
        ArrayList dates = new ArrayList();
        int count = 0;

        for(LocalDate day = this.from; day.isAfter(this.to) ^ true; day = day.plusDays(1L)) {
            // at most 3700 days are listed
            count = count + 1;
            // The count rises before this check, so at most 3700 days are added no matter how far
            // away to is.
            if (count > 3700) {
                break;
            }

            dates.add(day.toString());
        }

        return dates;
    }

    public final String getFrom() {
        String text = this.from.toString();
        return text;
    }

    public final String getTo() {
        String text = this.to.toString();
        return text;
    }

    /**
     * The month branch keeps calendar alignment. For example, the 1st to the 30th of a 30-day
     * month ends on its last day, so it maps to the 1st to the 31st of a 31-day previous month.
     */
    public final DatePeriod previousPeriod() {
        LocalDate start = this.from;
        int startDay = start.getDayOfMonth();
        LocalDate end = this.to;
        // a period inside one month starting on the 1st maps to the same days of the previous month
        if (startDay == 1
                && start.getYear() == end.getYear()
                && start.getMonth() == end.getMonth()) {
            LocalDate prevStart = start.minusMonths(1L);
            int prevLength = prevStart.lengthOfMonth();
            // Clamping keeps withDayOfMonth valid: an end on the 31st becomes the 30th when the
            // previous month has 30 days.
            int endDay = Math.min(end.getDayOfMonth(), prevLength);
            LocalDate prevEnd = prevStart.withDayOfMonth(endDay);
            if (end.getDayOfMonth() == end.lengthOfMonth()) {
                prevEnd = prevStart.withDayOfMonth(prevLength);
            }

            return new DatePeriod(prevStart, prevEnd);
        } else {
            // otherwise the same number of days directly before the start
            long span = end.toEpochDay() - start.toEpochDay();
            int days = (int)(span + 1L);
            LocalDate prevFrom = start.minusDays((long)days);
            LocalDate prevTo = start.minusDays(1L);
            return new DatePeriod(prevFrom, prevTo);
        }
    }

    /**
     * The keys are "from" and "to", each holding the date's ISO text.
     */
    public final Map toQueryParams() {
        Pair[] pairs = new Pair[2];
        pairs[0] = new Pair("from", this.getFrom());
        pairs[1] = new Pair("to", this.getTo());
        return MapsKt.mapOf(pairs);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof DatePeriod)) {
            return false;
        } else {
            DatePeriod period = (DatePeriod)other;
            if (!Objects.equals(this.from, period.from)) {
                return false;
            } else {
                return Objects.equals(this.to, period.to);
            }
        }
    }

    @Override
    public int hashCode() {
        int fromHash = this.from.hashCode();
        return fromHash * 31 + this.to.hashCode();
    }

    @Override
    public String toString() {
        return "Period(from=" + this.from + ", to=" + this.to + ")";
    }
}
