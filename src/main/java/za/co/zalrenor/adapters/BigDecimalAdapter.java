/*
 * Gson type adapter that reads BigDecimal values from JSON strings and writes them back as strings
 * fixed at two decimals; read and write cast and delegate to readBigDecimal and writeBigDecimal.
 */
package za.co.zalrenor.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.TypeAdapter;

import java.io.IOException;
import java.math.BigDecimal;

public class BigDecimalAdapter extends TypeAdapter {

    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        writeBigDecimal(out, (BigDecimal) value);
    }


    @Override
    public Object read(JsonReader in) throws IOException {
        return readBigDecimal(in);
    }


    public BigDecimal readBigDecimal(JsonReader in) throws IOException {
        BigDecimal bigDecimal = null;
        String value = in.nextString();
        // An empty string yields null without parsing, and text BigDecimal rejects, such as "abc",
        // is swallowed and also yields null, so callers must expect null.
        if (value.length() > 0) {
            try {
                bigDecimal = new BigDecimal(value);
            } catch (Exception e) {
                // Skip
            }
        }
        return bigDecimal;
    }


    public void writeBigDecimal(JsonWriter out, BigDecimal value) throws IOException {
        String serializedValue;
        if (value == null) {
            serializedValue = null;
        } else {
            // Two decimals, rounded half up: 1.5 writes as "1.50" and 1.235 as "1.24".
            serializedValue = value.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        }
        // A null value is passed to out.value as a null String, which JsonWriter emits as JSON
        // null.
        out.value(serializedValue);
    }

}
