// Stand-in for Google Maps' UiSettings: which on-map controls are on. The stand-in map draws no
// controls, so the choices are only kept.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean bussola = true;
    private boolean pulsantePosizione = true;
    private boolean controlliZoom = true;

    public void setCompassEnabled(boolean enabled) {
        bussola = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        pulsantePosizione = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        controlliZoom = enabled;
    }
}
