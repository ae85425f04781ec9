// Stand-in for Google Maps' LatLngBounds: the box between a south-west and a north-east corner,
// as the map's visible region gives it and as a Builder gathers it from points.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Grows a box around every included point. The box is a plain min/max of the coordinates; it
     * does not wrap across the 180th meridian.
     */
    public static final class Builder {
        private boolean vuoto = true;
        private double latMin;
        private double latMax;
        private double lngMin;
        private double lngMax;

        public Builder include(LatLng punto) {
            if (vuoto) {
                latMin = latMax = punto.latitude;
                lngMin = lngMax = punto.longitude;
                vuoto = false;
            } else {
                latMin = Math.min(latMin, punto.latitude);
                latMax = Math.max(latMax, punto.latitude);
                lngMin = Math.min(lngMin, punto.longitude);
                lngMax = Math.max(lngMax, punto.longitude);
            }
            return this;
        }

        /**
         * @throws IllegalStateException when no point was included.
         */
        public LatLngBounds build() {
            if (vuoto) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(latMin, lngMin), new LatLng(latMax, lngMax));
        }
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }
}
