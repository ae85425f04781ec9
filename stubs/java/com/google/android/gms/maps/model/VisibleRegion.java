// Stand-in for Google Maps' VisibleRegion: the part of the world the map view shows, as the box
// around the corners of the view.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
