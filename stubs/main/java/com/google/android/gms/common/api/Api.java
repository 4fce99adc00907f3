// Stand-in for com.google.android.gms.common.api.Api (Google Play services base): the token of an
// API that GoogleApiClient.Builder.addApi takes. Only the type is needed here.
package com.google.android.gms.common.api;

public final class Api {
}
