/*
 * Converts times between the device zone, Stockholm and the server's GMT strings of the form
 * yyyy-MM-ddTHH:mm:00.000Z. It also defines the channel day, which runs from 05:49 Stockholm time
 * to 05:49 the next day. getChanelsDayStartTime and getChanelsDayStopTime give the window bounds
 * that BackgroundManager passes to the EPG services, and formatDateTimeFromServer2Local parses
 * server strings back into Dates. convertTimeZone underlies these by moving wall-clock fields
 * between zones. Weekday and month names come from string resources of TabsActivity.INSTANCE, with
 * SimpleDateFormat names as fallback when it is null; getProgramsDays needs it non-null. DateTime
 * is a mutable holder of date fields for display.
 */
package fennerel.spelain.se.soap;

import android.app.Activity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import fennerel.spelain.se.R;
import fennerel.spelain.se.activity.TabsActivity;

public class TimeHelper {

    public static final int DAY0 = 0;
    public static final int DAY1 = 1;
    public static final int DAY2 = 2;
    public static final int DAY3 = 3;

    /**
     * Keeps the wall-clock reading, not the instant. Fields read in timeZoneTo are set again in
     * timeZoneFrom, or in the default zone when that is null. Example with a UTC+1 device and
     * timeZoneFrom null: 12:00 UTC read in GMT gives 12:00, and set in UTC+1 that is 11:00 UTC, a
     * Date that prints 12:00 locally.
     */
    private static Date convertTimeZone(Date date, TimeZone timeZoneTo, TimeZone timeZoneFrom) {
        Calendar mbCal;

        // read the wall-clock fields of the date in timeZoneTo
        mbCal = new GregorianCalendar(timeZoneTo);
        mbCal.setTimeInMillis(date.getTime());

        // and put the same fields into a calendar in timeZoneFrom (or the default zone)
        Calendar cal = Calendar.getInstance();
        if (timeZoneFrom != null) {
            cal.setTimeZone(timeZoneFrom);
        }

        cal.set(Calendar.YEAR, mbCal.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, mbCal.get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, mbCal.get(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, mbCal.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, mbCal.get(Calendar.MINUTE));
        cal.set(Calendar.SECOND, mbCal.get(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, mbCal.get(Calendar.MILLISECOND));

        return cal.getTime();
    }

    /**
     * Format date from local timezone to a server timezone ( default: GMT )
     */
    public static String formatDateTimeFromLocal2Server(Date date) {
        return formatDateTimeFromLocal2Server(date, "GMT-0");
    }

    /**
     * Format date from local timezone to a server timezone
     */
    public static String formatDateTimeFromLocal2Server(Date date, String timezone) {
        // After this shift, the Date printed in the default zone shows the clock of timezone, so
        // the formatters below, which use the default zone, write that zone's time.
        date = convertTimeZone(date, TimeZone.getTimeZone(timezone), null);

        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat tm = new SimpleDateFormat("HH:mm");

        // Seconds and milliseconds are dropped and the suffix is fixed. For example, 14:37:25 in a
        // UTC+1 device becomes ...T13:37:00.000Z.
        String s = dt.format(date) + "T" + tm.format(date) + ":00.000Z";

        return s;
    }

    public static String getDatePlusTime(Date date, int tm) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date);
        // Calendar.HOUR adds whole hours; a negative tm moves the time back.
        c1.add(Calendar.HOUR, tm);

        String s = TimeHelper.formatDateTimeFromLocal2Server(c1.getTime());

        return s;
    }

    public static String getDatePlusSecs(Date date, int tm) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date);
        c1.add(Calendar.SECOND, tm);

        String s = TimeHelper.formatDateTimeFromLocal2Server(c1.getTime());

        return s;
    }

    /**
     * Parses a server start string as GMT, shifts it to Stockholm wall-clock time, and adds
     * duration plus 2 seconds. It returns the zero-padded hour and minute. Example: 18:00:00 GMT
     * with Stockholm at UTC+1 and duration 3598 gives 19:00 plus 3600 s, so 20:00.
     */
    public static String getHackedStopTime(String dateSrvTimezone, int duration) {
        Calendar c = Calendar.getInstance();
        Date d = formatDateTimeFromServer2Local(dateSrvTimezone);
        d = convertTimeZone(d, TimeZone.getTimeZone("Europe/Stockholm"), TimeZone.getDefault());
        c.setTime(d);
        c.add(Calendar.SECOND, duration + 2);
        d = c.getTime();

        // getMinutes and getHours read the default zone, which is why the Date was first shifted
        // to show Stockholm's clock there.
        String mi = "" + d.getMinutes();
        if (mi.length() == 1) {
            mi = "0" + mi;
        }
        String hh = "" + d.getHours();
        if (hh.length() == 1) {
            hh = "0" + hh;
        }
        return hh + ":" + mi;
    }

    public static String getCurrentPlusTime(int tm) {
        return getDatePlusTime(new Date(), tm);
    }

    /**
     * Returns the start of the channel day that lies day days from the current one, as a GMT
     * server string. Example on a UTC+1 Stockholm device: at 10:00 with day 1 the result is 05:49
     * tomorrow, written T04:49:00.000Z. At 03:00 with day 0, the current channel day began
     * yesterday at 05:49.
     */
    public static String getChanelsDayStartTime(int day) {
        Date current = new Date();

        // new day starts @ 05:49
        Date d = new Date();
        // The anchor takes today's date as the device zone sees it, with the clock set to
        // 05:49:00.
        d.setHours(5);
        d.setMinutes(49);
        d.setSeconds(0);

        // Reads 05:49 in the device zone and sets it in Stockholm's, giving the instant when
        // Stockholm's clock shows 05:49 on that date, whatever the device zone is.
        d = convertTimeZone(d, TimeZone.getDefault(), TimeZone.getTimeZone("Europe/Stockholm"));

        // ...so if we are before 05:49, we should subtract 1 day
        if (current.before(d)) {
            day--;
        }

        Calendar c1 = Calendar.getInstance();
        c1.setTime(d);
        if (day != 0) {
            c1.add(Calendar.DATE, day);
        }

        String s = TimeHelper.formatDateTimeFromLocal2Server(c1.getTime());

        return s;
    }

    /**
     * Uses the same anchor as getChanelsDayStartTime, one day further on, so
     * getChanelsDayStopTime(n) equals getChanelsDayStartTime(n + 1) and the window from start to
     * stop covers exactly one channel day.
     */
    public static String getChanelsDayStopTime(int day) {
        Date current = new Date();

        // new day starts @ 05:49
        Date d = new Date();
        d.setHours(5);
        d.setMinutes(49);
        d.setSeconds(0);

        d = convertTimeZone(d, TimeZone.getDefault(), TimeZone.getTimeZone("Europe/Stockholm"));

        // ...so if we are before 05:49, we should subtract 1 day
        if (current.before(d)) {
            day--;
        }

        Calendar c1 = Calendar.getInstance();
        c1.setTime(d);
        c1.add(Calendar.DATE, day + 1);

        String s = TimeHelper.formatDateTimeFromLocal2Server(c1.getTime());

        return s;
    }

    /**
     * Returns four labels for channel days 0 to 3: Today and Tomorrow from resources, then the
     * weekday names of the next two days. Those two are counted from the current date, 2 and 3
     * days on, or 1 and 2 days on before 05:49 Stockholm time, since the current channel day then
     * began yesterday. Example: at 03:00 on a Monday the labels are Today, Tomorrow, Tuesday,
     * Wednesday.
     */
    public static String[] getProgramsDays() {
        Activity parent = TabsActivity.INSTANCE;

        Date current = new Date();

        // new day starts @ 05:49
        Date d = new Date();
        d.setHours(5);
        d.setMinutes(49);
        d.setSeconds(0);

        d = convertTimeZone(d, TimeZone.getDefault(), TimeZone.getTimeZone("Europe/Stockholm"));

        // ...so if we are before 05:49, we should subtract 1 day
        int days = 2;
        // Here 05:49 is Stockholm's, as for the start and stop times.
        if (current.before(d)) {
            days--;
        }

        Calendar c1 = Calendar.getInstance();
        c1.setTime(current);
        c1.add(Calendar.DATE, days);

        boolean full = true;
        String day2Name = getDayOfWeek(c1, full);

        c1.add(Calendar.DATE, 1);
        String day3Name = getDayOfWeek(c1, full);

        String todays = parent.getResources().getString(R.string.Today);
        String tomorrows = parent.getResources().getString(R.string.Tomorrow);

        String[] s = {todays, tomorrows, day2Name, day3Name};

        return s;
    }

    //Tisdag, Onsdag osv
    public static String getDayOfWeek(Calendar c1, boolean full) {
        int day = c1.get(Calendar.DAY_OF_WEEK);

        String ret = null;
        if (full) {
            ret = getDayOfWeek(day);
        } else {
            ret = getDayOfWeekShort(day);
        }

        if (ret == null) {
            SimpleDateFormat formatter2 = new SimpleDateFormat("EEEE");
            ret = formatter2.format(c1.getTime());
        }

        return ret;
    }

    //Tisdag, Onsdag osv
    public static String getDayOfWeek(int day) {
        String ret = null;
        Activity parent = TabsActivity.INSTANCE;
        if (parent != null) {
            switch (day) {
                case Calendar.SUNDAY:
                    ret = parent.getString(R.string.Sunday);
                    break;
                case Calendar.MONDAY:
                    ret = parent.getString(R.string.Monday);
                    break;
                case Calendar.TUESDAY:
                    ret = parent.getString(R.string.Tuesday);
                    break;
                case Calendar.WEDNESDAY:
                    ret = parent.getString(R.string.Wednesday);
                    break;
                case Calendar.THURSDAY:
                    ret = parent.getString(R.string.Thursday);
                    break;
                case Calendar.FRIDAY:
                    ret = parent.getString(R.string.Friday);
                    break;
                case Calendar.SATURDAY:
                    ret = parent.getString(R.string.Saturday);
                    break;
            }
        }
        return ret;
    }

    /**
     * Reads the same weekday resources as getDayOfWeek(int), with the same null cases.
     */
    public static String getDayOfWeekShort(int day) {
        String ret = null;
        Activity parent = TabsActivity.INSTANCE;
        if (parent != null) {
            switch (day) {
                case Calendar.SUNDAY:
                    ret = parent.getString(R.string.Sunday);
                    break;
                case Calendar.MONDAY:
                    ret = parent.getString(R.string.Monday);
                    break;
                case Calendar.TUESDAY:
                    ret = parent.getString(R.string.Tuesday);
                    break;
                case Calendar.WEDNESDAY:
                    ret = parent.getString(R.string.Wednesday);
                    break;
                case Calendar.THURSDAY:
                    ret = parent.getString(R.string.Thursday);
                    break;
                case Calendar.FRIDAY:
                    ret = parent.getString(R.string.Friday);
                    break;
                case Calendar.SATURDAY:
                    ret = parent.getString(R.string.Saturday);
                    break;
            }
        }

        return ret;
    }

    /**
     * Calendar.MONTH is zero-based, so JANUARY is 0. Falls back to the SimpleDateFormat MMMM name
     * in the default locale when no activity is set.
     */
    public static String getMonth(Calendar c1) {
        int month = c1.get(Calendar.MONTH);
        String ret = null;
        Activity parent = TabsActivity.INSTANCE;

        if (parent != null) {
            switch (month) {
                case Calendar.JANUARY:
                    ret = parent.getString(R.string.month_January);
                    break;
                case Calendar.FEBRUARY:
                    ret = parent.getString(R.string.month_February);
                    break;
                case Calendar.MARCH:
                    ret = parent.getString(R.string.month_March);
                    break;
                case Calendar.APRIL:
                    ret = parent.getString(R.string.month_April);
                    break;
                case Calendar.MAY:
                    ret = parent.getString(R.string.month_May);
                    break;
                case Calendar.JUNE:
                    ret = parent.getString(R.string.month_June);
                    break;
                case Calendar.JULY:
                    ret = parent.getString(R.string.month_July);
                    break;
                case Calendar.AUGUST:
                    ret = parent.getString(R.string.month_August);
                    break;
                case Calendar.SEPTEMBER:
                    ret = parent.getString(R.string.month_September);
                    break;
                case Calendar.OCTOBER:
                    ret = parent.getString(R.string.month_October);
                    break;
                case Calendar.NOVEMBER:
                    ret = parent.getString(R.string.month_November);
                    break;
                case Calendar.DECEMBER:
                    ret = parent.getString(R.string.month_December);
                    break;
            }
        }

        if (ret == null) {
            SimpleDateFormat formatter2 = new SimpleDateFormat("MMMM");
            ret = formatter2.format(c1.getTime());
        }

        return ret;
    }

    /**
     * Format date from server timezone to a local timezone
     */
    public static Date formatDateTimeFromServer2Local(String dateSrvTimezone) {
        return formatDateTimeFromServer2Local(dateSrvTimezone, "GMT-0");
    }

    /**
     * Format date from server timezone to a local timezone
     */
    public static Date formatDateTimeFromServer2Local(String dateSrvTimezone, String timezone) {
        Calendar c1 = null;

        // The calendar starts at the current instant, so any field not reached before a parse
        // failure keeps its current value.
        c1 = Calendar.getInstance(TimeZone.getTimeZone(timezone));

        String year = "";
        String month = "";
        String day = "";
        String hrs = "";
        String min = "";
        String sec = "";
        try {
            // Reads fixed positions without checking separators. In yyyy-MM-ddTHH:mm:ss,
            // characters 0-3 are the year, 5-6 the month, 8-9 the day, 11-12 the hour, 14-15 the
            // minute and 17-18 the second. Anything after position 19, such as .000Z, is ignored.
            year = dateSrvTimezone.substring(0, 4);
            month = dateSrvTimezone.substring(5, 7);
            day = dateSrvTimezone.substring(8, 10);

            hrs = dateSrvTimezone.substring(11, 13);
            min = dateSrvTimezone.substring(14, 16);
            sec = dateSrvTimezone.substring(17, 19);

            c1.set(Calendar.YEAR, Integer.parseInt(year));
            // Calendar months are zero-based, so 01 becomes 0.
            c1.set(Calendar.MONTH, Integer.parseInt(month) - 1);
            c1.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
            c1.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hrs));
            c1.set(Calendar.MINUTE, Integer.parseInt(min));
            c1.set(Calendar.SECOND, Integer.parseInt(sec));
            c1.set(Calendar.MILLISECOND, 0);
        } catch (Exception e) {
        }

        // A short, null or non-numeric string throws inside the try, and the exception is
        // swallowed. The Date then mixes the fields set so far with the current time; if even the
        // year failed, it is the current instant.
        return c1.getTime();
    }

    /**
     * Mutable date and time fields, initialized from the moment of construction, which date()
     * reassembles into a Date with zero seconds. The setters do no range checks. Because Calendar
     * is lenient by default, date() rolls overflow forward, so month 12 gives January of the next
     * year.
     */
    public static class DateTime {
        /**
         * Shared by the field initializers and setDate; date() builds its own Calendar.
         */
        Calendar c = Calendar.getInstance();

        private int year = c.get(Calendar.YEAR);
        private int month = c.get(Calendar.MONTH);
        private int day = c.get(Calendar.DAY_OF_MONTH);

        private int hour = c.get(Calendar.HOUR_OF_DAY);
        private int minute = c.get(Calendar.MINUTE);

        /**
         * Sets all fields from d moved by num units of the Calendar field given as increment; for
         * example, (d, 3, Calendar.DATE) is three days later. num is narrowed to int.
         */
        public void setDate(Date d, long num, int increment) {
            c.setTime(d);
            c.add(increment, (int) num);

            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        }

        public int getYear() {
            return year;
        }

        public void setYear(int year) {
            this.year = year;
        }

        public int getMonth() {
            return month;
        }

        public void setMonth(int month) {
            this.month = month;
        }

        public int getDay() {
            return day;
        }

        public void setDay(int day) {
            this.day = day;
        }

        public int getHour() {
            return hour;
        }

        public void setHour(int hour) {
            this.hour = hour;
        }

        public int getMinute() {
            return minute;
        }

        public void setMinute(int minute) {
            this.minute = minute;
        }

        public Date date() {
            Calendar c = Calendar.getInstance();
            try {
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, month);
                c.set(Calendar.DAY_OF_MONTH, day);

                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, minute);
                // Seconds and milliseconds are zeroed, so two DateTimes with equal fields give
                // equal Dates.
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
            } catch (java.lang.NumberFormatException e) {
            }
            return c.getTime();
        }

        /**
         * Joins weekday, day of month, month name and year with spaces, giving for example
         * "<weekday> 5 <month> <year>". The names come from the resource tables with their
         * fallbacks, and the result is empty only if the NumberFormatException handler is reached.
         */
        public String formatDate(boolean full) {
            String s = "";
            try {

                Calendar c = Calendar.getInstance();
                c.setTime(date());

                String dow = getDayOfWeek(c, full);
                int dom = c.get(Calendar.DAY_OF_MONTH);
                String mon = TimeHelper.getMonth(c);
                int y = c.get(Calendar.YEAR);

                s = String.format("%s %d %s %d", dow, dom, mon, y);

            } catch (java.lang.NumberFormatException e) {
            }
            return s;
        }

        /**
         * Formats date() in the device zone as 24-hour HH:mm.
         */
        public String formatTime() {
            DateFormat df = new SimpleDateFormat("HH:mm");

            return df.format(date().getTime());
        }
    }
}
