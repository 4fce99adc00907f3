package za.co.zalrenor.adapters;

import com.google.a.j;
import com.google.a.k;
import com.google.a.l;
import com.google.a.p;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class DateDeserializer implements k {

    /**
     * Order matters. The date-only pattern would also match the start of a full timestamp and
     * silently drop the time.
     */
    private static final String[] DATE_FORMATS = new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};


    @Override
    public Object b(l json, Type typeOfT, j context) {
        return parseDate(json, typeOfT, context);
    }


    public Date parseDate(l json, Type typeOfT, j context) {
        for (String format : DATE_FORMATS) {
            try {
                // A new formatter is built for each attempt, in the default time zone with US
                // locale.
                return new SimpleDateFormat(format, Locale.US).parse(json.c());
            } catch (ParseException e) {
            }
        }
        // This is reached only when neither format parses; the message lists both formats.
        throw new p("Unparseable date: \"" + json.c() + "\". Supported formats: " + Arrays.toString(DATE_FORMATS));
    }

}
