/*
 * Gson type adapter that reads a JSON string holding Base64 text and returns the decoded bytes as
 * a UTF-8 string; read casts nothing and hands off to readBase64.
 */
package za.co.zalrenor.adapters;

import android.util.Base64;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.TypeAdapter;

public class Base64StringAdapter extends TypeAdapter {

    @Override
    public void write(JsonWriter out, Object value) {
        writeBase64(out, (String) value);
    }


    @Override
    public Object read(JsonReader in) {
        return readBase64(in);
    }


    public void writeBase64(JsonWriter out, String value) {
        throw new UnsupportedOperationException();
    }


    public String readBase64(JsonReader in) {
        try {
            // Decoding uses Base64.DEFAULT; malformed input raises IllegalArgumentException, which
            // the catch below rethrows unchanged.
            byte[] data = Base64.decode(in.nextString(), Base64.DEFAULT);
            return new String(data, "UTF-8");
        } catch (Throwable t) {
            // sneakyThrow never returns, so the throw only satisfies the compiler; the original
            // exception, checked or not, propagates as-is.
            throw sneakyThrow(t);
        }
    }


    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
