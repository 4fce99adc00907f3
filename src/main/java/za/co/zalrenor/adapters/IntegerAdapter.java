package za.co.zalrenor.adapters;

import com.google.a.d.a_2;
import com.google.a.d.c;
import com.google.a.w;

import java.io.IOException;

public class IntegerAdapter extends w {

    @Override
    public void a(c out, Object value) throws IOException {
        writeInteger(out, (Integer) value);
    }


    @Override
    public Object b(a_2 in) {
        return readInteger(in);
    }


    public Integer readInteger(a_2 in) {
        Integer value = null;
        String stringValue = in.h();
        // An empty string reads as null. Non-numeric or out-of-range text such as "3000000000"
        // throws NumberFormatException.
        if (stringValue.length() > 0) {
            value = Integer.parseInt(stringValue);
        }
        return value;
    }


    public void writeInteger(c out, Integer value) throws IOException {
        out.a(value);
    }

}
