// Stand-in for the maker's utilities.
package axs.util.time;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the maker's utility class YearMonthDay: a calendar day without time of day.
 */
public final class YearMonthDay {

    private final LocalDate date;

    private YearMonthDay(LocalDate date) {
        this.date = date;
    }

    /**
     * @return the day on which instant falls in calendar (its time zone and rules); calendar
     *         itself is left unchanged
     */
    public static YearMonthDay fromInstant(Date instant, Calendar calendar) {
        Calendar c = (Calendar) calendar.clone();
        c.setTime(instant);
        return new YearMonthDay(LocalDate.of(
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * @return calendar days from this day to other; negative when other is earlier
     */
    public int daysUntil(YearMonthDay other) {
        return (int) ChronoUnit.DAYS.between(date, other.date);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof YearMonthDay && ((YearMonthDay) o).date.equals(date);
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }

    @Override
    public String toString() {
        return date.toString();
    }
}
