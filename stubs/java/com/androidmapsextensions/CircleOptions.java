// Stand-in for android-maps-extensions' CircleOptions: the description of a circle on the map,
// its centre, radius in metres and colours.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

public class CircleOptions {
    LatLng centro;
    double raggio;
    int riempimento;
    int colBordo = 0xFF000000;
    float bordo = 10f;

    public CircleOptions center(LatLng center) {
        centro = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        raggio = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        riempimento = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        colBordo = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        bordo = width;
        return this;
    }
}
