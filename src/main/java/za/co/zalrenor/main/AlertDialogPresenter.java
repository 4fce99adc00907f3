/*
 * Shows alerts in one reused dialog, with the buttons picked by a bit mask of the flags listed
 * below, and reports the pressed button's flag back to a listener. The convenience methods build
 * the title and message, mostly from string resources, and pass them to showAlertWithButtons. That
 * method creates the dialog on first use, sizes it to the screen, sets each button's visibility
 * from its flag and shows the dialog unless the app is finishing. Clicks go through
 * dispatchResult, which dismisses the dialog and notifies the ClickListener, or else the
 * ResultListener together with the checkbox state. Both listener fields are overwritten on every
 * show, so only the most recent alert's listeners get results.
 */
package za.co.zalrenor.main;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import za.co.zalrenor.fragment.LoginFragment;
import za.co.zalrenor.fragment.RegisterFragment;
import za.co.zalrenor.widget.CheckBox;

// Button flags: 1 ok, 2 cancel, 4 yes, 8 no, 16 "do not show again" checkbox,
// 32 open settings, 64 share, 128 restart.
public class AlertDialogPresenter implements BaseActivity.OnOrientationChangeListener
{

    private FullScreenDialog dialog = null;
    private TextView messageView = null;
    private TextView titleView = null;
    private View noButton = null;
    private View yesButton = null;
    private View cancelButton = null;
    private View shareButton = null;
    private View okButton = null;
    private View restartButton = null;
    private View openSettingsButton = null;
    /**
     * Starts true in the constructor and is only ever set to false, by disableDismiss.
     */
    private boolean dismissible;
    /**
     * Set on every show, so a later alert replaces the earlier alert's listener before it is
     * clicked.
     */
    private ClickListener clickListener = null;
    /**
     * Kept only while the alert includes flag 16; otherwise showAlertWithButtons clears it.
     */
    private ResultListener resultListener = null;
    /**
     * Cached widths in pixels; 0 means not yet computed, and getDialogWidth fills the one that
     * applies to the device.
     */
    private int dialogWidth = 0;
    private int maxDialogWidth = 0;
    private App app = null;
    private View doNotShowAgainLayout = null;
    private View doNotShowAgainTextView = null;
    private CheckBox doNotShowAgainCheckBox = null;

    public AlertDialogPresenter(App app)
    {
        dismissible = true;
        this.app = app;
    }

    public void showOffline()
    {
        showAlert(app.getResources().getString(R.string.connection_trouble),
                app.getResources().getString(R.string.you_seem_to_be_offline));
    }

    public void showErrorAlert()
    {
        showAlert(app.getString(R.string.error), "An error occurred. Please try again.");
    }

    public void showConnectionTrouble()
    {
        showAlert(app.getResources().getString(R.string.connection_trouble),
                app.getResources().getString(R.string.apologies_connection_trouble));

        // Runs after the alert is shown, and only in kiosk mode; it sends a custom broadcast
        // action.
        if(app.isKioskMode())
        {
            Intent intent = new Intent("za.co.zalrenor.kiosk.TOGGLE_WIFI");
            app.sendBroadcast(intent);
        }
    }
    public void showCartClosed(String name)
    {
        // Goes through alertPresenter rather than this presenter. A null name is written into the text
        // as "null".
        app.alertPresenter.showAlert(app.getString(R.string.closed),
                "It is not possible to add this item to the cart at the moment because " + name + " is currently closed.");
    }

    public void showOrderClosed(String name)
    {
        app.alertPresenter.showAlert(app.getString(R.string.closed),
            "It is not possible to place this order at the moment because " + name + " is currently closed.");
    }

    public void showInvalidValues()
    {
        showAlert(app.getResources().getString(R.string.invalid),
                app.getResources().getString(R.string.please_enter_valid_values));
    }

    /**
     * As on the restaurants screen: the login screen if a login ever succeeded, else registration.
     */
    public void showLoginPrompt()
    {
        // Read once, so the message text and the screen opened on OK come from the same value.
        final boolean login = app.hasSuccessfulLogin();
        showAlert(app.getString(R.string.login),
                app.getString(login ? R.string.login_before_using_this_feature : R.string.register_before_using_this_feature),
                new ClickListener()
                {
                    @Override
                    public void onButtonClicked(int which)
                    {
                        app.showFragment(login ? LoginFragment.class : RegisterFragment.class);
                    }
                });
    }

    public void showAlert(String title, String message)
    {
        // Flag 1 is OK only; with no listener, the click just dismisses the dialog.
        showAlertWithButtons(title, message, 1, null);
    }

    public void showAlert(String title, String message, ClickListener listener)
    {
        showAlertWithButtons(title, message, 1, listener);
    }

    public void showAlert(String title, String message, ResultListener listener)
    {
        // 17 is 1 | 16: an OK button plus the do-not-show-again checkbox, whose state goes to the
        // ResultListener.
        showAlertWithFlags(title, message, 17, listener);
    }

    public void showAlertWithFlags(String title, String message, int buttons, ResultListener listener)
    {
        resultListener = listener;
        // Forcing bit 0x10 (16) on keeps the checkbox visible, so resultListener is not cleared.
        // Passing a null ClickListener makes dispatchResult fall through to resultListener. For
        // example, buttons 6 becomes 22, showing Cancel, Yes and the checkbox.
        showAlertWithButtons(title, message,buttons | 0x10, null);
    }

    public void showAlertWithButtons(final String title, final String message, int buttons,  ClickListener listener)
    {

        // When no app was given, this falls back to the singleton and drops any dialog so it is
        // rebuilt.
        if(app == null)
        {
            dialog = null;
            this.app = App.getInstance();
        }

        // Added on every show so onOrientationChanged can resize the dialog; dispatchResult
        // removes it only when the dialog is dismissible.
        app.addOrientationListener(this);

        clickListener = listener;

        if(dialog == null)
        {
            // Views and click handlers are bound only once, when the dialog is built; later shows
            // reuse them.
            createDialog();
        }

        if(app.isKioskMode() && Build.VERSION.SDK_INT >= 11)
        {
            dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        // Clears the cached widths so getDialogWidth recomputes them from the current screen
        // width.
        dialogWidth = maxDialogWidth = 0;
        dialog.getWindow().setLayout(getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT);

        messageView.setText(message);
        titleView.setText(title);

        noButton.setVisibility(hasFlag(buttons, 8) ? View.VISIBLE : View.GONE);
        yesButton.setVisibility(hasFlag(buttons, 4) ? View.VISIBLE : View.GONE);
        shareButton.setVisibility(hasFlag(buttons, 64) ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(hasFlag(buttons, 2) ? View.VISIBLE : View.GONE);
        okButton.setVisibility(hasFlag(buttons, 1) ? View.VISIBLE : View.GONE);
        restartButton.setVisibility(hasFlag(buttons, 128) ? View.VISIBLE : View.GONE);
        openSettingsButton.setVisibility(hasFlag(buttons, 32)
                ? View.VISIBLE : View.GONE);


        if(hasFlag(buttons, 16))
        {
            // Clears the checkbox on each show, so a tick from an earlier alert does not carry
            // into this one's result.
            doNotShowAgainCheckBox.setCheckedSuppressingAnimation(false, true);
            doNotShowAgainLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            resultListener = null;
            doNotShowAgainLayout.setVisibility(View.GONE);
        }


        // When the app is finishing, the alert is not shown; its title and message are logged
        // through the backend instead.
        if(!app.isFinishing())
        {
            dialog.show();
        }
        else
        {
            app.backend.logError("Alert", "show", "WARNING", "Unable to display alert as app.isFinishing is true.\\n\\n*title:* " + title +
                    "\\n*message:* " + message);
        }
    }

    private void createDialog()
    {
        // Built with App.getInstance() as its context, not with the app field.
        dialog = new FullScreenDialog(App.getInstance());

        // Not cancelable, so back and outside taps do nothing; only the buttons close it, through
        // dispatchResult.
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        // A transparent window background leaves the look to the dialog_alert layout.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_alert);


        titleView = (TextView) dialog.findViewById(R.id.title);
        messageView = (TextView) dialog.findViewById(R.id.message);

        noButton = dialog.findViewById(R.id.noButton);
        yesButton = dialog.findViewById(R.id.yesButton);
        shareButton = dialog.findViewById(R.id.shareButton);
        cancelButton = dialog.findViewById(R.id.cancelButton);
        okButton = dialog.findViewById(R.id.okButton);
        restartButton = dialog.findViewById(R.id.restartButton);
        openSettingsButton = dialog.findViewById(R.id.openSettingsButton);

        doNotShowAgainLayout = dialog.findViewById(R.id.doNotShowAgainLayout);
        doNotShowAgainTextView = dialog.findViewById(R.id.doNotShowAgainTextView);

        doNotShowAgainCheckBox = (CheckBox)dialog.findViewById(R.id.doNotShowAgainCheckBox);

        bindButtonListeners();
    }

    private void bindButtonListeners()
    {
        // Tapping the label toggles the checkbox as well, so the whole row acts on it.
        doNotShowAgainTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                doNotShowAgainCheckBox.toggle();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dispatchResult(8);
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dispatchResult(4);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dispatchResult(64);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dispatchResult(2);
            }
        });

        openSettingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dispatchResult(32);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dispatchResult(1);
            }
        });

        restartButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dispatchResult(128);
            }
        });
    }

    private void dispatchResult(int result)
    {

        // After disableDismiss, a click still reaches the listener, but the dialog stays open and
        // the orientation listener stays attached.
        if (dismissible)
        {
            dialog.dismiss();
            app.removeOrientationListener(this);
        }

        // The ClickListener wins when both are set; the ResultListener also gets the checkbox
        // state. For example, showAlert with a ResultListener calls onResult(1, checked) when OK
        // is pressed.
        if (clickListener != null)
            clickListener.onButtonClicked(result);
        else if(resultListener != null)
            resultListener.onResult(result, doNotShowAgainCheckBox.isChecked());


    }

    /**
     * Affects every later alert from this presenter, because nothing in it sets dismissible back
     * to true.
     */
    public void disableDismiss()
    {
        dismissible = false;
    }

    public static interface ClickListener
    {
        /**
         * Receives the flag value of the pressed button, for example 4 for Yes.
         */
        abstract public void onButtonClicked(int which);
    }

    public static interface ResultListener
    {
        public void onResult(int which, boolean doNotShowAgain);
    }


    /**
     * Each width is computed from the screen width on each show and orientation change. On tablets
     * it is 66% of the screen, for example 1200 px gives 792. Otherwise it is the screen width
     * minus two margins, for example 1080 - 2 × 48 = 984.
     */
    private int getDialogWidth()
    {

        int result = 0;

        if(app.isTablet())
        {


            // Computed only while the cache is 0; show and rotation reset it first.
            if(maxDialogWidth == 0)
            {

                maxDialogWidth = (int) Math.round(app.getScreenWidth() * 0.66);

            }

            result = maxDialogWidth;
        }
        else
        {
            if(dialogWidth == 0)
                dialogWidth = app.getScreenWidth() - app.getResources().getDimensionPixelSize(R.dimen.activity_margin) * 2;

            result = dialogWidth;
        }

        return result;
    }

    @Override
    public void onOrientationChanged(boolean landscape)
    {
        // Rotation changes the screen width, so the cache is dropped and the window is resized to
        // a new width with wrap-content height.
        dialogWidth = maxDialogWidth = 0;
        dialog.getWindow().setLayout(getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private boolean hasFlag(int value, int flag)
    {
        // Every bit of flag must be set in value. For example, with buttons 17, hasFlag(17, 16) is
        // true and hasFlag(17, 4) is false.
        return (value & flag) == flag;
    }

}
