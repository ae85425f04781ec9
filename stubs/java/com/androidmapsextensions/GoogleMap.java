// Stand-in for android-maps-extensions' GoogleMap: the map of a stand-in MapView. It keeps the
// camera, markers, polylines, circles and tile overlays, projects by Web Mercator for the view's
// size, calls the camera listener after every move (animations finish at once), runs the
// my-location layer from a LocationSource, and turns the view's taps and long presses into the
// marker, info window, map click and long click listener calls.
package com.androidmapsextensions;

import android.location.Location;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    static final float ZOOM_MIN = 2f;
    static final float ZOOM_MAX = 21f;

    private final MapView vista;
    private final UiSettings impostazioni = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), ZOOM_MIN, 0, 0);
    int tipo = MAP_TYPE_NORMAL;

    final List<Marker> marker = new ArrayList<Marker>();
    final List<Polyline> linee = new ArrayList<Polyline>();
    final List<Circle> cerchi = new ArrayList<Circle>();
    final List<TileOverlay> strati = new ArrayList<TileOverlay>();
    Marker finestraMostrata;

    private LocationSource sorgente;
    private boolean posizioneAttiva;
    private boolean sorgenteAttivata;
    Location miaPosizione;
    private final LocationSource.OnLocationChangedListener ascoltoPosizione = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            miaPosizione = location;
            vista.postInvalidate();
        }
    };

    private OnCameraChangeListener suCamera;
    private OnMapClickListener suClick;
    private OnMapLongClickListener suClickLungo;
    private OnMarkerClickListener suMarker;
    private OnInfoWindowClickListener suFinestra;

    GoogleMap(MapView vista) {
        this.vista = vista;
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    /**
     * Returns true when it handled the tap; false lets the map show the marker's info window.
     */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    //region Camera
    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * The zoom is held within 2..21 and the bearing within 0..360.
     */
    public void moveCamera(CameraUpdate update) {
        CameraPosition nuova = update.apply(camera);
        float zoom = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, nuova.zoom));
        float bearing = ((nuova.bearing % 360f) + 360f) % 360f;
        camera = new CameraPosition(nuova.target, zoom, nuova.tilt, bearing);
        vista.invalidate();
        avvisaCamera();
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /**
     * The move is made at once; the callback's onFinish follows the camera listener.
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Projection getProjection() {
        return new Projection(camera, vista.larghezzaMappa(), vista.altezzaMappa());
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        suCamera = listener;
    }

    void avvisaCamera() {
        if (suCamera != null) {
            suCamera.onCameraChange(camera);
        }
    }
    //endregion

    //region Look and layers
    public void setMapType(int type) {
        tipo = type;
        vista.invalidate();
    }

    public UiSettings getUiSettings() {
        return impostazioni;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(this, options);
        marker.add(m);
        vista.invalidate();
        return m;
    }

    /**
     * A copy, so markers can be removed while going through it.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(marker);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(this, options);
        linee.add(p);
        vista.invalidate();
        return p;
    }

    public Circle addCircle(CircleOptions options) {
        Circle c = new Circle(this, options);
        cerchi.add(c);
        vista.invalidate();
        return c;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay t = new TileOverlay(this, options);
        strati.add(t);
        vista.invalidate();
        return t;
    }

    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<TileOverlay>(strati);
    }

    void ridisegna() {
        vista.invalidate();
    }

    void rimuovi(Object elemento) {
        if (elemento == finestraMostrata) {
            finestraMostrata = null;
        }
        marker.remove(elemento);
        linee.remove(elemento);
        cerchi.remove(elemento);
        strati.remove(elemento);
        vista.invalidate();
    }

    void mostraFinestra(Marker m) {
        if (m == null || marker.contains(m)) {
            finestraMostrata = m;
            vista.invalidate();
        }
    }
    //endregion

    //region My location
    public void setLocationSource(LocationSource source) {
        if (source == sorgente) return;
        disattivaSorgente();
        sorgente = source;
        attivaSorgente();
    }

    /**
     * Enabling activates the location source with the map's listener, whose fixes become the
     * my-location dot; disabling deactivates it.
     */
    public void setMyLocationEnabled(boolean enabled) {
        posizioneAttiva = enabled;
        if (enabled) {
            attivaSorgente();
        } else {
            disattivaSorgente();
            miaPosizione = null;
            vista.invalidate();
        }
    }

    void attivaSorgente() {
        if (posizioneAttiva && sorgente != null && !sorgenteAttivata) {
            sorgenteAttivata = true;
            sorgente.activate(ascoltoPosizione);
        }
    }

    void disattivaSorgente() {
        if (sorgenteAttivata) {
            sorgenteAttivata = false;
            sorgente.deactivate();
        }
    }
    //endregion

    //region Gestures from the view
    public void setOnMapClickListener(OnMapClickListener listener) {
        suClick = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        suClickLungo = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        suMarker = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        suFinestra = listener;
    }

    void toccoMarker(Marker m) {
        boolean gestito = (suMarker != null) && suMarker.onMarkerClick(m);
        if (!gestito) {
            m.showInfoWindow();
        }
    }

    void toccoFinestra(Marker m) {
        if (suFinestra != null) {
            suFinestra.onInfoWindowClick(m);
        }
    }

    /**
     * A tap on the bare map closes the shown info window.
     */
    void toccoMappa(LatLng punto) {
        mostraFinestra(null);
        if (suClick != null) {
            suClick.onMapClick(punto);
        }
    }

    void pressioneLunga(LatLng punto) {
        if (suClickLungo != null) {
            suClickLungo.onMapLongClick(punto);
        }
    }
    //endregion
}
