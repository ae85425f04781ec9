/*
 * Shows transit stops and points of interest from the local database as markers inside the visible
 * map area. Each redraw cancels the running background task and starts a new RidisegnaMarker task.
 * That task queries stops and then points of interest within the bounds, builds MarkerOptions off
 * the UI thread and publishes them one by one to be added on the UI thread. Below MaxZoom a marker
 * is kept only if it lies at least Dist pixels from every marker already kept in its list; at or
 * above MaxZoom only exact duplicates are dropped. The kept lists and LastZoom decide whether the
 * next redraw starts from an empty map.
 */
package it.daltavex.helpers;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.FermataBase;
import it.daltavex.ATMApi.Poi;
import it.daltavex.Utility.Utils;
import it.daltavex.atmmilano.R;
import it.daltavex.baseclasses.BoundsZoom;

import java.sql.SQLException;
import java.util.ArrayList;

public class MarkerClustererDiretto {
    /**
     * Minimum on-screen distance in pixels between kept markers below MaxZoom.
     */
    double Dist;
    public GoogleMap mMap;
    /**
     * Markers kept for stops; ClusterPoi holds those for points of interest, and each list is
     * thinned only against itself, so a point of interest can sit next to a stop.
     */
    ArrayList<MarkerOptions> Cluster;
    ArrayList<MarkerOptions> ClusterPoi;
    public AtmDb db;
    public RidisegnaMarker Task;
    /**
     * Zoom level from which distance thinning stops.
     */
    public int MaxZoom;
    public int DpDistanzaMinima;
    /**
     * Static, so every instance shares the label loaded by the most recent constructor.
     */
    public static String Linee = "Linee";
    /**
     * Zoom of the last task that ran; 0 before any, which makes the first redraw a full rebuild
     * when MaxZoom is positive.
     */
    float LastZoom =0f;
    float scale;
    /**
     * Types below 5 select stops and types above 5 select points of interest; a value of exactly 5
     * matches neither.
     */
    public ArrayList<Integer> TipoPoi = new ArrayList<Integer>();

    public MarkerClustererDiretto(AtmDb Db, GoogleMap Map, FragmentActivity Act){
        this(Db, Map, Act,16);
        // Replaces the 16 passed above with the stored preference, which itself defaults to 16.
        MaxZoom = PreferenceManager.getDefaultSharedPreferences(Act).getInt("FermateZoomTh",16);
    }
    public MarkerClustererDiretto(AtmDb Db, GoogleMap Map, FragmentActivity Act, int MaxZoomCluster){
        // Starts with type 1, which doInBackground treats as a stop type.
        TipoPoi.add(1);
        scale = Act.getResources().getDisplayMetrics().density;
        Linee = Act.getResources().getString(R.string.MappaFermate_LineeTransito);
        DpDistanzaMinima = 28;
        MaxZoom = MaxZoomCluster;
        // Dist is computed once here, so a later change to DpDistanzaMinima does not alter it.
        Dist = SpazioMin();
        mMap = Map;
        db = Db;
    }

    double SpazioMin(){
        // Converts dp to pixels: at density 2.0, 28 * 2.0 + 0.5 gives 56.5.
        return DpDistanzaMinima*scale+0.5f;
    }

    public void RidisegnaMarker(BoundsZoom bounds){
        RidisegnaMarker(bounds,false);
    }

    /**
     * Since && binds tighter than ||, a full rebuild happens when the zoom changed and either the
     * old or new zoom is below MaxZoom, or when more than 150 stops are kept. Otherwise, for
     * example when panning at a fixed zoom, markers and cluster lists stay and the new task adds
     * to them, so kept markers still block close neighbours, and at or above MaxZoom a row already
     * on the map is not added again.
     */
    public void RidisegnaMarker(BoundsZoom bounds,boolean forzato){
        //Se è a livello di dettaglio allora eseguilo con il cluster
        if(!forzato && ((bounds.Zoom < MaxZoom || LastZoom < MaxZoom)&& LastZoom !=bounds.Zoom || Cluster.size() > 150)){
            // Cancel before swapping the lists: the old task reads Cluster and ClusterPoi through
            // the outer fields and stops only at its next isCancelled check.
            CancellaTask();
            Task = new RidisegnaMarker();
            Cluster = new ArrayList<MarkerOptions>();
            ClusterPoi = new ArrayList<MarkerOptions>();
            CancellaMarker(mMap);
            Task.execute(bounds);
        }else if (forzato){
            CancellaTask();
            Task = new RidisegnaMarker();
            Cluster = new ArrayList<MarkerOptions>();
            ClusterPoi = new ArrayList<MarkerOptions>();
            CancellaMarker(mMap);
            Task.execute(bounds);
        }else{
            CancellaTask();
            Task = new RidisegnaMarker();
            Task.execute(bounds);
        }
    }

    private void CancellaMarker(GoogleMap mMap) {
        // Removes every marker the map holds, not only those this class added.
        for (Marker m : mMap.getMarkers())
            m.remove();
    }

    public void CancellaTask(){
        if(Task != null)
            Task.cancel(true);
    }

    public class RidisegnaMarker extends AsyncTask<BoundsZoom , MarkerOptions, Void> {
        public BoundsZoom bounds;
        /**
         * Half the width, in pixels, of a Mercator world map at zoom 21 with 256-pixel tiles (256
         * * 2^21 = 2^29); radius converts radians to those pixels.
         */
        double offset = Math.pow(2, 28);
        double radius = offset / Math.PI;

        @Override
        protected Void doInBackground(BoundsZoom... params) {
            // With no types, no database or no map, the task does nothing and LastZoom keeps its
            // value.
            if(TipoPoi.size() != 0 && db != null && mMap != null) {
                bounds = params[0];
                // Recorded on the background thread when the task runs; the next redraw compares
                // against it.
                LastZoom = bounds.Zoom;
                LatLngBounds Bounds = bounds.Bounds;
            if (Cluster == null)
                Cluster = new ArrayList<MarkerOptions>();

            ArrayList<Integer> TipoFer = new ArrayList<Integer>();
            for (Integer tipo : TipoPoi) {
                if (tipo < 5)
                    TipoFer.add(tipo);
            }
            if (TipoFer.size() > 0)
                CaricaFermate(Bounds, TipoFer);
            //Carica i poi
            if (ClusterPoi == null)
                ClusterPoi = new ArrayList<MarkerOptions>();

            ArrayList<Integer> TipoPoiVis = new ArrayList<Integer>();
            for (Integer tipo : TipoPoi) {
                if (tipo > 5)
                    TipoPoiVis.add(tipo);
            }
            if (TipoPoiVis.size() > 0)
                CaricaPoi(Bounds, TipoPoiVis);
        }
            return null;
        }

        public void CaricaPoi(LatLngBounds Bounds,ArrayList<Integer> TipiPoi){
            CloseableIterator<Poi> it= null;
            // Raised for the duration of the query and lowered in finally; onPostExecute lowers it
            // again.
            AtmDb.Working = true;
            try {
                QueryBuilder<Poi,Integer> qb = db.getPoiDao().queryBuilder();
                Where<Poi,Integer> wh = qb.where();

                wh.le("Lat", Bounds.northeast.latitude);
                wh.le("Lng", Bounds.northeast.longitude);
                wh.ge("Lat",Bounds.southwest.latitude);
                wh.ge("Lng",Bounds.southwest.longitude);
                // and(4) joins the four bounding-box clauses, or(n) joins one equality per type,
                // and and(2) joins both groups: inside the box AND (type = t1 OR ...).
                wh.and(4);
                for (Integer tipoPoi : TipiPoi) {
                    wh.eq("TipoPoi",tipoPoi);
                }
                wh.or(TipiPoi.size());
                wh.and(2);
                it = qb.iterator();
            } catch (SQLException e) {e.printStackTrace();}
            try {
                // Checking isCancelled on each row lets a cancelled task stop midway; markers
                // already published stay on the map.
                while(it.hasNext() && !isCancelled()){
                    Poi curr = it.next();
                    LatLng pt = new LatLng(curr.Lat, curr.Lng);
                    MarkerOptions m = new MarkerOptions().position(pt).snippet(curr.Sottotitolo).anchor(0.5f,0.5f);
                    m.title(curr.Titolo);
                    m.icon(GetIconaPoi(curr.TipoPoi));
                    // Marker data has the form poi.ID.TipoPoi.IdAtm; stops use frm.CodFermata.
                    m.data("poi."+curr.ID+"."+curr.TipoPoi+"."+curr.IdAtm);
                    // Below MaxZoom only markers that pass the distance test are published and
                    // remembered. At or above it every row not yet kept is published and
                    // remembered.
                    if(bounds.Zoom < MaxZoom) {
                        if (AggiungiACluster(bounds.Zoom, ClusterPoi, pt)) {
                            ClusterPoi.add(m);
                            publishProgress(m);
                        }
                    }else if (NonInCluster(ClusterPoi, pt)){
                        ClusterPoi.add(m);
                        publishProgress(m);
                    }
                }
            }catch (Exception ex){
                ex.printStackTrace();
            } finally {
                it.closeQuietly();
                AtmDb.Working = false;
            }
            AtmDb.Working = false;
        }
        /**
         * Known types get a drawable or a coloured default pin; any other type gets the azure
         * default pin.
         */
        public BitmapDescriptor GetIconaPoi(int TipoPoi){
            BitmapDescriptor ret = null;
            switch (TipoPoi){
                case 7:
                    ret =  BitmapDescriptorFactory.fromResource(R.drawable.ic_atmpoint);
                    break;
                case 9:
                    ret =  BitmapDescriptorFactory.fromResource(R.drawable.ic_parcheggi);
                    break;
                case 11:
                    ret =  BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
                    break;
                case 13:
                    ret =  BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW);
                    break;
                case 14:
                    ret =  BitmapDescriptorFactory.fromResource(R.drawable.ic_guidami);
                    break;
                case 24:
                    ret =  BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE);
                    break;
                case 30:
                    ret =  BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
                    break;
                case 32:
                    ret =  BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE);
                    break;
                case 155:
                    ret =  BitmapDescriptorFactory.fromResource(R.drawable.ic_rivendite);
                    break;
                case 166:
                    ret =  BitmapDescriptorFactory.fromResource(R.drawable.ic_bikemi);
                    break;
                default:
                    ret =  BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE);
                    break;
            }
            return ret;
        }
        public void CaricaFermate(LatLngBounds Bounds,ArrayList<Integer> TipoFermate){
            CloseableIterator<FermataBase> it= null;
            AtmDb.Working = true;
            try {
                QueryBuilder<FermataBase,Integer> qb = db.getFermataDao().queryBuilder();
                Where<FermataBase,Integer> wh = qb.where();

                wh.le("Lat", Bounds.northeast.latitude);
                wh.le("Long", Bounds.northeast.longitude);
                wh.ge("Lat",Bounds.southwest.latitude);
                wh.ge("Long",Bounds.southwest.longitude);
                wh.and(4);
                for (Integer tipoFermata : TipoFermate) {
                    wh.eq("TipoFermata",tipoFermata);
                }
                wh.or(TipoFermate.size());
                wh.and(2);
                it = qb.iterator();
            } catch (SQLException e) {e.printStackTrace();}
            try {
                while(it.hasNext() && !isCancelled()){
                    FermataBase curr = it.next();
                    // Stop coordinates are stored as text and parsed here; a malformed value
                    // throws, which ends the loop and is caught below.
                    LatLng pt = new LatLng(Double.parseDouble(curr.Lat), Double.parseDouble(curr.Long));
                    // The snippet reads as the stop code, " - ", the lines label, then the stop's
                    // lines.
                    MarkerOptions m = new MarkerOptions().position(pt).snippet(curr.CodFermata + " - " + Linee +  curr.Linee).anchor(0.5f,0.5f);
                    m.title(curr.Titolo);
                    m.icon(BitmapDescriptorFactory.fromResource(Utils.GetIcona(curr.TipoFermata,curr.Linee)));
                    m.data("frm."+curr.CodFermata);
                    if(bounds.Zoom < MaxZoom) {
                        if (AggiungiACluster(bounds.Zoom, Cluster, pt)) {
                            Cluster.add(m);
                            publishProgress(m);
                        }
                    }else if (NonInCluster(Cluster, pt)){
                        Cluster.add(m);
                        publishProgress(m);
                    }
                }
            }catch (Exception ex){
                ex.printStackTrace();
            } finally {
                it.closeQuietly();
                AtmDb.Working = false;
            }
            AtmDb.Working = false;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            AtmDb.Working = false;
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onProgressUpdate(MarkerOptions... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread; each publishProgress call passes exactly one marker, so only
            // the first value is read.
            if(mMap != null)
                mMap.addMarker(values[0]);
        }


        /**
         * Linear scan over every kept marker, and an empty list always accepts. Example at zoom
         * 15: two points 0.001 degrees of longitude apart on the equator are about 1491 pixels
         * apart at zoom 21; dividing by 2^6 gives about 23 pixels, under 56.5, so the second is
         * rejected.
         */
        public Boolean AggiungiACluster(float CamZoom,ArrayList<MarkerOptions> Cluster,LatLng NewMarker) {
            Boolean aggiungi = true;
            for (MarkerOptions Clus : Cluster) {
                double pixd = pixelDistance(NewMarker, Clus.getPosition(), CamZoom);
                if(pixd < Dist) {
                    aggiungi=false;
                    break;
                }
            }
            return aggiungi;
        }

        /**
         * True when no kept marker stands at that very point.
         */
        public boolean NonInCluster(ArrayList<MarkerOptions> Cluster, LatLng NewMarker) {
            for (MarkerOptions Clus : Cluster) {
                if (Clus.getPosition().equals(NewMarker))
                    return false;
            }
            return true;
        }

        double lonToX(double lon) {
            // Maps longitude -180..180 linearly onto 0..2^29 pixels at zoom 21, rounded to whole
            // pixels.
            return Math.round(offset + radius * lon * Math.PI / 180);
        }

        double latToY(double lat) {
            // Mercator projection: latitude 0 maps to offset, and y decreases toward the north.
            return Math.round(offset - radius *
                    Math.log((1 + Math.sin(lat * Math.PI / 180)) /
                            (1 - Math.sin(lat * Math.PI / 180))) / 2);
        }

        double pixelDistance(LatLng p1,LatLng p2,double zoom){
            double x1 = lonToX(p1.longitude);
            double y1 = latToY(p1.latitude);

            double x2 = lonToX(p2.longitude);
            double y2 = latToY(p2.latitude);

            // Each zoom step halves distances, so dividing by 2^(21 - zoom) turns zoom-21 pixels
            // into pixels at the camera zoom, which may be fractional.
            return Math.sqrt(Math.pow((x1-x2),2) + Math.pow((y1-y2),2)) / Math.pow(2, (21 - zoom));
        }
    }
}
