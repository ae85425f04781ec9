// Stand-in for Google Play services' LocationRequest: how often and how precisely fixes are
// wanted.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    // Priority and fastest interval are kept as given: the GPS provider is the most precise
    // source anyway, and it is asked at the interval.
    private int priorita = PRIORITY_HIGH_ACCURACY;
    private long intervallo;
    private long intervalloMinimo;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        priorita = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        intervallo = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        intervalloMinimo = millis;
        return this;
    }

    public long getInterval() {
        return intervallo;
    }
}
