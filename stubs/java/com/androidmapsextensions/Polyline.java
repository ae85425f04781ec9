// Stand-in for android-maps-extensions' Polyline: a line drawn on the stand-in map.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies its options' points, width and colour when made; setting a z-index redraws the map.
 */
public class Polyline {
    private final GoogleMap mappa;
    final List<LatLng> punti;
    final float larghezza;
    final int colore;
    float zIndex;

    Polyline(GoogleMap mappa, PolylineOptions opzioni) {
        this.mappa = mappa;
        punti = new ArrayList<LatLng>(opzioni.punti);
        larghezza = opzioni.larghezza;
        colore = opzioni.colore;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        mappa.ridisegna();
    }
}
