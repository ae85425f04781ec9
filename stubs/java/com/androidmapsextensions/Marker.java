// Stand-in for android-maps-extensions' Marker: a marker on the stand-in map, made from a
// MarkerOptions when added, with its data object and its info window (title and snippet above the
// marker; only one marker's window is shown at a time).
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public class Marker {
    private final GoogleMap mappa;
    final LatLng posizione;
    final String titolo;
    final String sottotitolo;
    final BitmapDescriptor icona;
    private final Object dati;

    Marker(GoogleMap mappa, MarkerOptions opzioni) {
        this.mappa = mappa;
        posizione = opzioni.posizione;
        titolo = opzioni.titolo;
        sottotitolo = opzioni.sottotitolo;
        icona = opzioni.icona;
        dati = opzioni.dati;
    }

    public LatLng getPosition() {
        return posizione;
    }

    public String getTitle() {
        return titolo;
    }

    public Object getData() {
        return dati;
    }

    /**
     * Shows this marker's window and hides any other; a removed marker shows nothing.
     */
    public void showInfoWindow() {
        mappa.mostraFinestra(this);
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) {
            mappa.mostraFinestra(null);
        }
    }

    public boolean isInfoWindowShown() {
        return mappa.finestraMostrata == this;
    }

    /**
     * Takes the marker off the map. Its position, title and data stay readable.
     */
    public void remove() {
        mappa.rimuovi(this);
    }
}
