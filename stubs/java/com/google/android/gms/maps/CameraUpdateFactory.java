// Stand-in for Google Maps' CameraUpdateFactory: the camera moves the app asks for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition posizione) {
        return new CameraUpdate() {
            @Override
            public CameraPosition apply(CameraPosition attuale) {
                return posizione;
            }
        };
    }

    /**
     * Moves the target and keeps zoom, tilt and bearing.
     */
    public static CameraUpdate newLatLng(final LatLng punto) {
        return new CameraUpdate() {
            @Override
            public CameraPosition apply(CameraPosition attuale) {
                return new CameraPosition(punto, attuale.zoom, attuale.tilt, attuale.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng punto, final float zoom) {
        return new CameraUpdate() {
            @Override
            public CameraPosition apply(CameraPosition attuale) {
                return new CameraPosition(punto, zoom, attuale.tilt, attuale.bearing);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            public CameraPosition apply(CameraPosition attuale) {
                return new CameraPosition(attuale.target, zoom, attuale.tilt, attuale.bearing);
            }
        };
    }

    /**
     * Centres the box and takes the largest zoom at which it fits in a width x height area less
     * padding on every side, looking straight down with north up. A box of a single point gives
     * an endless zoom, which the map caps at its largest.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds box, final int width, final int height,
                                               final int padding) {
        return new CameraUpdate() {
            @Override
            public CameraPosition apply(CameraPosition attuale) {
                double mondo = Projection.dimensioneMondo(0);
                double x1 = Projection.x(box.southwest.longitude, mondo);
                double x2 = Projection.x(box.northeast.longitude, mondo);
                if (x2 < x1) x2 += mondo;
                double y1 = Projection.y(box.northeast.latitude, mondo);
                double y2 = Projection.y(box.southwest.latitude, mondo);
                double spazioX = Math.max(1, width - 2 * padding);
                double spazioY = Math.max(1, height - 2 * padding);
                double zoom = Math.min(Math.log(spazioX / (x2 - x1)), Math.log(spazioY / (y2 - y1))) / Math.log(2);
                LatLng centro = new LatLng(Projection.lat((y1 + y2) / 2, mondo), Projection.lng((x1 + x2) / 2, mondo));
                return new CameraPosition(centro, (float) zoom, 0, 0);
            }
        };
    }
}
