// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services base). The
// real one describes why a connection to the Google Play services app failed; that app is not on
// this host, and the stand-in GoogleApiClient never fails, so this only gives the type its name.
package com.google.android.gms.common;

public final class ConnectionResult {
}
