package za.co.zalrenor.tasks2;

/**
 * One public field whose annotation gives the name "JSON".
 */
public class JsonNodeHolder {
    @com.google.a.a.c(a = "JSON")
    public com.google.a.l jsonNode;
}
