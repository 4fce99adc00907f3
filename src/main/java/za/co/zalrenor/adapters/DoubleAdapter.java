package za.co.zalrenor.adapters;

import com.google.a.d.a_2;
import com.google.a.d.c;
import com.google.a.w;

import java.io.IOException;

public class DoubleAdapter extends w {

    @Override
    public void a(c out, Object value) throws IOException {
        writeDouble(out, (Double) value);
    }


    @Override
    public Object b(a_2 in) {
        return readDouble(in);
    }


    public Double readDouble(a_2 in) {
        Double value = null;
        String stringValue = in.h();
        // An empty string reads as null. Non-numeric text throws NumberFormatException.
        if (stringValue.length() > 0) {
            value = Double.parseDouble(stringValue);
        }
        return value;
    }


    public void writeDouble(c out, Double value) throws IOException {
        out.a(value);
    }

}
