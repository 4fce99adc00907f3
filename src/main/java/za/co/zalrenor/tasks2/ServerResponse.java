package za.co.zalrenor.tasks2;

/**
 * Base reply fields ERROR_CODE and ERROR_DESC. MinVersionResponse adds MIN_VERSION.
 */
public class ServerResponse {
    @com.google.a.a.c(a = "ERROR_CODE")
    public String errorCode;
    @com.google.a.a.c(a = "ERROR_DESC")
    public String errorDesc;
}
