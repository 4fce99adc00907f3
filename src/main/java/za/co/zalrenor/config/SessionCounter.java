package za.co.zalrenor.config;

/**
 * The header height in pixels, process-wide; App.configureDimens sets it at start.
 */
public class SessionCounter {


    /***********************************************************/
    /**                    Public Fields                      **/
    /***********************************************************/

    public static int headerHeight = 0;


}
