// Stand-in for Google Play services' GoogleApiClient: a connection to the device's services. Here
// the only service the app adds, location, is the platform's own, so connecting always succeeds:
// connect() reports onConnected on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {
    private final Context contesto;
    private final List<ConnectionCallbacks> ascoltatori;
    private final Handler principale = new Handler(Looper.getMainLooper());
    private boolean connesso;
    private boolean inConnessione;
    private final Runnable connetti = new Runnable() {
        @Override
        public void run() {
            inConnessione = false;
            connesso = true;
            for (ConnectionCallbacks c : new ArrayList<ConnectionCallbacks>(ascoltatori)) {
                c.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Context contesto, List<ConnectionCallbacks> ascoltatori) {
        this.contesto = contesto;
        this.ascoltatori = ascoltatori;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context contesto;
        private final List<ConnectionCallbacks> ascoltatori = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            contesto = context;
        }

        /**
         * Location, the only service added, needs nothing set up.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            ascoltatori.add(listener);
            return this;
        }

        /**
         * Connecting cannot fail here, so the listener is never called.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(contesto, ascoltatori);
        }
    }

    /**
     * Does nothing while connected or already connecting.
     */
    public void connect() {
        if (connesso || inConnessione) return;
        inConnessione = true;
        principale.post(connetti);
    }

    /**
     * Also drops a connection still on its way.
     */
    public void disconnect() {
        principale.removeCallbacks(connetti);
        inConnessione = false;
        connesso = false;
    }

    public boolean isConnected() {
        return connesso;
    }

    /**
     * The context the client was built with; the location service reaches the platform's
     * LocationManager through it.
     */
    public Context getContext() {
        return contesto;
    }
}
