/*
 * Gson target that captures a reply's "JSON" member as an element of any shape.
 */
package za.co.zalrenor.tasks2;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class JsonNodeHolder {
    @SerializedName("JSON")
    public JsonElement jsonNode;
}
