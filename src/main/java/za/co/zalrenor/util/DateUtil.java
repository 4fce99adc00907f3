/*
 * Parses and formats timestamps in the pattern yyyy-MM-dd HH:mm:ss, with the zone chosen on each
 * call.
 */
package za.co.zalrenor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    /**
     * A single formatter is shared by both methods, so each one sets its zone immediately before
     * use.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static TimeZone utcZone = TimeZone.getTimeZone("UTC");
    public static TimeZone defaultZone = TimeZone.getDefault();

    /**
     * Returns null when the text does not match the pattern, after printing the stack trace, so
     * callers must check the result.
     */
    public static Date parseDate(String date, TimeZone timeZone) {
        Date result = null;
        try {
            dateFormat.setTimeZone(timeZone);
            result = dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String formatDate(Date date, TimeZone timeZone) {
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(date);
    }
}
