/*
 * Base for models that share the App singleton, its preferences opened with MODE_PRIVATE, and one
 * editor per instance. Edits made through that editor are saved only after commit or apply.
 */
package za.co.zalrenor.model;

import android.content.Context;
import android.content.SharedPreferences;

import za.co.zalrenor.main.App;

public abstract class SyncModel {

    protected static final String DEFAULT_ID = "0";
    protected static final String DEFAULT_TIMESTAMP = "2013-01-01 20:00:00";

    protected App app;
    protected SharedPreferences sharedPreferences;
    protected SharedPreferences.Editor editor;

    public SyncModel() {
        app = App.getInstance();
        sharedPreferences = app.getPreferences(Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }
}
