/*
 * Gson type adapter that reads Double values from JSON strings or numbers and writes them as JSON
 * numbers, delegating to readDouble and writeDouble.
 */
package za.co.zalrenor.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.TypeAdapter;

import java.io.IOException;

public class DoubleAdapter extends TypeAdapter {

    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        writeDouble(out, (Double) value);
    }


    @Override
    public Object read(JsonReader in) throws IOException {
        return readDouble(in);
    }


    public Double readDouble(JsonReader in) throws IOException {
        Double value = null;
        String stringValue = in.nextString();
        // An empty string yields null; other text goes to Double.parseDouble, which throws
        // NumberFormatException for input like "abc".
        if (stringValue.length() > 0) {
            value = Double.parseDouble(stringValue);
        }
        return value;
    }


    public void writeDouble(JsonWriter out, Double value) throws IOException {
        // A null Double is written as JSON null.
        out.value(value);
    }

}
