package za.co.zalrenor.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.TypeAdapter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateAdapter extends TypeAdapter {

    /**
     * One formatter is shared by every instance, so a time-zone change made to it affects them
     * all. SimpleDateFormat is not thread-safe and tasks parse on several threads at once, so it
     * is only used while holding its own lock.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static TimeZone UTC_ZONE = TimeZone.getTimeZone("UTC");

    private boolean zoneApplied;


    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        writeDate(out, (Date) value);
    }


    @Override
    public Object read(JsonReader in) throws IOException {
        return readDate(in);
    }


    public Date readDate(JsonReader in) throws IOException {
        synchronized (DATE_FORMAT) {
        ensureUtcZone();
        Date value = null;
        try {
            // Text that fails to parse reads as null instead of raising an error.
            value = DATE_FORMAT.parse(in.nextString());
        } catch (ParseException e) {
            // Skip
        }
        return value;
        }
    }


    public void writeDate(JsonWriter out, Date value) throws IOException {
        synchronized (DATE_FORMAT) {
        ensureUtcZone();
        // A null date is written as null, without touching the formatter.
        out.value(value == null ? null : DATE_FORMAT.format(value));
        }
    }


    private void ensureUtcZone() {
        if (!zoneApplied) {
            zoneApplied = true;
            DATE_FORMAT.setTimeZone(UTC_ZONE);
        }
    }

}
