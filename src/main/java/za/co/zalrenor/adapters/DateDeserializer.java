/*
 * Gson deserializer that turns a JSON string into a Date by trying a date-time pattern first and a
 * date-only pattern second; parseDate returns the first successful parse and throws
 * JsonParseException naming both patterns when neither fits.
 */
package za.co.zalrenor.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class DateDeserializer implements JsonDeserializer<Date> {

    private static final String[] DATE_FORMATS = new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};


    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return parseDate(json, typeOfT, context);
    }


    public Date parseDate(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The full pattern must come first: SimpleDateFormat.parse accepts a leading match, so the
        // date-only pattern would also accept a date-time string and drop its time.
        for (String format : DATE_FORMATS) {
            try {
                // A new formatter per attempt keeps threads from sharing one; it uses the default
                // time zone.
                return new SimpleDateFormat(format, Locale.US).parse(json.getAsString());
            } catch (ParseException e) {
            }
        }
        throw new JsonParseException("Unparseable date: \"" + json.getAsString() + "\". Supported formats: " + Arrays.toString(DATE_FORMATS));
    }

}
