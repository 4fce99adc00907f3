/*
 * Offers emptiness checks that accept null and a Base64 encoder that works on the UTF-8 bytes of a
 * string.
 */
package za.co.zalrenor.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class StringUtil {

  public static boolean isNotEmpty(CharSequence s) {
    return !isEmpty(s);
  }

  /**
   * Treats null and zero-length input as empty, but not whitespace.
   */
  public static boolean isEmpty(CharSequence str) {
    if (str == null || str.length() == 0)
      return true;
    else
      return false;
  }

  public static String base64Encode(String value) {
    String encodedValue = null;
    try {
      // With Base64.DEFAULT the output wraps lines and ends with a newline.
      byte[] encodedBytes = Base64.encode(value.getBytes("UTF-8"), Base64.DEFAULT);
      encodedValue = new String(encodedBytes, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return encodedValue;
  }
}
