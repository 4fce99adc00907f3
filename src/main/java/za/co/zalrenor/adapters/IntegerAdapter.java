/*
 * Gson type adapter that reads Integer values from JSON strings or numbers and writes them as JSON
 * numbers, delegating to readInteger and writeInteger.
 */
package za.co.zalrenor.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.TypeAdapter;

import java.io.IOException;

public class IntegerAdapter extends TypeAdapter {

    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        writeInteger(out, (Integer) value);
    }


    @Override
    public Object read(JsonReader in) throws IOException {
        return readInteger(in);
    }


    public Integer readInteger(JsonReader in) throws IOException {
        Integer value = null;
        String stringValue = in.nextString();
        if (stringValue.length() > 0) {
            // An empty string yields null before this; parseInt rejects decimals and values beyond
            // the int range, so "1.5" or "3000000000" throws NumberFormatException.
            value = Integer.parseInt(stringValue);
        }
        return value;
    }


    public void writeInteger(JsonWriter out, Integer value) throws IOException {
        out.value(value);
    }

}
