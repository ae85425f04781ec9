// Stand-in for Google Maps' BitmapDescriptorFactory: marker looks from a drawable resource or a
// default pin tinted by a hue. The stand-in map draws dots: a hue gives the dot that hue, an
// icon resource a dark grey dot.
package com.google.android.gms.maps.model;

import android.graphics.Color;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;
    public static final float HUE_ORANGE = 30.0f;
    public static final float HUE_YELLOW = 60.0f;
    public static final float HUE_GREEN = 120.0f;
    public static final float HUE_AZURE = 210.0f;
    public static final float HUE_BLUE = 240.0f;

    private static final int COLORE_ICONA = 0xFF404040;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(COLORE_ICONA);
    }

    /**
     * @param hue 0..360 on the colour wheel
     */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(Color.HSVToColor(new float[] {hue, 1f, 1f}));
    }
}
