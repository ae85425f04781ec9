// Stand-in for android-maps-extensions' TileOverlayOptions: a tile layer to add to the map and the
// provider its tiles come from.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.TileProvider;

public class TileOverlayOptions {
    TileProvider fornitore;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        fornitore = tileProvider;
        return this;
    }
}
