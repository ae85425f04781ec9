// Stand-in for Google Play services' ConnectionResult: what a failed GoogleApiClient connection
// reports. The stand-in client's connection cannot fail, so none is ever made.
package com.google.android.gms.common;

public final class ConnectionResult {
    private ConnectionResult() {
    }
}
