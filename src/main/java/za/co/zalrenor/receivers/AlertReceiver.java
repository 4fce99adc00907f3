/*
 * Receives a broadcast with TITLE and MESSAGE extras and passes both to the app-wide alert
 * presenter, but only when neither is missing. An exception thrown while showing the alert is
 * logged as a warning instead of propagating.
 */
package za.co.zalrenor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import za.co.zalrenor.main.App;
import za.co.zalrenor.main.Logger;

public class AlertReceiver extends BroadcastReceiver {

    /**
     * Set once, when the receiver is constructed, to whatever App.getInstance() returned at that
     * moment.
     */
    private App app = App.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle b = intent.getExtras();
        final String title = b.getString( "TITLE" );
        final String message = b.getString( "MESSAGE" );
        if ( title != null && message != null ) {
            try { app.alertPresenter.showAlert( title, message ); }
            catch ( Exception e ) { Logger.logWarning( e.getMessage() ); }
        }
    }
}
