/*
 * Works out a power-of-two downsampling factor from an image's dimensions, so that a bitmap can be
 * decoded at about a requested size.
 */
package za.co.zalrenor.util;

import android.graphics.BitmapFactory;

public class BitmapUtil {

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // For example, a 1000x800 source with reqSize 100 has halves of 500 and 400. The loop
        // doubles the factor to 2 and then 4, and stops at 4 because 400/4 is not above 100.
        if (height > reqSize || width > reqSize) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Largest power of two that keeps both halved sides above the requested size
            while (halfHeight / inSampleSize > reqSize && halfWidth / inSampleSize > reqSize) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
