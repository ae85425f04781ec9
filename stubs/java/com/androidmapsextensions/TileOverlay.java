// Stand-in for android-maps-extensions' TileOverlay: a tile layer on the stand-in map, which asks
// its provider for the tiles in view each time it draws.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.TileProvider;

public class TileOverlay {
    private final GoogleMap mappa;
    final TileProvider fornitore;
    float zIndex;

    TileOverlay(GoogleMap mappa, TileOverlayOptions opzioni) {
        this.mappa = mappa;
        fornitore = opzioni.fornitore;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        mappa.ridisegna();
    }

    public void remove() {
        mappa.rimuovi(this);
    }
}
