/*
 * Gson target that captures a reply's "JSON" member, which must be an array.
 */
package za.co.zalrenor.tasks2;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

public class JsonValueHolder {
    @SerializedName("JSON")
    public JsonArray jsonElement;
}
