package za.co.zalrenor.tasks2;

/**
 * One public field whose annotation gives the name "JSON".
 */
public class JsonValueHolder {
    @com.google.a.a.c(a = "JSON")
    public com.google.a.i jsonElement;
}
