// Stand-in for Google Maps' BitmapDescriptor: the look of a marker. The stand-in map draws markers
// as dots, so a descriptor holds the colour of its dot.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int colore;

    BitmapDescriptor(int colore) {
        this.colore = colore;
    }

    /**
     * The dot colour, as an ARGB int; read by the stand-in map when it draws the marker.
     */
    public int getColor() {
        return colore;
    }
}
