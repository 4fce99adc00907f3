/*
 * Lets the user write a message and share it, with a referral link appended, through the system
 * chooser. The chooser's main intent is an email-type send; installed apps that accept plain text
 * and have messaging-like package names are added as extra labelled choices. If an email package
 * is found, the main intent is pinned to it. A share message left in the app model is loaded into
 * the text box once and then cleared, and fades run only when the neighbouring fragment has a
 * LowViewFragment parent.
 */
package za.co.zalrenor.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import java.util.ArrayList;
import java.util.List;

public class ShareFragment extends FooterFragment {

    private TextView subHeadingTextView;
	private Button nextButton = null;
    private EditText messageEditText = null;

	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;

	public ShareFragment() {
		super();
		parentClass = LowViewFragment.class;
		layoutResId = R.layout.fragment_share;
        preloadClasses.add(ProfileFragment.class);
	}

	@Override
	protected void loadAnimations() {
		fadeInAnimation = loadAnimationWithListener(R.anim.fade_in);
		fadeOutAnimation = loadAnimation(R.anim.fade_out);
	}

	@Override
	public void startEnterAnimation() {
		// The fade runs only between screens under a LowViewFragment parent; from any other parent
		// this screen enters with no animation.
		if (app.previousFragment.parentFragment instanceof LowViewFragment) {
			runAnimation(fadeInAnimation);
		}
	}

	@Override
	public void startExitAnimation() {
		if (app.lastShownFragment.parentFragment instanceof LowViewFragment) {
			runAnimation(fadeOutAnimation);
		}
	}

	@Override
	protected void attachView() {
		super.attachView();
        messageEditText = (EditText) fragmentView.findViewById(R.id.messageEditText);
		nextButton = (Button) fragmentView.findViewById(R.id.nextButton);
        subHeadingTextView = (TextView) fragmentView.findViewById(R.id.subHeadingTextView);
        setupNextButton();
	}

	@Override
	protected void updateBackLabel() {
        // The stored message is used up: it is copied into the box and then set to null, so a
        // later return does not overwrite what the user has typed.
        if (app.model.shareMessage != null) {
            messageEditText.setText(app.model.shareMessage);
            app.model.shareMessage = null;
        }
		super.updateBackLabel();
	}

    private void setupNextButton() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String shareMessage = buildShareMessage();
                Resources res = app.getResources();
                Intent sendIntent = new Intent();
                final String sendAction = Intent.ACTION_SEND;
                sendIntent.setAction(sendAction);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.share_subject));
                // The main intent uses the email MIME type, while sendTextIntent, with text/plain,
                // serves only to ask the package manager which apps accept text.
                sendIntent.setType("message/rfc822");
                PackageManager pm = app.getPackageManager();
                Intent sendTextIntent = new Intent(sendAction);
                sendTextIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, res.getString(R.string.share_chooser_title));
                List<ResolveInfo> resolveActivitiesInfo = pm.queryIntentActivities(sendTextIntent, 0);

                List<LabeledIntent> allShareIntents = new ArrayList<>();
                for (int i = 0; i < resolveActivitiesInfo.size(); i++) {
                    final ResolveInfo info = resolveActivitiesInfo.get(i);
                    String packageName = info.activityInfo.packageName;
                    // A package whose name contains "android.email" becomes the main intent's
                    // target; if several match, the last one wins because setPackage overwrites.
                    // Apps that match neither test are not added as extra choices.
                    if (packageName.contains("android.email")) {
                        // The application is an email application, direct the email Intent to it
                        sendIntent.setPackage(packageName);
                    } else if (isMessagingApp(packageName)) {
                        // An application dealing with messages, including SMS/MMS and other applications (e.g WhatsApp)
                        final Intent intent = new Intent();
                        ComponentName componentName = new ComponentName(packageName, info.activityInfo.name);
                        intent.setComponent(componentName);
                        intent.setAction(sendAction);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        // Each extra choice reuses the app's own label and icon and points at that
                        // exact activity.
                        allShareIntents.add(new LabeledIntent(intent, packageName, info.loadLabel(pm), info.icon));
                    }
                }

                LabeledIntent[] extraIntents = allShareIntents.toArray(new LabeledIntent[allShareIntents.size()]);
                // Put the messaging Intents into the chooser as additional choices
                shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                app.startActivity(shareIntent);
            }
        });
    }

    /**
     * Builds the trimmed text, a space, a fixed link, then a suffix: the referral suffix if there
     * is one, otherwise the last eight characters of the device token, or "share" if the token is
     * null or has seven characters or fewer. For example, the token "abcdefghij" (10 characters)
     * gives substring(2), which is "cdefghij".
     */
    private String buildShareMessage() {
        StringBuilder message = new StringBuilder();
        String referralSuffix = app.getReferralSuffix();
        message.append(messageEditText.getText().toString().trim());
        message.append(" http://referral.example/");
        if (referralSuffix != null) {
            message.append(referralSuffix);
        } else {
            String deviceToken = app.model.getDevice().getDeviceToken();
            if (deviceToken == null || deviceToken.length() <= 7) {
                message.append("share");
            } else {
                message.append(deviceToken.substring(deviceToken.length() - 8));
            }
        }
        return message.toString();
    }

    private boolean isMessagingApp(String packageName) {
        // A plain substring test, so any package whose name contains "whatsapp" or "mms" anywhere
        // counts as a messaging app.
        return packageName.contains("whatsapp") || packageName.contains("mms");
    }
}
