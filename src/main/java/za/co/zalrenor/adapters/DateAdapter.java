package za.co.zalrenor.adapters;

import com.google.a.d.a_2;
import com.google.a.d.c;
import com.google.a.w;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateAdapter extends w {

    /**
     * One formatter is shared by every instance, so a time-zone change made to it affects them
     * all.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static TimeZone UTC_ZONE = TimeZone.getTimeZone("UTC");

    private boolean zoneApplied;


    @Override
    public void a(c out, Object value) throws IOException {
        writeDate(out, (Date) value);
    }


    @Override
    public Object b(a_2 in) {
        return readDate(in);
    }


    public Date readDate(a_2 in) {
        ensureUtcZone();
        Date value = null;
        try {
            // Text that fails to parse reads as null instead of raising an error.
            value = DATE_FORMAT.parse(in.h());
        } catch (ParseException e) {
            // Skip
        }
        return value;
    }


    public void writeDate(c out, Date value) throws IOException {
        ensureUtcZone();
        // A null date is written as null, without touching the formatter.
        out.b(value == null ? null : DATE_FORMAT.format(value));
    }


    private void ensureUtcZone() {
        if (zoneApplied) {
            zoneApplied = false;
            DATE_FORMAT.setTimeZone(UTC_ZONE);
        }
    }

}
