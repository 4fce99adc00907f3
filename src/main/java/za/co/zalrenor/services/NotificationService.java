/*
 * Handles GCM push messages: onMessage passes each non-empty extras bundle to showNotification.
 * That method first bumps a counter kept in default shared preferences, then asks
 * createNotificationIntent what the push means. For an action push, createNotificationIntent
 * starts a background fetch, sync or broadcast and returns null, so no notification appears.
 * Otherwise it builds the intent a tap will launch, and a custom-layout notification is posted
 * under the counter value before the screen is woken for up to 15 seconds. The preference helpers
 * read the context field that onMessage sets, so they rely on onMessage having run first.
 */
package za.co.zalrenor.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.appetite.conclude.co.za.R;
import com.google.android.gcm.GCMBaseIntentService;

import za.co.zalrenor.main.App;
import za.co.zalrenor.main.Logger;
import za.co.zalrenor.model.Restaurant;

public class NotificationService extends GCMBaseIntentService {

    /**
     * Cached counter value, also used as the notification id and the PendingIntent request code. 0
     * means it has not been loaded from preferences yet.
     */
    private int notificationId = 0;
    /**
     * Filled in by onMessage; getPreferences needs it to reach shared preferences.
     */
    private Context context = null;

    @Override
    protected String[] getSenderIds( Context context ) { return new String[]{ "YOUR_GCM_SENDER_ID" }; }

    @Override
    protected void onError( Context context, String errorId ) {
        Logger.logWarningWithTag("NotificationService", "onError", errorId );
    }

    @Override
    protected void onMessage( Context context, Intent intent ) {
        // Stored before anything else, because incrementNotificationCounter reads preferences
        // through this field.
        this.context = context;
        Bundle b = intent.getExtras();
        // A missing or empty bundle is ignored entirely: the counter does not change and no
        // notification is shown.
        if ( b != null && ! b.isEmpty() )
            showNotification( context, b );
}

    @Override
    protected void onRegistered( Context context, String regId ) {
        Logger.logDebugWithTag("NotificationService", "onRegistered", regId );
    }

    @Override
    protected void onUnregistered( Context context, String regId ) {
        Logger.logDebugWithTag("NotificationService", "onUnregistered", regId );
    }

    private void showNotification( final Context context, final Bundle bundle ) {
        // The collapse key becomes the notification title and the MG extra becomes the body text.
        final String collapseKey = bundle.getString( "collapse_key" );
        final String msg =  bundle.getString( "MG" );

        // Increment notification id counter...
        incrementNotificationCounter();

        // Create intent...
        final Intent notificationIntent = createNotificationIntent( bundle, collapseKey, msg );
        // Null means the push was handled as a background action, so nothing is posted.
        if ( notificationIntent == null ) return;

        // Create pending intent...
        final PendingIntent contentIntent
                = PendingIntent.getActivity( context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        // Create the notification...
        RemoteViews contentView = new RemoteViews( context.getPackageName(), R.layout.notification );
        contentView.setImageViewResource( R.id.notificationImage, R.mipmap.ic_launcher );

        contentView.setTextViewText( R.id.notificationTitle, collapseKey );
        contentView.setTextViewText( R.id.notificationText, msg + "" );

        // Create notification builder compatible with earlier platform versions...
        NotificationCompat.Builder nb = new NotificationCompat.Builder( this );

        nb.setSmallIcon( R.mipmap.ic_launcher );
        nb.setContentTitle( collapseKey );
        nb.setContentIntent( contentIntent );
        nb.setContent( contentView );

        nb.setDefaults( Notification.DEFAULT_SOUND );
        nb.setContentText( msg );

        // Use big view on platforms that support it...
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
            nb.setStyle( new NotificationCompat.BigTextStyle().bigText( msg ) );

        Notification notification = nb.build();

        final NotificationManager notificationManager
                = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

        // Because each post uses a new id, every push adds a separate notification instead of
        // replacing the previous one.
        notificationManager.notify( notificationId, notification );

        final PowerManager powerManager = (PowerManager) context.getSystemService( Context.POWER_SERVICE );
        final PowerManager.WakeLock wakeLock  = powerManager.newWakeLock(
            PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK,
            "TAG"  );
        // The timed acquire releases itself after 15000 ms (15 seconds), so nothing here has to
        // release it.
        wakeLock.acquire( 15000 );
    }

    /**
     * Action keys are checked in a fixed order: F, updateRestaurants, updateUsers, updateHotels,
     * updateDeliveryInfo, updateMenu. The first one present wins and returns null, so action keys
     * later in the same push are ignored.
     */
    private Intent createNotificationIntent( final Bundle bundle, final String collapseKey, final String msg ) {

        if ( bundle.containsKey( "F" ) ) {
            fetchLastScheduledPickupRequest();
            return null;
        }

        if ( bundle.containsKey( "updateRestaurants" ) ) {
            updateRestaurantList();
            return null;
        }

        // No request fetches users in this app, so this push only stops here.
        if ( bundle.containsKey( "updateUsers" ) ) {
            return null;
        }

        if ( bundle.containsKey( "updateHotels" ) ) {
            updateHotels();
            return null;
        }

        if ( bundle.containsKey( "updateDeliveryInfo" ) ) {
            updateDeliveryInfo();
            return null;
        }

        if ( bundle.containsKey( "updateMenu" ) ) {
            final App app = App.getInstance();
            if( app != null ) {
                // Stays 0 when the id fails to parse or no restaurant matches, which triggers the
                // error log below. For example, updateMenu="abc" throws NumberFormatException,
                // which is caught, and the count stays 0.
                int restaurantUpdated = 0;
                final String value = bundle.getString( "updateMenu" );
                try {
                    final int restaurantId = Integer.parseInt( value );
                    final Restaurant r = app.dataLoader.getRestaurant( restaurantId );
                    if (r != null) {
                        app.backend.fetchRestaurantMenuOpt( r, true );
                        restaurantUpdated++;
                    }
                }
                catch( Exception e ) {
                    e.printStackTrace();
                }

                if( restaurantUpdated == 0 )
                    app.backend.logError( "NotificationService", "createNotificationIntent", "ERROR", "[updateMenu] Unable to find restaurant: " + value );
            }

            return null;
        }

        // Set when the push asks for an alert. It decides below whether a URL travels as an extra
        // or replaces the App intent.
        boolean show = false;

        // The default tap target is App.class, flagged as coming from a notification.
        Intent in = new Intent( this, App.class );
        in.putExtra( "NOTIFICATION", true );

        // D="1" adds the title and message under the same TITLE and MESSAGE keys that
        // AlertReceiver reads.
        if ( bundle.containsKey( "D" ) && bundle.getString( "D" ).equals( "1" ) ) {
            in.putExtra( "TITLE", collapseKey );
            in.putExtra( "MESSAGE", msg );
            show = true;
        }

        // If determination of restaurant is required, do so here.
        if ( bundle.containsKey( "A" )) {
            final String tr = bundle.getString( "A" );
            // "R_12" splits into ["R","12"] and adds RESTAURANT=12. A value without an underscore,
            // or with a prefix other than R, adds nothing.
            final String[] array = tr.split( "_" );

            Logger.logDebugWithTag( "NotificationService", "createNotificationIntent", "App.RESTAURANT: RESTAURANT" );

            if ( array.length > 1 ) {
                Logger.logDebugWithTag( "NotificationService", "createNotificationIntent", "array[1]: " + array[ 1 ]);

                if ( array[0].equals( "R" ) )
                    in.putExtra( "RESTAURANT", Integer.parseInt( array[ 1 ] ) );
            }
        }

        if ( bundle.containsKey( "url" )) {
            String url = bundle.getString( "url" );
            if( !url.startsWith( "http://" ) && !url.startsWith( "https://" ) )
                url = "http://" + url;

            // For an alert, the URL is carried as an extra on the App intent. Otherwise the App
            // intent is replaced by a view intent, so a tap opens the link directly and the extras
            // set above are dropped.
            if ( show ) {
                in.putExtra( "URL", url );

            } else {
                in = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
            }

        }

        // An alert push without a URL is also broadcast right away on the SHOW_ALERT action with
        // the same extras, besides the notification.
        if ( show && ! bundle.containsKey( "url" ) ) {
            final Intent i = new Intent( "za.co.zalrenor.SHOW_ALERT" );
            i.putExtras(in.getExtras());
            sendBroadcast( i );
        }

        return in;
    }

    /**
     * Like updateHotels and updateDeliveryInfo, this does nothing without an App instance and
     * prints, rather than rethrows, any backend failure.
     */
    private void updateRestaurantList() {
        final App app = App.getInstance();
        if( app == null )
            return;

        try { app.backend.startBackgroundSync(); }
        catch( Exception e ) { e.printStackTrace(); }
    }

    private void updateHotels() {
        final App app = App.getInstance();
        if( app == null )
            return;

        try { app.backend.fetchHotels(); }
        catch( Exception e ) { e.printStackTrace(); }
    }

    private void updateDeliveryInfo() {
	    final App app = App.getInstance();
	    if( app == null )
		    return;
	
	    try { app.backend.fetchDeliveryInfo( 2622 ); }
	    catch( Exception e ) { e.printStackTrace(); }
    }

    private void fetchLastScheduledPickupRequest() {

        sendBroadcast( new Intent( "za.co.zalrenor.MARCO" ) );
    }

    private void incrementNotificationCounter() {
        setNotificationCounter( getNotificationCounter() + 1 );
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences( context );
    }

    private int getNotificationCounter() {
        // Preferences are read only while the cache is 0. With nothing saved, the default 1 is
        // read, so the first notification on a fresh install gets id 2.
        if ( notificationId == 0 )
            notificationId = getPreferences().getInt("notificationCounter", 1);

        return notificationId;
    }

    private void setNotificationCounter( final int value ) {
        notificationId = value;
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt( "notificationCounter", value );
        // commit writes synchronously, so the new value is stored before the notification is
        // posted.
        editor.commit();
    }

 }
