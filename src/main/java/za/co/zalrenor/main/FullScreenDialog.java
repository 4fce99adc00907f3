/*
 * A Dialog whose show marks the window not focusable and, in kiosk mode on API 11 and up, copies
 * the activity decor view's system UI visibility onto the dialog before showing it.
 */
package za.co.zalrenor.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

public class FullScreenDialog extends Dialog
{

    public FullScreenDialog(Context context)
    {
        super(context);
    }

    @Override
    public void show()
    {

        // Shown as not focusable, with the activity's system UI flags copied; focus is restored afterwards
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        if(App.getInstance().isKioskMode() && Build.VERSION.SDK_INT >= 11)
        {
            getWindow().getDecorView().setSystemUiVisibility(App.getInstance().getWindow().getDecorView().getSystemUiVisibility());
        }

        super.show();


        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

    }
}
