/*
 * Holds one boolean, false until setFlag overwrites it.
 */
package za.co.zalrenor.main;

public class RenderFlag
{

    private boolean flag = false;

    public void setFlag(boolean status)
    {
        flag = status;
    }
}
