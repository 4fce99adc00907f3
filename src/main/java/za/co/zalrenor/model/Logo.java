/*
 * Holds a logo's URL together with transient local state: a file path, a decoded Bitmap and a
 * RenderFlag handle. Three synchronized test-and-set methods guard download, display and
 * image-loading work, so that for each kind of work one caller gets true while its flag stays set.
 * The display and load-image flags have matching methods that clear them.
 */
package za.co.zalrenor.model;

import android.graphics.Bitmap;

import za.co.zalrenor.main.Logger;
import za.co.zalrenor.main.RenderFlag;

public class Logo
  {

    private String url = null;

    private transient String path = null;

    private transient Bitmap bitmap = null;

    private transient RenderFlag bitmapImage = null;

    private transient boolean downloadInProgress = false;

    private transient boolean displayInProgress = false;

    private transient boolean loadImageTaskInProgress = false;

    public String getUrl()
      {
        return url;
      }

    public void setUrl(String url)
      {
        this.url = url;
      }

    public String getPath()
      {
        return path;
      }

    public void setPath(String path)
      {
        this.path = path;
      }

    public Bitmap getBitmap()
      {
        return bitmap;
      }

    public void setBitmap(Bitmap bitmap)
      {
        this.bitmap = bitmap;
      }

    /**
     * Sets the flag on the held RenderFlag and drops the reference, so a second call does nothing.
     */
    public void releaseBitmapImageIfNecessary()
      {
        if ( bitmapImage != null )
          {
            bitmapImage.setFlag(true);
            bitmapImage = null;
          }
      }

    public void setBitmapImage(RenderFlag bitmapImage)
      {
        this.bitmapImage = bitmapImage;
      }

    /**
     * Test-and-set under the object's lock. The first caller finds the flag false, sets it and
     * gets true; every later caller gets false while the flag stays set.
     */
    public synchronized boolean proceedWithDownload()
      {
        boolean proceed;

        if ( downloadInProgress )
          {
            proceed = false;
          }
        else
          {
            proceed = true;
            downloadInProgress = true;
          }

        return proceed;
      }

    /**
     * Same pattern as proceedWithDownload. A caller that gets true must later call
     * clearDisplaySynchronizationFlag, or every later display request returns false.
     */
    public synchronized boolean proceedWithDisplay()
      {
        boolean proceed;

        if ( displayInProgress )
          {
            proceed = false;
          }
        else
          {
            proceed = true;
            displayInProgress = true;
          }

        return proceed;
      }

    public synchronized void clearDisplaySynchronizationFlag()
      {
        displayInProgress = false;
      }

    /**
     * Same test-and-set for the load-image task; it logs the path when it claims the flag, and
     * setLoadImageTaskInProgressToFalse releases it.
     */
    public synchronized boolean proceedWithLoadImageTask()
      {
        boolean proceed;

        if ( loadImageTaskInProgress )
          {
            proceed = false;
          }
        else
          {
            proceed = true;

            Logger.logDebugWithTag("Logo", "proceedWithLoadImageTask", "setting loadImageTaskInProgress to TRUE: " + getPath());
            loadImageTaskInProgress = true;
          }

        return proceed;
      }

    public synchronized void setLoadImageTaskInProgressToFalse()
      {
        Logger.logDebugWithTag("Logo", "setLoadImageTaskInProgressToFalse", "setting loadImageTaskInProgress to FALSE: " + getPath());
        loadImageTaskInProgress = false;
      }

  }
