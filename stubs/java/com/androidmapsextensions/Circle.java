// Stand-in for android-maps-extensions' Circle: a circle drawn on the stand-in map.
package com.androidmapsextensions;

public class Circle {
    private final GoogleMap mappa;
    final CircleOptions opzioni;
    float zIndex;

    Circle(GoogleMap mappa, CircleOptions opzioni) {
        this.mappa = mappa;
        this.opzioni = opzioni;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        mappa.ridisegna();
    }

    public void remove() {
        mappa.rimuovi(this);
    }
}
