// Stand-in for Google Maps' Projection: turns places into points of the map view and back, by
// Web Mercator with 256-pixel tiles (the world is 256 * 2^zoom pixels wide), the camera target at
// the centre of the view and the view turned by the camera bearing. Tilt is not drawn.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double TILE = 256.0;
    private static final double LAT_MAX = 85.05112878;

    private final CameraPosition camera;
    private final int larghezza;
    private final int altezza;

    /**
     * A projection for the camera in a view of the given size in pixels; the stand-in map makes
     * one for each request.
     */
    public Projection(CameraPosition camera, int larghezza, int altezza) {
        this.camera = camera;
        this.larghezza = larghezza;
        this.altezza = altezza;
    }

    public Point toScreenLocation(LatLng punto) {
        double mondo = dimensioneMondo(camera.zoom);
        double dx = x(punto.longitude, mondo) - x(camera.target.longitude, mondo);
        double dy = y(punto.latitude, mondo) - y(camera.target.latitude, mondo);
        // The shorter way round the world.
        if (dx > mondo / 2) dx -= mondo;
        if (dx < -mondo / 2) dx += mondo;
        double ang = Math.toRadians(-camera.bearing);
        double sx = larghezza / 2.0 + dx * Math.cos(ang) - dy * Math.sin(ang);
        double sy = altezza / 2.0 + dx * Math.sin(ang) + dy * Math.cos(ang);
        return new Point((int) Math.round(sx), (int) Math.round(sy));
    }

    public LatLng fromScreenLocation(Point punto) {
        double mondo = dimensioneMondo(camera.zoom);
        double rx = punto.x - larghezza / 2.0;
        double ry = punto.y - altezza / 2.0;
        double ang = Math.toRadians(-camera.bearing);
        double dx = rx * Math.cos(ang) + ry * Math.sin(ang);
        double dy = -rx * Math.sin(ang) + ry * Math.cos(ang);
        double wx = x(camera.target.longitude, mondo) + dx;
        double wy = y(camera.target.latitude, mondo) + dy;
        return new LatLng(lat(wy, mondo), lng(wx, mondo));
    }

    /**
     * The box around the four corners of the view.
     */
    public VisibleRegion getVisibleRegion() {
        LatLngBounds.Builder bld = LatLngBounds.builder();
        bld.include(fromScreenLocation(new Point(0, 0)));
        bld.include(fromScreenLocation(new Point(larghezza, 0)));
        bld.include(fromScreenLocation(new Point(0, altezza)));
        bld.include(fromScreenLocation(new Point(larghezza, altezza)));
        return new VisibleRegion(bld.build());
    }

    static double dimensioneMondo(double zoom) {
        return TILE * Math.pow(2, zoom);
    }

    static double x(double lng, double mondo) {
        return (lng + 180.0) / 360.0 * mondo;
    }

    static double y(double lat, double mondo) {
        double s = Math.sin(Math.toRadians(Math.max(-LAT_MAX, Math.min(LAT_MAX, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * mondo;
    }

    static double lng(double x, double mondo) {
        return x / mondo * 360.0 - 180.0;
    }

    static double lat(double y, double mondo) {
        double n = Math.PI * (1 - 2 * y / mondo);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}
