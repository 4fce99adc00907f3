package za.co.zalrenor.config;

/**
 * A single process-wide counter that starts at zero.
 */
public class SessionCounter {


    /***********************************************************/
    /**                    Public Fields                      **/
    /***********************************************************/

    public static int headerHeight = 0;


}
