/*
 * Gson target for the error code and description that replies carry; reply classes such as
 * MinVersionResponse extend it.
 */
package za.co.zalrenor.tasks2;

import com.google.gson.annotations.SerializedName;

public class ServerResponse {
    @SerializedName("ERROR_CODE")
    public String errorCode;
    @SerializedName("ERROR_DESC")
    public String errorDesc;
}
