package za.co.zalrenor.tasks2;

import com.google.gson.annotations.SerializedName;

/**
 * Deserialising class for server responses
 */
public class PrimaryKeyHolder extends ServerResponse
{
	/**
	 * Gson fills this field from the "PRIM_KEY" member of the response JSON.
	 */
	@SerializedName("PRIM_KEY")
	public String primaryKey;
}
