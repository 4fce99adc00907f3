package za.co.zalrenor.adapters;

import com.google.a.d.a_2;
import com.google.a.d.c;
import com.google.a.w;

import java.io.IOException;
import java.math.BigDecimal;

public class BigDecimalAdapter extends w {

    @Override
    public void a(c out, Object value) throws IOException {
        writeBigDecimal(out, (BigDecimal) value);
    }


    @Override
    public Object b(a_2 in) {
        return readBigDecimal(in);
    }


    public BigDecimal readBigDecimal(a_2 in) {
        BigDecimal bigDecimal = null;
        String value = in.h();
        // An empty string and an unparseable number both read as null rather than failing.
        if (value.length() > 0) {
            try {
                bigDecimal = new BigDecimal(value);
            } catch (Exception e) {
                // Skip
            }
        }
        return bigDecimal;
    }


    public void writeBigDecimal(c out, BigDecimal value) throws IOException {
        String serializedValue;
        if (value == null) {
            serializedValue = null;
        } else {
            // setScale(2) has no rounding mode, so 1.5 writes as "1.50" but 1.234 throws
            // ArithmeticException.
            serializedValue = value.setScale(2).toString();
        }
        out.b(serializedValue);
    }

}
