// Stand-in for Google Play services' LocationServices: the location Api to add to a
// GoogleApiClient and the FusedLocationApi, whose fixes come from the platform LocationManager's
// GPS provider (updates on the main looper; the last fix is the provider's last known location).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        /**
         * One platform listener per app listener, so asking again changes the request instead of
         * adding a second one.
         */
        private final Map<LocationListener, android.location.LocationListener> inoltri =
                new HashMap<LocationListener, android.location.LocationListener>();

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            return gestore(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            android.location.LocationListener inoltro = inoltri.get(listener);
            if (inoltro == null) {
                inoltro = new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(location);
                    }
                };
                inoltri.put(listener, inoltro);
            }
            gestore(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                    inoltro, Looper.getMainLooper());
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener inoltro = inoltri.remove(listener);
            if (inoltro != null) {
                gestore(client).removeUpdates(inoltro);
            }
        }

        private LocationManager gestore(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    };

    private LocationServices() {
    }
}
