package za.co.zalrenor.adapters;

import android.util.Base64;

import com.google.a.d.a_2;
import com.google.a.d.c;
import com.google.a.w;

/**
 * This adapter only reads, decoding Base64 text as UTF-8. Writing through it always throws
 * UnsupportedOperationException.
 */
public class Base64StringAdapter extends w {

    @Override
    public void a(c out, Object value) {
        writeBase64(out, (String) value);
    }


    @Override
    public Object b(a_2 in) {
        return readBase64(in);
    }


    public void writeBase64(c out, String value) {
        throw new UnsupportedOperationException();
    }


    public String readBase64(a_2 in) {
        try {
            byte[] data = Base64.decode(in.h(), Base64.DEFAULT);
            return new String(data, "UTF-8");
        } catch (Throwable t) {
            // Decode errors and checked encoding exceptions propagate as they are, without being
            // wrapped.
            throw sneakyThrow(t);
        }
    }


    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
