/*
 * Integer codes for kinds of input request (radio group, radio button, grid, text field, section,
 * label), plus a mutable id field.
 */
package za.co.zalrenor.model;

public class InputRequestType
  {

    public static final int RADIO_BUTTON_GROUP = 1;

    public static final int RADIO_BUTTON = 2;

    public static final int GRID = 3;

    public static final int TEXT_FIELD = 4;

    public static final int SECTION = 5;

    public static final int LABEL = 6;

    /**
     * Starts at 0; nothing here checks it against the constants above.
     */
    private int idInputRequestType = 0;

    public int getIdInputRequestType()
      {
        return idInputRequestType;
      }

    public void setIdInputRequestType(int idInputRequestType)
      {
        this.idInputRequestType = idInputRequestType;
      }

  }
