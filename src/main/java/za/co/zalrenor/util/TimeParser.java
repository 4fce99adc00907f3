/*
 * Turns split time pieces into ints in the same order; each piece is trimmed first, and a
 * non-numeric piece throws NumberFormatException.
 */
package za.co.zalrenor.util;

public class TimeParser {

    /**
     * Parses each part, so "09:30:00".split(":") gives {9, 30, 0}.
     */
    public static int[] toIntArray(String[] parts) {
        int[] result = new int[parts.length];
        for (int index = 0; index < parts.length; index++) {
            result[index] = Integer.parseInt(parts[index].trim());
        }
        return result;
    }
}
