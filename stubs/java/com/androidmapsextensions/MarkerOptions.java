// Stand-in for android-maps-extensions' MarkerOptions: the description of a marker to add to the
// map, with the extensions' data object that the app uses to tell its markers apart.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public class MarkerOptions {
    LatLng posizione;
    String titolo;
    String sottotitolo;
    BitmapDescriptor icona;
    Object dati;
    // Kept as given: a dot has no anchor point, turn or window anchor to apply.
    float ancoraU = 0.5f;
    float ancoraV = 1.0f;
    float rotazione;
    float ancoraFinestraU = 0.5f;
    float ancoraFinestraV = 0f;

    public MarkerOptions position(LatLng position) {
        posizione = position;
        return this;
    }

    public LatLng getPosition() {
        return posizione;
    }

    public MarkerOptions title(String title) {
        titolo = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        sottotitolo = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        icona = icon;
        return this;
    }

    public MarkerOptions data(Object data) {
        dati = data;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        ancoraU = u;
        ancoraV = v;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        rotazione = rotation;
        return this;
    }

    public MarkerOptions infoWindowAnchor(float u, float v) {
        ancoraFinestraU = u;
        ancoraFinestraV = v;
        return this;
    }
}
