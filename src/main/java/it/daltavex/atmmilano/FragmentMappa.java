/*
 * Shows a Google map in one of two modes: a general map whose markers come from the database
 * through a clusterer, filtered by checkbox-selected types, or a fixed map of the stops, line
 * segments and markers passed in the arguments. The second mode is used when the arguments carry a
 * stop list or a route. onResume fetches the map, wires the location, camera and click listeners,
 * then loads markers. onPause saves the camera and the filter checkboxes, stops the location
 * helper, detaches the clusterer and sets mMap to null so later callbacks do nothing.
 * Long-pressing the map or tapping a placeholder marker opens a contextual action mode that starts
 * route or nearby searches from that point. The menu cycles between a flat view, following the
 * user's position, and following with tilt and compass bearing; LocationHelper callbacks move the
 * camera while the follow flags are set.
 */
package it.daltavex.atmmilano;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.androidmapsextensions.Circle;
import com.androidmapsextensions.CircleOptions;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapView;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.Polyline;
import com.androidmapsextensions.PolylineOptions;
import com.androidmapsextensions.TileOverlay;
import com.androidmapsextensions.TileOverlayOptions;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.collect.HashBiMap;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import it.daltavex.ATMApi.DbActivity;
import it.daltavex.ATMApi.FermataBase;
import it.daltavex.ATMApi.Location;
import it.daltavex.ATMApi.SegmentColor;
import it.daltavex.Utility.Utils;
import it.daltavex.Utility.VersionDependentUtils;
import it.daltavex.baseclasses.BoundsZoom;
import it.daltavex.gcm.GcmUtils;
import it.daltavex.helpers.CustomMapTileProvider;
import it.daltavex.helpers.LocationHelper;
import it.daltavex.helpers.MarkerClustererDiretto;

import java.sql.SQLException;
import java.util.ArrayList;

public class FragmentMappa extends Fragment implements LocationHelper.LocationChangedListener, CompoundButton.OnCheckedChangeListener {
    //Gestione Mappa
    private GoogleMap mMap;
    private MapView mapView;
    /**
     * Camera saved on pause and restored on the next resume or argument load, so a retained
     * fragment reopens where the user left it.
     */
    CameraPosition ExCam;
    /**
     * Marker the action mode acts on; its position is the start, end or centre sent to the
     * launched activities.
     */
    private Marker MarkerSegnaposto;
    LocationHelper LocHlp;
    private Menu MenuApp;
    /**
     * Fixed markers (placeholder, search result, nearby-lines centre) that must survive the
     * clusterer's full redraws; RidisegnaMarkerDb re-adds any whose position is no longer on the
     * map.
     */
    ArrayList<MarkerOptions> MarkerFissi = new ArrayList<>();
    /**
     * Argument-loaded stop markers keyed by stop code; null means the arguments have not yet been
     * loaded into the current map.
     */
    HashBiMap<Integer, Marker> ListaMarkerFermate;
    /**
     * Circle drawn around the placeholder while the action mode is open; removed when the mode is
     * destroyed.
     */
    Circle walkCircle;

    //Gestione slideMenu
    private SlidingMenu slideMenu;
    /**
     * Filter checkbox per type id; the bimap also gives the id back from the checkbox in
     * onCheckedChanged.
     */
    HashBiMap<Integer, CheckBox> CheckTipoFermate = HashBiMap.create();
    /**
     * Type ids currently checked; the same list object is handed to the clusterer as its TipoPoi
     * filter.
     */
    ArrayList<Integer> TipoFermate = new ArrayList<>();
    /**
     * Camera-change counter used only while the bearing is followed; starting at 30 lets the first
     * change redraw at once.
     */
    int Updates = 30;

    //Gestione Azioni
    private com.github.amlcurran.showcaseview.ShowcaseView sv;
    private ActionMode actionMode;
    private ActionMode.Callback actionModeCallback;

    /**
     * Address chosen in the search activity; set in onActivityResult, which runs before onResume,
     * then consumed and cleared there.
     */
    Location loc;

    private MarkerClustererDiretto MrkCl = null;
    /**
     * True while the camera should follow location updates; set only when a follow animation
     * finishes.
     */
    private Boolean AggiornaPosAuto = false;
    /**
     * True while the camera should also follow the compass bearing; also throttles redraws on
     * camera change.
     */
    private Boolean AggiornaBearingAuto = false;

    @Override
    public void onPause() {
        if (mMap != null) {
            // Read before mMap is cleared so the view can be restored later.
            ExCam = mMap.getCameraPosition();
        }
        LocHlp.StopListeners();
        StopMrkCl();
        mapView.onPause();
        mMap = null;
        // Only the general map has filter checkboxes to save.
        if (IsMappaFermate()) {
            // The same "Pref" file onCreateView reads the "<type>Vis" flags from.
            SharedPreferences sharedPref = getActivity().getSharedPreferences("Pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            for (Integer i: CheckTipoFermate.keySet()) {
                CheckBox c=CheckTipoFermate.get(i);
                // Key is the type id plus "Vis", for example "2Vis" for the checkbox registered
                // under 2.
                editor.putBoolean(String.valueOf(i) + "Vis", c.isChecked());
                if (i == -1) i++;
            }
            // commit writes synchronously, so the flags are stored before the fragment goes
            // further down its lifecycle.
            editor.commit();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
    }
    /**
     * Cancels the clusterer's task and drops its db and map references without discarding the
     * clusterer; RidisegnaMarkerDb sees the null references and reattaches both with a full
     * redraw.
     */
    public void StopMrkCl() {
        if (MrkCl != null) {
            MrkCl.CancellaTask();
            MrkCl.db = null;
            MrkCl.mMap = null;
        }
    }
    @Override public void onCreate(Bundle savedInstanceState) {
        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Static text shared by every clusterer, set before any clusterer can be built.
        MarkerClustererDiretto.Linee = getActivity().getResources().getString(R.string.MappaFermate_LineeTransito);
        setHasOptionsMenu(true);
        // The fragment receives the location and bearing callbacks itself, and the helper also
        // serves as the map's location source.
        LocHlp = new LocationHelper(getActivity(),this);
        super.onCreate(savedInstanceState);
        // Keeps the fields (camera, filters, clusterer, callback) across configuration changes;
        // only the view and map are rebuilt.
        setRetainInstance(true);
        // Built once per instance; a retained fragment keeps the same callback.
        if (actionModeCallback == null) {
            actionModeCallback = new ActionMode.Callback() {
                @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.fragment_mappa_actionmode, menu);
                    //ShowCase
                    Handler handler = new Handler();
                    // Delays the tutorial by two seconds, presumably so the contextual bar's items
                    // are laid out before the target is looked up; the check skips it if the
                    // fragment is no longer resumed.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if(isResumed() && (getActivity() != null)) {
                                ShowcaseAvvio();
                            }
                        }
                    }, 2*1000);
                    return true;
                }
                @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }
                @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    boolean r;
                    Intent In;
                    switch (item.getItemId()) {
                        case R.id.SegnapostoCalcolaPercorsoDa:
                            In = new Intent(getActivity(), ActivityCalcolaPercorso.class);
                            In.putExtra("Start", MarkerSegnaposto.getPosition());
                            In.putExtra("StartDesc", getActivity().getString(R.string.Percorso_PuntoMappa));
                            startActivity(In);
                            mode.finish();
                            r = true;
                            break;
                        case R.id.SegnapostoCalcolaPercorsoA:
                            In = new Intent(getActivity(), ActivityCalcolaPercorso.class);
                            In.putExtra("End", MarkerSegnaposto.getPosition());
                            In.putExtra("EndDesc", getActivity().getString(R.string.Percorso_PuntoMappa));
                            startActivity(In);
                            mode.finish();
                            r = true;
                            break;
                        case R.id.SegnapostoLineeVicine:
                            In = new Intent(getActivity(), MpLs.class);
                            In.putExtra("Posizione", MarkerSegnaposto.getPosition());
                            In.putExtra("ToDo", 4);
                            startActivity(In);
                            mode.finish();
                            r = true;
                            break;
                        case R.id.SegnapostoFermateVicine:
                            In = new Intent(getActivity(), MpLs.class);
                            In.putExtra("Posizione", MarkerSegnaposto.getPosition());
                            In.putExtra("ToDo", 5);
                            startActivity(In);
                            mode.finish();
                            r = true;
                            break;
                        default:
                            r = false;
                            break;
                    }
                    return r;
                }
                @Override public void onDestroyActionMode(ActionMode mode) {
                    // Runs both when the user closes the bar and through FinishActionMode, so the
                    // circle always leaves with the mode.
                    walkCircle.remove();
                    actionMode = null;
                }
            };
        }
    }
    /**
     * Shows at most one tutorial overlay per call: id 10 first, then id 11 once 10 is marked
     * shown. Hiding an overlay calls this method again, so the chain moves to the next unseen one
     * and stops when both are marked.
     */
    private void ShowcaseAvvio() {
        // Any overlay still on screen is hidden before a new one is chosen.
        if ((sv != null) && sv.isShown()) sv.hide();
        sv = null;
        if (isResumed() && !isRemoving() && isAdded()) {
            if (!Utils.ShowcaseShown(getActivity(),10)) {
                ActionBarContextView tool = ((ActionBarContextView) getActivity().findViewById(R.id.action_context_bar));
                // The menu items are looked up under the contextual bar's second child; if it is
                // not there yet, nothing is shown and the id stays unmarked for a later try.
                if ((tool != null) && (tool.getChildAt(1) != null)) {
                    Target t = new ViewTarget(tool.getChildAt(1).findViewById(R.id.SegnapostoFermateVicine));
                    sv = new com.github.amlcurran.showcaseview.ShowcaseView.Builder(getActivity()).useDecorViewAsParent().setTarget(t).setContentTitle((R.string.Showcase_fermate_vicine_title)).setContentText((R.string.Showcase_fermate_vicine)).build();
                    // Marked as soon as it is built, so it is not shown again even if the user
                    // leaves mid-tutorial.
                    Utils.SetShowcaseShown(getActivity(),10);
                }
            } else if (sv == null) {
                if (!Utils.ShowcaseShown(getActivity(),11)) {
                    ActionBarContextView tool = ((ActionBarContextView) getActivity().findViewById(R.id.action_context_bar));
                    if ((tool != null) && (tool.getChildAt(1) != null)) {
                        Target t = new ViewTarget(tool.getChildAt(1).findViewById(R.id.SegnapostoLineeVicine));
                        sv = new com.github.amlcurran.showcaseview.ShowcaseView.Builder(getActivity()).useDecorViewAsParent().setTarget(t).setContentTitle((R.string.Showcase_linee_vicine_title)).setContentText((R.string.Showcase_linee_vicine)).build();
                        Utils.SetShowcaseShown(getActivity(),11);
                    }
                }
            }
            if (sv != null) {
                sv.setOnShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override public void onShowcaseViewHide(ShowcaseView showcaseView) {
                    }
                    @Override public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                        // Re-enters to show the next unseen tutorial, if any.
                        ShowcaseAvvio();
                    }
                    @Override public void onShowcaseViewShow(ShowcaseView showcaseView) {
                    }
                });
                sv.show();
            }
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_mappa_fermate, container, false);
        mapView = (MapView) v.findViewById(R.id.mapview);
        mapView.onCreate(savedInstanceState);
        // A new view holds a new, empty map, into which the arguments are loaded again.
        ListaMarkerFermate = null;
        slideMenu = (SlidingMenu) v.findViewById(R.id.slideMenu);
        slideMenu.setMode(SlidingMenu.RIGHT);
        // Argument maps have no type filter, so the sliding panel is locked.
        if (!IsMappaFermate()) {
            slideMenu.setSlidingEnabled(false);
        } else {
            CheckTipoFermate.put(2, (CheckBox) v.findViewById(R.id.fermate_bus));
            CheckTipoFermate.put(4, (CheckBox) v.findViewById(R.id.fermate_treno));
            CheckTipoFermate.put(1, (CheckBox) v.findViewById(R.id.fermate_metro));
            CheckTipoFermate.put(7, (CheckBox) v.findViewById(R.id.fermate_AtmPoint));
            CheckTipoFermate.put(166, (CheckBox) v.findViewById(R.id.fermate_BikeMI));
            CheckTipoFermate.put(14, (CheckBox) v.findViewById(R.id.fermate_guidami));
            CheckTipoFermate.put(9, (CheckBox) v.findViewById(R.id.fermate_parcheggi));
            CheckTipoFermate.put(155, (CheckBox) v.findViewById(R.id.fermate_rivendite));
            CheckTipoFermate.put(11, (CheckBox) v.findViewById(R.id.fermate_farmacie));
            CheckTipoFermate.put(13, (CheckBox) v.findViewById(R.id.fermate_poste));
            CheckTipoFermate.put(24, (CheckBox) v.findViewById(R.id.fermate_TotemRicarica));
            CheckTipoFermate.put(32, (CheckBox) v.findViewById(R.id.fermate_Parcometri));
            CheckTipoFermate.put(30, (CheckBox) v.findViewById(R.id.fermate_Ospedali));
            SharedPreferences sharedPref = getActivity().getSharedPreferences("Pref", Context.MODE_PRIVATE);
            // For each type: ids above 10 are hidden when the POI table has no rows of that type;
            // the others get their saved state. With no saved value, only ids from 1 to 4 start
            // checked, so 1, 2 and 4 are on and 7, 9 and the rest are off.
            for (Integer i: CheckTipoFermate.keySet()) {
                CheckBox c = CheckTipoFermate.get(i);
                if (i > 10) {
                    long Poi = 0;
                    try {
						Poi = ((DbActivity) getActivity()).getDb().getPoiDao().queryBuilder().where().eq("TipoPoi", i).countOf();
                    } catch (SQLException e) {
                        e.printStackTrace();
                        // A failed count leaves Poi at 0, so that type's checkbox is hidden.
                        new GcmUtils(getActivity()).SendError(e);
                    }
                    if (Poi == 0) {
                        c.setVisibility(View.GONE);
                        continue;
                    }
                }
                boolean Vis = sharedPref.getBoolean(String.valueOf(i) + "Vis", (i > 0 && i <= 4));
                c.setChecked(Vis);
                if (Vis && !TipoFermate.contains(i)) TipoFermate.add(i);
                // The listener is attached only after setChecked, so restoring the state does not
                // trigger a redraw.
                c.setOnCheckedChangeListener(this);
            }
        }
        return v;
    }

    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A box not in the map gives null and is ignored.
        Integer Tipo = CheckTipoFermate.inverse().get(buttonView);
        if (Tipo != null) {
            if (isChecked) {
                if (!TipoFermate.contains(Tipo)) {
                    TipoFermate.add(Tipo);
                }
            } else {
                if (TipoFermate.contains(Tipo)) TipoFermate.remove(Tipo);
            }
            // Reassigns the same list the clusterer already holds, then forces a full redraw so
            // removed types disappear at once.
            MrkCl.TipoPoi = TipoFermate;
            RidisegnaMarkerDb(true);
        }
    }
    /**
     * The instance is retained, so a rotation destroys the view and its map but not the fragment.
     */
    @Override public void onDestroyView() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroyView();
    }
    @Override public void onResume() {
        if (mapView != null) {
            mapView.onResume();
        }
        super.onResume();
        // The map view gives no map while Google Play services cannot: the screen stays without
        // one until a later resume gets it.
        mMap = mapView.getExtendedMap();
        if (mMap == null) return;
        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception ignored) {}
        // The second argument is true only for the general map.
        Utils.CheckGpsEnabled(getActivity(), getArguments() == null);
        LocHlp.StartListeners();
        if (AggiornaBearingAuto) {
            LocHlp.StartBearingListeners();
        }
        // Blue-dot positions come from LocationHelper rather than the map's own provider; the
        // built-in button is hidden because the menu items handle centring.
        mMap.setLocationSource(LocHlp);
        VersionDependentUtils.SetMappa(mMap);
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);

        // Offline mode applies only when the preference is set and the tile file is found;
        // otherwise any leftover overlay is removed and the normal map type is restored.
        boolean MapOffline = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("MapOffline", false);
        if (MapOffline && Utils.MapsFilePresent(getActivity()) != null) {
            // The overlay of an earlier resume is still on the map: replaced, not stacked.
            if (mMap.getTileOverlays().size() > 0) mMap.getTileOverlays().get(0).remove();
            // Hides the online base map so only the custom tiles are drawn.
            mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            TileOverlay Tile = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(new CustomMapTileProvider(getActivity())));
            Tile.setZIndex(1);
        } else if (mMap.getTileOverlays().size() > 0) {
            mMap.getTileOverlays().get(0).remove();
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        // Only the general map sets the camera here; argument maps set it in CaricaDaArgs from
        // their content.
        if (getArguments() == null) {
            CameraUpdate upd;
            if (ExCam == null) {
                // Fixed default position at zoom 13 when no earlier camera was saved.
                upd = CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(45.464700, 9.186000), 13, 0, 0));
            } else upd = CameraUpdateFactory.newCameraPosition(ExCam);
            mMap.moveCamera(upd);
        }
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override public void onCameraChange(CameraPosition position) {
                // While the bearing is followed the camera moves on every compass update, so
                // redraws are limited to one in 30 changes: after a redraw Updates is 0, changes 1
                // to 29 return early, and the 30th redraws and resets it.
                if (AggiornaBearingAuto) {
                    Updates++;
                    if (Updates < 30) return;
                    Updates = 0;
                }
                RidisegnaMarkerDb(false);
            }
        });

        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(final LatLng point) {
                // Ignores presses that arrive after onPause cleared the map.
                if (mMap != null) {
                    FinishActionMode();
                    // Only the newest placeholder is kept in MarkerFissi, which RidisegnaMarkerDb
                    // re-adds when a redraw removed it. Earlier fixed markers, such as a search
                    // result, are dropped from the list as well.
                    MarkerFissi.clear();
                    MarkerOptions m = new MarkerOptions();
                    m.position(point);
                    // The marker-click listener recognises placeholders by this title, compared
                    // case-insensitively.
                    m.title("SEGNAPOSTO");
                    m.data("sgn");
                    MarkerFissi.add(m);
                    final Marker ma = mMap.addMarker(m);
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 17), new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            // The mode opens after the camera settles, whether the animation
                            // finishes or is interrupted.
                            SegnapostoStartActionMode(ma);
                            StopFollowUser();
                        }
                        @Override
                        public void onCancel() {
                            SegnapostoStartActionMode(ma);
                            StopFollowUser();
                        }
                    });
                }
            }
        });

        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Marker data is a dot-separated tag whose first field picks the action:
                // "frm.<stop code>", "lin.<line id>", "sgn" for placeholders and "poi.…" for
                // points of interest. substring(4) drops the four-character prefix, so "frm.123"
                // gives stop 123.
                if (marker.getData() != null) {
                    String data = marker.getData().toString();
                    String[] info = data.split("\\.");
                    if (info[0].contentEquals("frm")) {
                        Intent intent = new Intent(getActivity(), ActivityDettagliFermata.class);
                        intent.putExtra("IdFermata", Integer.parseInt(data.substring(4)));
                        intent.putExtra("NomeFermata", marker.getTitle());
                        intent.putExtra("Loc", marker.getPosition());
                        startActivity(intent);
                    } else if (info[0].contentEquals("lin")) {
                        Intent Int = new Intent(getActivity(), MpLs.class);
                        Int.putExtra("ToDo", 1);
                        Int.putExtra("idLinea", Integer.parseInt(data.substring(4)));
                        startActivity(Int);
                    } else if (info[0].contentEquals("sgn")) {
                        marker.hideInfoWindow();
                        SegnapostoStartActionMode(marker);
                	} else if (info[0].contentEquals("poi")) {
                        // Only type 166 in the third field has an action: the fourth field is an
                        // id that opens a web page, skipped when empty or "0".
                        if (info[2].contentEquals("166")) {
                            String IdAtm = info[3];
                            if ((IdAtm != null) && !IdAtm.isEmpty() && !IdAtm.contentEquals("0")) {
                                Intent Int = new Intent(getActivity(), ActivityWebView.class);
                                Int.putExtra("Url", "https://atm-be.sg.engitel.com/v1/it/providers/bikemi/" + IdAtm);
                                startActivity(Int);
                            }
                        }
                    }
                }
            }
        });
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override public void onMapClick(LatLng point) {
                // A plain tap on the map ends following and closes the placeholder menu.
                StopFollowUser();
                FinishActionMode();
            }
        });
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
        	@Override public boolean onMarkerClick(Marker marker) {
        		boolean r;
                StopFollowUser();
                // Returning true consumes the tap, so the map's default info window and camera
                // move are skipped for placeholders; other markers keep the default behaviour.
                if (marker.getTitle().equalsIgnoreCase("SEGNAPOSTO")) {
                	SegnapostoStartActionMode(marker);
                	r = true;
                } else {
                    FinishActionMode();
                	r = false;
                }
				return r;
			}
        });
        // Loaded after the listeners are set; a failure here is caught and logged, so the
        // listeners above stay active.
        AvviaCaricamentoFermate();
        if (loc != null) {
            MarkerOptions m = new MarkerOptions().position(new LatLng(loc.Lat, loc.Lng)).title(loc.getDescrizione()).snippet(getActivity().getResources().getString(R.string.MappaFermate_RisultatoRicercaIndirizzo));
            // Tagged as a placeholder, so tapping its info window opens the action mode on the
            // search result.
            m.data("sgn.");
            MarkerFissi.add(m);
            final Marker ma = mMap.addMarker(m);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.Lat, loc.Lng), 17), new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    ma.showInfoWindow();
                    StopFollowUser();
                }
                @Override
                public void onCancel() {
                    ma.showInfoWindow();
                    StopFollowUser();
                }
            });
            // Cleared so the next resume does not add the marker again.
            loc = null;
        }
    }
    /**
     * Nulls the field itself too, though onDestroyActionMode also does.
     */
    private void FinishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * MarkerSegnaposto always takes the latest marker. The circle and action mode are created only when no
     * mode is open, so repeated taps do not stack circles.
     */
    protected void SegnapostoStartActionMode(Marker marker) {
        MarkerSegnaposto = marker;
        if (actionMode == null) {
            // The radius is in metres; z-index 20 puts the circle above the route polylines at 10.
            CircleOptions circleOptions = new CircleOptions().center(marker.getPosition()).radius(500).fillColor(0x44FF0000).strokeColor(0xAAFF0000).strokeWidth(5);
            walkCircle = mMap.addCircle(circleOptions);
            walkCircle.setZIndex(20);
            // Needs the host to be an ActionBarActivity.
            actionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(actionModeCallback);
            actionMode.setTitle("");
        }
    }

    /**
     * Creates the clusterer lazily with the current filter list. After StopMrkCl it reattaches db
     * and map and forces a full redraw. The clusterer's full rebuild removes every marker on the
     * map, so a fixed marker no longer on it is added again.
     */
    public void RidisegnaMarkerDb(boolean force) {
        if (mMap != null) {
            if (IsMappaFermate()) {
                // A new clusterer gets the shared filter list and a full draw for the current
                // bounds and zoom.
                if (MrkCl == null) {
                    MrkCl = new MarkerClustererDiretto(((DbActivity)getActivity()).getDb(), mMap, getActivity());
                    MrkCl.TipoPoi = TipoFermate;
                    MrkCl.RidisegnaMarker(new BoundsZoom(mMap), true);
                }
                // The references are null after StopMrkCl, for example after a pause.
                if (MrkCl.db == null || MrkCl.mMap == null) {
                    MrkCl.db = ((DbActivity)getActivity()).getDb();
                    MrkCl.mMap = mMap;
                    MrkCl.RidisegnaMarker(new BoundsZoom(mMap), true);
                } else if (force) {
                    MrkCl.RidisegnaMarker(new BoundsZoom(mMap),true);
                } else MrkCl.RidisegnaMarker(new BoundsZoom(mMap));
            }
            // Markers are matched by position only: a fixed marker whose position equals any
            // marker already on the map is not added again.
            if (MarkerFissi != null) {
                ArrayList<LatLng> Presenti = new ArrayList<>();
                for (Marker k : mMap.getMarkers()) Presenti.add(k.getPosition());
                for (MarkerOptions m : MarkerFissi) {
                    if (!Presenti.contains(m.getPosition())) mMap.addMarker(m);
                }
            }
        }
    }

	/**
	 * Argument data is loaded only on argument maps and only once per map view; the redraw then
	 * runs for both modes, though it only redraws clusters on the general map.
	 */
	private void AvviaCaricamentoFermate() {
		try {
			if (!IsMappaFermate() && ListaMarkerFermate == null) {
                CaricaDaArgs();
			}
            RidisegnaMarkerDb(false);
		}
		catch (Exception e) {
			Log.d("it.daltavex.atmmilano", "Errore in AvviaCaricamentoFermate");
			Utils.StampaErroreEsteso(e.toString());
		}
	}
	
	/**
	 * Runs once per map view: ListaMarkerFermate is built here. "ShowFermate" defaults to true.
	 */
	private void CaricaDaArgs() throws Exception {
		Bundle arg = getArguments();
		ListaMarkerFermate = HashBiMap.create();
		// Collects every stop and segment-title position so the camera can be fitted to all of
		// them.
		LatLngBounds.Builder bld = LatLngBounds.builder();
        if (arg.getBoolean("ShowFermate", true)) {
    		CaricaFermateArgs(bld);
        }
		// Nearby-lines results mark their search centre with a placeholder that also goes into
		// MarkerFissi, so redraws keep it.
		if (arg.containsKey("LineeVicineCenter")) {
			MarkerOptions m = new MarkerOptions();
			m.position((LatLng) arg.getParcelable("LineeVicineCenter"));
			m.title("SEGNAPOSTO");
            m.data("sgn.");
			MarkerFissi.add(m);
			mMap.addMarker(m);
		}
		// Each segment becomes one or more polylines; each segment also gets one coloured title
		// marker.
		ArrayList<SegmentColor> Segmenti = getArguments().getParcelableArrayList("ListaSegments");
		if (Segmenti != null) {
			ArrayList<PolylineOptions> ListaLinee = new ArrayList<>();
			for (SegmentColor s : Segmenti) {
		        if (arg.containsKey("Percorso")) {
                    s.GetColoreInt();
		        }
                PolylineOptions rectOptions = null;
				LatLng PuntoPrec = null;
                boolean MarkerFatto = false;
                for (LatLng p : s.Points) {
                    // A new polyline starts at the first point and, for segments not marked
                    // continuous, wherever two consecutive points are more than 2.0 apart by
                    // Utils.DistanzaLatLon, so gaps are not joined by a straight line.
                    if ((PuntoPrec == null) || (!s.SegmentoContinuo && (Utils.DistanzaLatLon(PuntoPrec, p)>2.0))) {
						rectOptions = new PolylineOptions().width(5);
						rectOptions.color(s.Colore);
						ListaLinee.add(rectOptions);
                        // The title marker goes at the start of the first polyline only;
                        // MarkerFatto stops it being repeated for later breaks.
                        if ((s.Titolo != null) && !MarkerFatto) {
	                        MarkerOptions m = new MarkerOptions();
	                        m.position(p);
	                        m.title(s.Titolo);
	                        m.snippet(s.Descrizione);
	                        m.rotation(180);
	                        m.infoWindowAnchor(0.5f, 1.0f);
	                        float[] hsv = new float[3];
	                        // The marker hue is taken from the segment colour so the pin matches
	                        // its line.
	                        Color.colorToHSV(s.Colore, hsv);
	                        m.icon(BitmapDescriptorFactory.defaultMarker(hsv[0]));
                            MarkerFatto = true;
		                    bld.include(p);
                            // Tagged "lin.<id>" so tapping its info window opens that line in
                            // MpLs.
                            m.data("lin." + s.IdLinea);
	                        mMap.addMarker(m);
                        }
                    }
					// The point is added after any new polyline is started, so each break begins a
					// polyline with its own first point.
					rectOptions.add(p);
					PuntoPrec = p;
                }
			}
			for (PolylineOptions opt : ListaLinee) {
				Polyline poli = mMap.addPolyline(opt);
				// Polylines sit at z-index 10, below the placeholder circle.
				poli.setZIndex(10);
			}
		}
		// A saved camera wins over fitting, so returning to the screen keeps the user's view.
		if (ExCam != null) {
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(ExCam));
		} else {
			Display disp = getActivity().getWindowManager().getDefaultDisplay();
			// Display.getSize exists only from this API level; older devices use the deprecated
			// width and height getters. The fit uses 100 px of padding around the bounds.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				disp.getSize(size);
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bld.build(), size.x, size.y, 100));				
			} else mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bld.build(), disp.getWidth(), disp.getHeight(), 100));
			// Fitting a single point or very close points can zoom in far; anything past 18 is
			// pulled back to 17.
			if (mMap.getCameraPosition().zoom > 18) mMap.moveCamera(CameraUpdateFactory.zoomTo(17));
		}
        // An optional stop code to centre on once loading is done.
        int VaiA = getArguments().getInt("VaiAFer", 0);
        if (VaiA > 0) VaiAFermata(VaiA);
	}

	/**
	 * Adds one marker per list entry flagged for the map, skipping codes already in
	 * ListaMarkerFermate. Only real stops get the "frm." tag and the code as snippet. A null
	 * builder is passed when markers are re-added from the menu, so the camera bounds are left
	 * untouched.
	 */
	private void CaricaFermateArgs(LatLngBounds.Builder bld) {
        ArrayList<FermataBase> Lista = getArguments().getParcelableArrayList("ListaFermate");
        for (FermataBase fer : Lista) {
        	if (fer.IsFermataMappa) {
                MarkerOptions m = new MarkerOptions();
        		LatLng pos = new LatLng(Double.valueOf(fer.Lat), Double.valueOf(fer.Long));
				m.position(pos).anchor(0.5f,0.5f);
				if (fer.IsFermata) m.data("frm." + fer.CodFermata);
                // Route maps title each marker with its subtitle; other lists use the main title.
                if (getArguments().containsKey("Percorso")) m.title(fer.Sottotitolo);
                else m.title(fer.Titolo);
	    		if (fer.IsFermata) m.snippet(String.valueOf(fer.CodFermata));
	        	m.icon(BitmapDescriptorFactory.fromResource(Utils.GetIcona(fer.TipoFermata, fer.Linee)));
	        	if (bld != null) bld.include(pos);
				if (!ListaMarkerFermate.containsKey(fer.CodFermata)) {
					ListaMarkerFermate.put(fer.CodFermata, mMap.addMarker(m));
				}
        	}
        }	
	}

    /**
     * True for the general map: no arguments, or arguments without "ListaFermate" and "Percorso".
     */
    public boolean IsMappaFermate() {
        Bundle args = getArguments();
        return ((args == null) || !(args.containsKey("ListaFermate") || args.containsKey("Percorso")));
    }

    @SuppressWarnings("deprecation")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r;
        switch (item.getItemId()) {
            case R.id.SwitchMetro:
                slideMenu.toggle(true);
                r = true;
                break;
            case R.id.MapTilt:
            	// The three camera items form a cycle driven by SetIconeMenuPos: MapLocTop starts
            	// following, MapTilt adds tilt and bearing, and MapTop returns to a flat
            	// unfollowed view.
            	SetMapMode(true, true, false);
                r = true;
            	break;
            case R.id.MapTop:
            	SetMapMode(false, false, false);
                r = true;
                break;
            case R.id.MapLocTop:
            	SetMapMode(true, false, false);
                r = true;
            	break;
            case R.id.VaiIndirizzo:
                Intent i = new Intent(getActivity(), ActivityCercaIndirizzo.class);
                // Request code 1 is the one onActivityResult checks for the chosen address.
                startActivityForResult(i, 1);
                r = true;
                break;
	    	case R.id.Impostazioni:
	    		Intent In = new Intent(getActivity(), MainPref.class);
                // The clusterer is dropped entirely so RidisegnaMarkerDb builds a new one when the
                // screen returns from the settings.
                StopMrkCl();
                MrkCl = null;
	    		startActivity(In);
                r = true;
	    		break;
            case R.id.MappaShowFermate:
            	// Unchecking removes and forgets every argument stop marker; checking rebuilds
            	// them from the arguments without moving the camera.
            	if (item.isChecked()) {
            		item.setChecked(false);
                    for (Marker m : ListaMarkerFermate.values()) {
                        m.remove();
                    }
                    ListaMarkerFermate.clear();
            	}
            	else {
            		item.setChecked(true);
                    CaricaFermateArgs(null);
            	}
                r = super.onOptionsItemSelected(item);
            	break;
            default:
                r = super.onOptionsItemSelected(item);
                break;
        }    	
    	return r;
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if(resultCode == Activity.RESULT_OK){
                // Stored only; onResume, which follows, draws the marker and moves the camera.
                loc = data.getParcelableExtra("Location");
            }
        }
    }

	/**
	 * Insegui selects following the user and Tilt adds the 80-degree tilt and compass bearing;
	 * rapid only matters for the flat view and jumps instead of animating. Both follow flags are
	 * cleared first, and set again only when a follow animation finishes, so a cancelled animation
	 * leaves following off.
	 */
	void SetMapMode(boolean Insegui, boolean Tilt, boolean rapid) {
        if ((mMap != null) && (LocHlp != null)) {
			AggiornaPosAuto = false;
			AggiornaBearingAuto = false;
	        CameraPosition ExPos = mMap.getCameraPosition();
			if (!Insegui) {
				LocHlp.StopBearingListeners();
                SetIconeMenuPos(false,false);
				// Keeps the current centre, levels the camera and zooms out one step, for example
				// from 17 to 16.
				CameraPosition camPosition = new CameraPosition.Builder().target(ExPos.target).bearing(0).tilt(0).zoom(ExPos.zoom-1).build();
    			if (rapid) {
    				mMap.moveCamera(CameraUpdateFactory.newCameraPosition(camPosition));
    			} else {
    				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPosition));
    			}
			} else {
				// Bearing listeners start before the location check, so the compass is running
				// when the tilted animation ends.
				if ((!LocHlp.ReceivingBearUpdates) && Tilt) LocHlp.StartBearingListeners();
				if (LocHlp.currentLoc == null) {
					Toast.makeText(getActivity(),R.string.Posizione_toast_nessunaPosizioneDisponibile,Toast.LENGTH_LONG).show();
				} else {
					if (Tilt) {
						CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(LocHlp.currentLoc.getLatitude(),LocHlp.currentLoc.getLongitude())).tilt(80).zoom(17).bearing(LocHlp.currentCompass).build();
						mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
							@Override
							public void onFinish() {
                                SetIconeMenuPos(true, true);
                                AggiornaPosAuto = true;
								AggiornaBearingAuto = true;
							}
							@Override public void onCancel() {}
						});
					} else {
                        float desiredZoom = 16;
                        // Never zooms out when centring: from zoom 14 it goes to 16, from 18 it
                        // stays at 18.
                        if (ExPos.zoom > desiredZoom) desiredZoom = ExPos.zoom;
						mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LocHlp.currentLoc.getLatitude(),LocHlp.currentLoc.getLongitude()), desiredZoom), new GoogleMap.CancelableCallback() {
							@Override
							public void onFinish() {
                                SetIconeMenuPos(true, false);
                                AggiornaPosAuto = true;
								AggiornaBearingAuto = false;
							}
							@Override public void onCancel() {}
						});
					}
				}
			}
		}
    }

    private void StopFollowUser() {
        AggiornaPosAuto = false;
        AggiornaBearingAuto = false;
        SetIconeMenuPos(false, false);
    }

    /**
     * Shows only the menu item for the next mode: MapTop while following with bearing, MapTilt
     * while following position only, and MapLocTop when not following.
     */
    public void SetIconeMenuPos(Boolean PosAtt, Boolean wBearing) {
        if (MenuApp != null) {
            if (wBearing) {
                MenuApp.findItem(R.id.MapTop).setVisible(true);
                MenuApp.findItem(R.id.MapTilt).setVisible(false);
                MenuApp.findItem(R.id.MapLocTop).setVisible(false);
            }
            else {
                if (PosAtt) {
                    MenuApp.findItem(R.id.MapTop).setVisible(false);
                    MenuApp.findItem(R.id.MapTilt).setVisible(true);
                    MenuApp.findItem(R.id.MapLocTop).setVisible(false);
                } else {
                    MenuApp.findItem(R.id.MapTop).setVisible(false);
                    MenuApp.findItem(R.id.MapTilt).setVisible(false);
                    MenuApp.findItem(R.id.MapLocTop).setVisible(true);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(null, inflater);
        // No arguments means the general map, with the stop search box; argument maps get the menu
        // with the stop-visibility check.
        if (getArguments() == null) {
            inflater.inflate(R.menu.fragment_mappa_fermate, menu);
            MenuApp=menu;
            // Called after inflation so the visible camera item matches the follow state kept
            // across menu rebuilds.
            SetIconeMenuPos(AggiornaPosAuto, AggiornaBearingAuto);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.ricerca));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override public boolean onQueryTextSubmit(String query) {
                    Intent Int = new Intent(getActivity(), MpLs.class);
                    Int.putExtra("ToDo", 3);
                    Int.putExtra("TestoDaCercare", query);
                    startActivity(Int);
                    // Returning false lets the search view carry out its default submit handling
                    // as well.
                    return false;
                }
                @Override public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
            searchView.setQueryHint(getActivity().getString(R.string.MappaFermate_hint_ricerca_fermate));
        } else {
            inflater.inflate(R.menu.fragment_mappa_mpls, menu);
            MenuApp=menu;
            SetIconeMenuPos(AggiornaPosAuto, AggiornaBearingAuto);
            // The check starts from the same "ShowFermate" argument CaricaDaArgs uses, default
            // true.
            menu.findItem(R.id.MappaShowFermate).setChecked(getArguments().getBoolean("ShowFermate", true));
        }
    }

    @Override public void OnBearingChanged(float bearing) {
        if (AggiornaBearingAuto) {
            // A bearing of -1000 ends bearing following: the camera jumps to the flat view and a
            // toast is shown.
            if (bearing == -1000) {
                AggiornaBearingAuto = false;
                SetMapMode(false, false, true);
                Toast.makeText(getActivity(), R.string.Posizione_toast_bussola_inaffidabile, Toast.LENGTH_LONG).show();
            } else if (mMap != null) {
                // Only the bearing changes; target, zoom and tilt are copied from the current
                // position.
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder(mMap.getCameraPosition()).bearing(bearing).build()));
            }
        }
    }
    @Override public void OnLocationChanged(android.location.Location location) {
        // Recentres without animation, keeping zoom, tilt and bearing.
        if (AggiornaPosAuto && (mMap != null)) {
        mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }
    /**
     * Does nothing until argument markers are loaded or for codes without a marker; otherwise it
     * stops following, centres on the stop at zoom 16 and opens its info window.
     */
    public void VaiAFermata(int CodFermata) {
        if (ListaMarkerFermate != null && mMap != null) {
            Marker m = ListaMarkerFermate.get(CodFermata);
            if (m != null) {
                AggiornaPosAuto = false;
                AggiornaBearingAuto = false;
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), 16));
                m.showInfoWindow();
            }
        }
    }
}
