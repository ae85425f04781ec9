// Stand-in for android-maps-extensions' MapView: a plain View holding a stand-in GoogleMap. It
// draws the map (a plain background, the tile overlays' tiles, polylines, circles, markers as
// dots, the my-location dot and the shown info window) and turns a tap on a marker, a tap on the
// shown info window, a tap elsewhere and a long press into the map's listener calls. Until the
// view is laid out the map takes a 1080 x 1920 pixel size.
package com.androidmapsextensions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapView extends View {
    private static final int LARGHEZZA_PREDEFINITA = 1080;
    private static final int ALTEZZA_PREDEFINITA = 1920;
    private static final int SFONDO = 0xFFF2EFE9;
    private static final double RAGGIO_TERRA = 6378137.0;

    private final GoogleMap mappa;
    private final GestureDetector rilevatore;
    private final float dens;
    private final Paint pennello = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dens = context.getResources().getDisplayMetrics().density;
        pennello.setTextSize(14 * dens);
        mappa = new GoogleMap(this);
        rilevatore = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tocco(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Point p = new Point(Math.round(e.getX()), Math.round(e.getY()));
                mappa.pressioneLunga(mappa.getProjection().fromScreenLocation(p));
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    public GoogleMap getExtendedMap() {
        return mappa;
    }

    //region Lifecycle, forwarded by the fragment
    /**
     * Puts back the camera kept by onSaveInstanceState.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("MapView.target")) {
            LatLng target = savedInstanceState.getParcelable("MapView.target");
            mappa.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(target,
                    savedInstanceState.getFloat("MapView.zoom"), savedInstanceState.getFloat("MapView.tilt"),
                    savedInstanceState.getFloat("MapView.bearing"))));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition cam = mappa.getCameraPosition();
        outState.putParcelable("MapView.target", cam.target);
        outState.putFloat("MapView.zoom", cam.zoom);
        outState.putFloat("MapView.tilt", cam.tilt);
        outState.putFloat("MapView.bearing", cam.bearing);
    }

    /**
     * The my-location layer runs while the view is resumed.
     */
    public void onResume() {
        mappa.attivaSorgente();
    }

    public void onPause() {
        mappa.disattivaSorgente();
    }

    /** Whether onDestroy came (tests read it): a real view then frees its map. */
    private boolean distrutta;

    public void onDestroy() {
        mappa.disattivaSorgente();
        distrutta = true;
    }

    /**
     * Tiles are asked for at each draw and none are kept, so there is nothing to free.
     */
    public void onLowMemory() {
    }
    //endregion

    int larghezzaMappa() {
        return getWidth() > 0 ? getWidth() : LARGHEZZA_PREDEFINITA;
    }

    int altezzaMappa() {
        return getHeight() > 0 ? getHeight() : ALTEZZA_PREDEFINITA;
    }

    /**
     * A new size shows another part of the world, so the camera listener hears of it.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mappa.avvisaCamera();
    }

    //region Touch
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        rilevatore.onTouchEvent(event);
        return true;
    }

    /**
     * The shown info window is hit first, then the markers from the last added, then the map.
     */
    void tocco(float x, float y) {
        Projection proj = mappa.getProjection();
        Marker finestra = mappa.finestraMostrata;
        if (finestra != null && rettangoloFinestra(finestra, proj).contains(x, y)) {
            mappa.toccoFinestra(finestra);
            return;
        }
        float raggio = 16 * dens;
        for (int i = mappa.marker.size() - 1; i >= 0; i--) {
            Marker m = mappa.marker.get(i);
            Point p = proj.toScreenLocation(m.posizione);
            if (Math.hypot(p.x - x, p.y - y) <= raggio) {
                mappa.toccoMarker(m);
                return;
            }
        }
        mappa.toccoMappa(proj.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
    }

    /**
     * The info window: 48 dp high, centred over the marker, its bottom 12 dp above the marker's
     * point, as wide as its longer text plus 16 dp and at least 96 dp.
     */
    RectF rettangoloFinestra(Marker m, Projection proj) {
        Point p = proj.toScreenLocation(m.posizione);
        float testo = Math.max(misura(m.titolo), misura(m.sottotitolo));
        float larg = Math.max(96 * dens, testo + 16 * dens);
        float basso = p.y - 12 * dens;
        return new RectF(p.x - larg / 2, basso - 48 * dens, p.x + larg / 2, basso);
    }

    private float misura(String testo) {
        return (testo == null) ? 0 : pennello.measureText(testo);
    }
    //endregion

    //region Drawing
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection proj = mappa.getProjection();
        if (mappa.tipo == GoogleMap.MAP_TYPE_NORMAL) {
            canvas.drawColor(SFONDO);
        }
        List<TileOverlay> strati = new ArrayList<TileOverlay>(mappa.strati);
        ordinaStrati(strati);
        for (TileOverlay t : strati) {
            disegnaTessere(canvas, proj, t.fornitore);
        }
        // Lines and circles in order of z-index.
        List<Object> forme = new ArrayList<Object>(mappa.linee);
        forme.addAll(mappa.cerchi);
        ordinaForme(forme);
        for (Object f : forme) {
            if (f instanceof Polyline) disegnaLinea(canvas, proj, (Polyline) f);
            else disegnaCerchio(canvas, proj, (Circle) f);
        }
        for (Marker m : mappa.marker) {
            int colore = (m.icona != null) ? m.icona.getColor() : 0xFFFF0000;
            disegnaPunto(canvas, proj.toScreenLocation(m.posizione), 6 * dens, colore);
        }
        if (mappa.miaPosizione != null) {
            LatLng qui = new LatLng(mappa.miaPosizione.getLatitude(), mappa.miaPosizione.getLongitude());
            disegnaPunto(canvas, proj.toScreenLocation(qui), 7 * dens, 0xFF2080FF);
        }
        if (mappa.finestraMostrata != null) {
            disegnaFinestra(canvas, proj, mappa.finestraMostrata);
        }
    }

    private static void ordinaStrati(List<TileOverlay> strati) {
        Collections.sort(strati, new Comparator<TileOverlay>() {
            @Override
            public int compare(TileOverlay a, TileOverlay b) {
                return Float.compare(a.zIndex, b.zIndex);
            }
        });
    }

    /**
     * A stable sort, so a tie keeps lines before circles.
     */
    private static void ordinaForme(List<Object> forme) {
        Collections.sort(forme, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return Float.compare(zIndex(a), zIndex(b));
            }
        });
    }

    private static float zIndex(Object forma) {
        return (forma instanceof Polyline) ? ((Polyline) forma).zIndex : ((Circle) forma).zIndex;
    }

    /**
     * Asks the provider for every tile of the rounded zoom level that touches the visible region
     * and draws each one it has, scaled to the camera zoom and turned with the bearing.
     */
    private void disegnaTessere(Canvas canvas, Projection proj, TileProvider fornitore) {
        CameraPosition cam = mappa.getCameraPosition();
        int z = Math.round(cam.zoom);
        int n = 1 << z;
        float lato = (float) (256 * Math.pow(2, cam.zoom - z));
        LatLngBounds box = proj.getVisibleRegion().latLngBounds;
        int x0 = limita((int) Math.floor(tesseraX(box.southwest.longitude, n)), n);
        int x1 = limita((int) Math.floor(tesseraX(box.northeast.longitude, n)), n);
        int y0 = limita((int) Math.floor(tesseraY(box.northeast.latitude, n)), n);
        int y1 = limita((int) Math.floor(tesseraY(box.southwest.latitude, n)), n);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                Tile tessera = fornitore.getTile(x, y, z);
                if (tessera == null || tessera == TileProvider.NO_TILE || tessera.data == null) continue;
                Bitmap bmp = BitmapFactory.decodeByteArray(tessera.data, 0, tessera.data.length);
                if (bmp == null) continue;
                LatLng angolo = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / n)))),
                        x * 360.0 / n - 180.0);
                Point p = proj.toScreenLocation(angolo);
                canvas.save();
                canvas.rotate(-cam.bearing, p.x, p.y);
                canvas.drawBitmap(bmp, null, new RectF(p.x, p.y, p.x + lato, p.y + lato), null);
                canvas.restore();
                bmp.recycle();
            }
        }
    }

    private static double tesseraX(double lng, int n) {
        return (lng + 180.0) / 360.0 * n;
    }

    private static double tesseraY(double lat, int n) {
        double s = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * n;
    }

    private static int limita(int indice, int n) {
        return Math.max(0, Math.min(n - 1, indice));
    }

    private void disegnaLinea(Canvas canvas, Projection proj, Polyline linea) {
        if (linea.punti.isEmpty()) return;
        Path percorso = new Path();
        for (int i = 0; i < linea.punti.size(); i++) {
            Point p = proj.toScreenLocation(linea.punti.get(i));
            if (i == 0) percorso.moveTo(p.x, p.y);
            else percorso.lineTo(p.x, p.y);
        }
        pennello.setStyle(Paint.Style.STROKE);
        pennello.setStrokeWidth(linea.larghezza);
        pennello.setColor(linea.colore);
        canvas.drawPath(percorso, pennello);
    }

    /**
     * The radius in pixels is the on-screen distance to the point that many metres east.
     */
    private void disegnaCerchio(Canvas canvas, Projection proj, Circle cerchio) {
        CircleOptions o = cerchio.opzioni;
        Point c = proj.toScreenLocation(o.centro);
        double dLng = Math.toDegrees(o.raggio / (RAGGIO_TERRA * Math.cos(Math.toRadians(o.centro.latitude))));
        Point bordo = proj.toScreenLocation(new LatLng(o.centro.latitude, o.centro.longitude + dLng));
        float r = (float) Math.hypot(bordo.x - c.x, bordo.y - c.y);
        pennello.setStyle(Paint.Style.FILL);
        pennello.setColor(o.riempimento);
        canvas.drawCircle(c.x, c.y, r, pennello);
        pennello.setStyle(Paint.Style.STROKE);
        pennello.setStrokeWidth(o.bordo);
        pennello.setColor(o.colBordo);
        canvas.drawCircle(c.x, c.y, r, pennello);
    }

    private void disegnaPunto(Canvas canvas, Point p, float raggio, int colore) {
        pennello.setStyle(Paint.Style.FILL);
        pennello.setColor(colore);
        canvas.drawCircle(p.x, p.y, raggio, pennello);
        pennello.setStyle(Paint.Style.STROKE);
        pennello.setStrokeWidth(1.5f * dens);
        pennello.setColor(0xFFFFFFFF);
        canvas.drawCircle(p.x, p.y, raggio, pennello);
    }

    private void disegnaFinestra(Canvas canvas, Projection proj, Marker m) {
        RectF r = rettangoloFinestra(m, proj);
        pennello.setStyle(Paint.Style.FILL);
        pennello.setColor(0xFFFFFFFF);
        canvas.drawRect(r, pennello);
        pennello.setStyle(Paint.Style.STROKE);
        pennello.setStrokeWidth(dens);
        pennello.setColor(0xFF808080);
        canvas.drawRect(r, pennello);
        pennello.setStyle(Paint.Style.FILL);
        pennello.setColor(0xFF000000);
        if (m.titolo != null) {
            canvas.drawText(m.titolo, r.left + 8 * dens, r.top + 20 * dens, pennello);
        }
        if (m.sottotitolo != null) {
            pennello.setColor(0xFF606060);
            canvas.drawText(m.sottotitolo, r.left + 8 * dens, r.top + 40 * dens, pennello);
        }
    }
    //endregion
}
