// Stand-in for Google Maps' CameraUpdate: a camera move made by CameraUpdateFactory and handed to
// the map's moveCamera or animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /**
     * The camera after this move, from the camera before it; called by the stand-in map.
     */
    public abstract CameraPosition apply(CameraPosition attuale);
}
