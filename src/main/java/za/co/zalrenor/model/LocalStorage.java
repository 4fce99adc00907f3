/*
 * Reads and writes one boolean preference, whether to skip the no-location message, through the
 * inherited sharedPreferences and editor; it is false until stored.
 */
package za.co.zalrenor.model;

public class LocalStorage extends SyncModel
  {

    private static final String DO_NOT_SHOW_NO_LOCATION_MESSAGE = "doNotShowNoLocationMessage";

    public boolean getDoNotShowNoLocationMessage()
      {
        return sharedPreferences.getBoolean(DO_NOT_SHOW_NO_LOCATION_MESSAGE, false);
      }

    public void setDoNotShowNoLocationMessage(boolean doNotShowNoLocationMessage)
      {
        editor.putBoolean(DO_NOT_SHOW_NO_LOCATION_MESSAGE, doNotShowNoLocationMessage).commit();
      }

  }
