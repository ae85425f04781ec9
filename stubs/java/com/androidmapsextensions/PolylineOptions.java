// Stand-in for android-maps-extensions' PolylineOptions: the points, width and colour of a line
// on the map.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
    final List<LatLng> punti = new ArrayList<LatLng>();
    float larghezza = 10f;
    int colore = 0xFF000000;

    public PolylineOptions add(LatLng point) {
        punti.add(point);
        return this;
    }

    public PolylineOptions width(float width) {
        larghezza = width;
        return this;
    }

    public PolylineOptions color(int color) {
        colore = color;
        return this;
    }
}
