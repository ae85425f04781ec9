/*
 * Checks the stops map that Main shows after the first start, and the line map that MpLs opens,
 * under Robolectric with native graphics against the stub server and the database that TestSupport
 * fills. Every test starts and ends with TestSupport.reset, and AsyncTasks run inline, so each
 * load of markers has finished by the next idle. Helpers reach the MapView and its extended map,
 * collect marker data by prefix ("frm.", "poi.", "sgn", "lin."), send taps and long presses as
 * MotionEvents, draw the view to read back pixels, and pop the next started activity. The tests
 * cover thinning by zoom, filters, info windows, the long-press placeholder, camera following, the
 * gyro, search and offline tiles.
 */
package it.daltavex.atmmilano;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapView;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import it.daltavex.ATMApi.FermataBase;
import it.daltavex.ATMApi.Location;
import it.daltavex.TestSupport;
import it.daltavex.Utility.Utils;
import it.daltavex.helpers.LocationHelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The stops map (FragmentMappa) in Main after the first start, and the line map in MpLs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MappaTest {
	/**
	 * Set by avviaMain and read by menu, barra, avviata and the lifecycle calls, so those helpers
	 * work only after avviaMain; the line-map test builds its own controller instead.
	 */
	private ActivityController<Main> main;
	private Context app;

	@Before
	public void setUp() throws Exception {
		// Reset comes before the server starts and before the database is filled, so no state from
		// an earlier test reaches the map's first load.
		TestSupport.reset();
		TestSupport.startServer();
		app = TestSupport.app();
		// The marker loading task runs in step with the test.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		TestSupport.fillDatabase();
		// The fix helper simulates GPS locations, so the GPS provider is enabled up front for the
		// location code to receive them.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	/**
	 * The first start is already done by fillDatabase, so the container holds FragmentMappa; the
	 * cast throws ClassCastException if any other fragment is shown there.
	 */
	private FragmentMappa avviaMain() {
		main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup();
		TestSupport.idle();
		return (FragmentMappa) main.get().getSupportFragmentManager().findFragmentById(R.id.MainContainer);
	}

	private static MapView vista(Fragment f) {
		// Needs the fragment's view to be created, so it is called only after avviaMain or once
		// the fragment is resumed.
		return (MapView) f.getView().findViewById(R.id.mapview);
	}

	private static GoogleMap mappa(Fragment f) {
		return vista(f).getExtendedMap();
	}

	/**
	 * Markers with null data are skipped, and an empty prefix takes every marker that has data; as
	 * a set, equal data strings count once, which the panning check below relies on.
	 */
	private static Set<String> dati(GoogleMap m, String prefisso) {
		Set<String> s = new HashSet<>();
		for (Marker k : m.getMarkers())
			if (k.getData() != null && k.getData().toString().startsWith(prefisso)) s.add(k.getData().toString());
		return s;
	}

	/** The newest marker with that data. */
	private static Marker marker(GoogleMap m, String dato) {
		// r is overwritten on each match, so when several markers carry the same data the one
		// reached last in getMarkers order is returned; an exact match is required, so "sgn" and
		// "sgn." are different markers.
		Marker r = null;
		for (Marker k : m.getMarkers())
			if (k.getData() != null && k.getData().toString().equals(dato)) r = k;
		assertNotNull("no marker " + dato, r);
		return r;
	}

	private Menu menu() {
		return ((Toolbar) main.get().findViewById(R.id.action_bar)).getMenu();
	}

	private void voce(int id) {
		// Flags 0 runs the item as a tap on the menu would; the idle afterwards lets the posted
		// work, such as fragment or camera changes, finish.
		menu().performIdentifierAction(id, 0);
		TestSupport.idle();
	}

	/**
	 * Both events share the down time t, so the view sees one gesture; for a long press the looper
	 * is advanced past the timeout plus 100 ms (600 ms for a 500 ms timeout), so the delayed
	 * long-press callback fires before ACTION_UP.
	 */
	private static void tocca(View v, float x, float y, boolean lungo) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		if (lungo) shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		TestSupport.idle();
	}

	/** A tap on the marker, then one on the info window it shows. */
	private static void apriFinestra(Fragment f, Marker m) {
		// The projection turns the marker's LatLng into view pixels, and the second tap goes 36 dp
		// higher (72 px at density 2), onto the info window drawn above the marker.
		Point p = mappa(f).getProjection().toScreenLocation(m.getPosition());
		tocca(vista(f), p.x, p.y, false);
		assertTrue(m.isInfoWindowShown());
		tocca(vista(f), p.x, p.y - 36 * f.getResources().getDisplayMetrics().density, false);
	}

	private static int pixel(View v, int x, int y) {
		// The view must be laid out, since createBitmap throws on a zero width or height; the
		// colours read back are real because the class runs in native graphics mode.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	private View barra() {
		return main.get().findViewById(R.id.action_context_bar);
	}

	private Intent avviata(Class<?> cls) {
		// Each call consumes one intent from the shadow's queue, so calls must follow the order in
		// which the activities were started.
		Intent in = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(cls.getName(), in.getComponent().getClassName());
		return in;
	}

	@Test
	public void markersOfStopsInViewFromDbThinnedBelowZoomThreshold() throws Exception {
		FragmentMappa f = avviaMain();
		LatLngBounds b = mappa(f).getProjection().getVisibleRegion().latLngBounds;
		Set<String> inVista = new HashSet<>();
		// The expected set is built from the database, with the same bounds test the map uses, so
		// it holds only stops inside the visible rectangle.
		for (FermataBase fer : main.get().getDb().getFermataDao().queryForAll()) {
			double lat = Double.parseDouble(fer.Lat), lng = Double.parseDouble(fer.Long);
			if (lat >= b.southwest.latitude && lat <= b.northeast.latitude && lng >= b.southwest.longitude && lng <= b.northeast.longitude)
				inVista.add("frm." + fer.CodFermata);
		}
		assertTrue(inVista.size() > 5 && inVista.size() < 15);
		// Markers loaded before the view was laid out may lie outside it: only those in view count.
		Set<String> diradati = dati(mappa(f), "frm.");
		diradati.retainAll(inVista);
		// Thinning means that at least three stops show, but fewer than all of those in view.
		assertTrue(diradati.size() > 2 && diradati.size() < inVista.size());
		assertTrue(dati(mappa(f), "poi.").isEmpty());

		// Below a threshold set to the zoom shown, back from the settings, every stop in view shows.
		voce(R.id.Impostazioni);
		avviata(MainPref.class);
		// MainPref was only recorded as started, never run, so the value is written here and the
		// pause and resume return Main as if from the settings.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("FermateZoomTh", 13).commit();
		main.pause().resume();
		TestSupport.idle();
		assertEquals(inVista, dati(mappa(f), "frm."));
		// Panning there adds no stop twice.
		LatLng centro = mappa(f).getCameraPosition().target;
		// Moving 0.001 degrees east and back makes the map load the same area again, which is
		// where a stop could be added a second time.
		mappa(f).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(centro.latitude, centro.longitude + 0.001)));
		mappa(f).moveCamera(CameraUpdateFactory.newLatLng(centro));
		TestSupport.idle();
		int fermate = 0;
		for (Marker k : mappa(f).getMarkers())
			if (k.getData() != null && k.getData().toString().startsWith("frm.")) fermate++;
		// Here the raw count of "frm." markers is compared with the size of the set of their data,
		// so any duplicated stop makes the count larger.
		assertEquals(dati(mappa(f), "frm.").size(), fermate);
	}

	@Test
	public void filterMenuShowsAndHidesKindsAndKeepsChoice() {
		FragmentMappa f = avviaMain();
		CheckBox metro = (CheckBox) f.getView().findViewById(R.id.fermate_metro);
		CheckBox bike = (CheckBox) f.getView().findViewById(R.id.fermate_BikeMI);
		// The filter panel is hidden until the SwitchMetro menu item opens it, with metro ticked
		// and BikeMI unticked.
		assertFalse(metro.isShown());
		voce(R.id.SwitchMetro);
		assertTrue(metro.isShown() && metro.isChecked() && !bike.isChecked());
		// POI kinds without a record in the database are hidden, the others offered.
		for (int id : new int[] {R.id.fermate_guidami, R.id.fermate_rivendite, R.id.fermate_poste, R.id.fermate_TotemRicarica, R.id.fermate_Parcometri})
			assertEquals(View.GONE, f.getView().findViewById(id).getVisibility());
		for (int id : new int[] {R.id.fermate_BikeMI, R.id.fermate_farmacie, R.id.fermate_Ospedali, R.id.fermate_AtmPoint})
			assertEquals(View.VISIBLE, f.getView().findViewById(id).getVisibility());
		assertTrue(dati(mappa(f), "frm.").contains("frm.11001"));

		metro.performClick();
		bike.performClick();
		TestSupport.idle();
		// After unticking metro and ticking BikeMI, stop 11001 is gone while stop 11015 and the
		// BikeMI point "poi.6.166.45" are shown.
		Set<String> d = dati(mappa(f), "");
		assertFalse(d.contains("frm.11001"));
		assertTrue(d.contains("frm.11015") && d.contains("poi.6.166.45"));

		// The next start keeps the choice.
		main.pause().stop().destroy();
		TestSupport.idle();
		f = avviaMain();
		assertFalse(((CheckBox) f.getView().findViewById(R.id.fermate_metro)).isChecked());
		assertTrue(((CheckBox) f.getView().findViewById(R.id.fermate_BikeMI)).isChecked());
		d = dati(mappa(f), "");
		assertFalse(d.contains("frm.11001"));
		assertTrue(d.contains("frm.11015") && d.contains("poi.6.166.45"));
	}

	@Test
	public void infoWindowsOpenStopDetailsAndBikeMiPage() {
		FragmentMappa f = avviaMain();
		// BikeMI points appear only once their box is ticked, so the box is ticked before the
		// marker is looked up.
		f.getView().findViewById(R.id.fermate_BikeMI).performClick();
		TestSupport.idle();
		apriFinestra(f, marker(mappa(f), "poi.6.166.45"));
		// The page opened ends with the last field of the marker's data, 45.
		assertTrue(avviata(ActivityWebView.class).getStringExtra("Url").endsWith("/bikemi/45"));

		// A tap in the map's top-left corner, away from the markers, comes before the second
		// marker is opened.
		tocca(vista(f), 2, 2, false);
		Marker duomo = marker(mappa(f), "frm.11001");
		apriFinestra(f, duomo);
		Intent in = avviata(ActivityDettagliFermata.class);
		assertEquals(11001, in.getIntExtra("IdFermata", 0));
		assertEquals("Duomo", in.getStringExtra("NomeFermata"));
		assertEquals(duomo.getPosition(), in.getParcelableExtra("Loc"));
	}

	@Test
	public void lineTitleMarkerOpensLineMap() throws Exception {
		// The map fragment is added after setup returns, so the test waits until the fragment
		// tagged "Mappa" exists and is resumed before reading its markers.
		final ActivityController<MpLs> c = Robolectric.buildActivity(MpLs.class,
				new Intent(app, MpLs.class).putExtra("ToDo", 1).putExtra("idLinea", 1)).setup();
		TestSupport.idleUntil(() -> {
			Fragment m = c.get().getSupportFragmentManager().findFragmentByTag("Mappa");
			return m != null && m.isResumed();
		});
		FragmentMappa f = (FragmentMappa) c.get().getSupportFragmentManager().findFragmentByTag("Mappa");
		assertTrue(dati(mappa(f), "frm.").contains("frm.11001"));
		apriFinestra(f, marker(mappa(f), "lin.1"));
		Intent in = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(MpLs.class.getName(), in.getComponent().getClassName());
		assertEquals(1, in.getIntExtra("ToDo", 0));
		assertEquals(1, in.getIntExtra("idLinea", 0));
	}

	@Test
	public void longPressDropsPlaceholderCircleAndActionMode() {
		FragmentMappa f = avviaMain();
		MapView v = vista(f);
		int[] voci = {R.id.SegnapostoCalcolaPercorsoDa, R.id.SegnapostoCalcolaPercorsoA, R.id.SegnapostoLineeVicine, R.id.SegnapostoFermateVicine};
		// The loop runs five times: in the first four a long press is followed by one action
		// button, and in the fifth the action mode is left open for the circle check.
		for (int i = 0; i <= voci.length; i++) {
			tocca(v, 20, v.getHeight() - 20, true);
			Marker s = marker(mappa(f), "sgn");
			assertEquals("SEGNAPOSTO", s.getTitle());
			// The long press lands in the bottom-left corner, yet the placeholder is expected at
			// the camera's target.
			assertEquals(s.getPosition(), mappa(f).getCameraPosition().target);
			assertTrue(barra().isShown());
			if (i == voci.length) break;
			main.get().findViewById(voci[i]).performClick();
			TestSupport.idle();
			if (i < 2) {
				Intent in = avviata(ActivityCalcolaPercorso.class);
				assertEquals(s.getPosition(), in.getParcelableExtra(i == 0 ? "Start" : "End"));
			} else {
				Intent in = avviata(MpLs.class);
				assertEquals(i == 2 ? 4 : 5, in.getIntExtra("ToDo", 0));
				assertEquals(s.getPosition(), in.getParcelableExtra("Posizione"));
			}
			assertFalse(barra().isShown());
		}
		// The circle: 500 m is about 75 px at zoom 14 there.
		mappa(f).moveCamera(CameraUpdateFactory.zoomTo(14));
		int cx = v.getWidth() / 2, cy = v.getHeight() / 2;
		// With a radius of about 75 px, a point 60 px right of the centre lies inside the circle
		// and one 90 px right lies outside; inside, red must exceed green by more than 40, while
		// outside the two stay within 10 of each other.
		int dentro = pixel(v, cx + 60, cy), fuori = pixel(v, cx + 90, cy);
		assertTrue(Color.red(dentro) > Color.green(dentro) + 40);
		assertTrue(Math.abs(Color.red(fuori) - Color.green(fuori)) < 10);
		// A tap on the map ends the action mode and takes the circle away.
		tocca(v, cx + 100, cy, false);
		assertFalse(barra().isShown());
		// After the tap, the pixel that was inside the circle must match the colour that was
		// outside it.
		assertEquals(fuori, pixel(v, cx + 60, cy));
	}

	/** The action mode's tutorial: stops nearby, then lines nearby, each on its button in the bar. */
	@Test
	public void actionModeTutorialPointsAtItsButtons() throws Exception {
		// The showcases with these numbers are marked as shown, so the first tutorial to appear
		// after the long press is the action mode's.
		for (int n : new int[]{0, 1, 2, 9})
			Utils.SetShowcaseShown(app, n);
		FragmentMappa f = avviaMain();
		tocca(vista(f), 20, vista(f).getHeight() - 20, true);
		// The tutorial step shows after a delay, so the looper is advanced 2.1 s, and then 1 s
		// after the button, before each step is read.
		shadowOf(Looper.getMainLooper()).idleFor(2100, TimeUnit.MILLISECONDS);
		assertEquals(app.getString(R.string.Showcase_fermate_vicine_title), TestSupport.passoTutorial(main.get()));
		main.get().getWindow().getDecorView().findViewById(R.id.showcase_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
		assertEquals(app.getString(R.string.Showcase_linee_vicine_title), TestSupport.passoTutorial(main.get()));
	}

	@Test
	public void positionButtonsFollowTiltAndTopView() {
		FragmentMappa f = avviaMain();
		GoogleMap m = mappa(f);
		voce(R.id.MapLocTop);
		// Without any fix, the item shows a toast and leaves the camera at zoom 13.
		assertEquals(app.getString(R.string.Posizione_toast_nessunaPosizioneDisponibile), ShadowToast.getTextOfLatestToast());
		assertEquals(13f, m.getCameraPosition().zoom, 0f);

		LatLng qui = fix(45.4700, 9.1900);
		voce(R.id.MapLocTop);
		assertEquals(qui, m.getCameraPosition().target);
		assertEquals(16f, m.getCameraPosition().zoom, 0f);
		// Each camera mode shows only the item for the next mode: from the location view to tilt,
		// from tilt to top view, and from top view back to the location view.
		assertTrue(menu().findItem(R.id.MapTilt).isVisible() && !menu().findItem(R.id.MapLocTop).isVisible());
		// Following: the camera goes with the next fix.
		qui = fix(45.4720, 9.1920);
		assertEquals(qui, m.getCameraPosition().target);

		voce(R.id.MapTilt);
		CameraPosition cam = m.getCameraPosition();
		assertEquals(80f, cam.tilt, 0f);
		assertEquals(17f, cam.zoom, 0f);
		assertTrue(menu().findItem(R.id.MapTop).isVisible() && !menu().findItem(R.id.MapTilt).isVisible());

		voce(R.id.MapTop);
		cam = m.getCameraPosition();
		assertEquals(0f, cam.tilt, 0f);
		assertEquals(0f, cam.bearing, 0f);
		assertEquals(16f, cam.zoom, 0f);
		assertTrue(menu().findItem(R.id.MapLocTop).isVisible() && !menu().findItem(R.id.MapTop).isVisible());
		fix(45.4800, 9.2000);
		// After top view, a new fix at a different place leaves the camera where the previous fix
		// put it, so following has stopped.
		assertEquals(qui, m.getCameraPosition().target);
	}

	/**
	 * The position source: stopped before the location service has connected, it stays stopped;
	 * a gyro turn counts the same on a device up for hours as just after boot.
	 */
	@Test
	public void positionSourceStopsAndGyroTurnsAlike() throws Exception {
		final List<android.location.Location> fix = new ArrayList<>();
		LocationHelper h = new LocationHelper(app, new LocationHelper.LocationChangedListener() {
			@Override public void OnLocationChanged(android.location.Location l) { fix.add(l); }
			@Override public void OnBearingChanged(float b) {}
		});
		// Stopping straight after starting comes before the location service connects; a fix sent
		// later must not reach the listener.
		h.StartListeners();
		h.StopListeners();
		TestSupport.idle();
		fix(45.4700, 9.1900);
		assertTrue(fix.isEmpty());

		// The second start time is 10 hours in nanoseconds; the two azimuths must agree within
		// 1e-5 rad.
		assertEquals(giro(1000000L), giro(36000000000000L), 1e-5);
	}

	/** The azimuth after three gyro readings 20 ms apart, turning at 1 rad/s, from time t0 (ns). */
	private float giro(long t0) throws Exception {
		// A null listener is enough here, since only onSensorChanged is called directly.
		LocationHelper h = new LocationHelper(app, null);
		Sensor giroscopio = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		for (int i = 0; i < 3; i++)
			h.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(giroscopio)
					.setValues(new float[]{0, 0, 1}).setTimestamp(t0 + i * 20000000L).build());
		// The angle is read from the private gyroOrientation array through reflection, and element
		// 0 is returned.
		Field f = LocationHelper.class.getDeclaredField("gyroOrientation");
		f.setAccessible(true);
		return ((float[]) f.get(h))[0];
	}

	/**
	 * JUnit builds a new instance for each test, so the count starts at 0 in every test.
	 */
	private int fixes;

	private LatLng fix(double lat, double lng) {
		android.location.Location l = new android.location.Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		// A fix at least a second after the last, as the location request asks.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + 2000000000L * ++fixes);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		TestSupport.idle();
		return new LatLng(lat, lng);
	}

	@Test
	public void searchOpensStopSearchAndAddressGetsMarker() {
		FragmentMappa f = avviaMain();
		SearchView sv = (SearchView) MenuItemCompat.getActionView(menu().findItem(R.id.ricerca));
		sv.setQuery("Duomo", true);
		Intent in = avviata(MpLs.class);
		assertEquals(3, in.getIntExtra("ToDo", 0));
		assertEquals("Duomo", in.getStringExtra("TestoDaCercare"));

		voce(R.id.VaiIndirizzo);
		ShadowActivity.IntentForResult r = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(ActivityCercaIndirizzo.class.getName(), r.intent.getComponent().getClassName());
		Location loc = new Location();
		loc.Nome = "Via Dante";
		loc.NumCivico = "5";
		loc.Comune = "Milano";
		loc.Lat = 45.4660;
		loc.Lng = 9.1850;
		// The result is delivered while Main is paused and then Main resumes, the order in which
		// the system returns a result to an activity.
		main.pause();
		shadowOf(main.get()).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("Location", loc));
		main.resume();
		TestSupport.idle();
		LatLng dove = new LatLng(45.4660, 9.1850);
		assertEquals(dove, marker(mappa(f), "sgn.").getPosition());
		// The placeholder's title joins the name, the house number and the town with ", ".
		assertEquals("Via Dante, 5, Milano", marker(mappa(f), "sgn.").getTitle());
		assertEquals(dove, mappa(f).getCameraPosition().target);
		assertEquals(17f, mappa(f).getCameraPosition().zoom, 0f);
	}

	@Test
	public void offlineMapTilesComeFromTheFile() throws Exception {
		// Blue tiles around the start view at zoom 13, where the map opens.
		File file = new File(app.getExternalFilesDir(null), "OfflineMaps.mps");
		Bitmap blu = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		blu.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		blu.compress(Bitmap.CompressFormat.PNG, 100, png);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// Seven x values by nine y values make 63 entries, each holding the same PNG bytes
			// under a .jpg name.
			for (int x = 4302; x <= 4308; x++)
				for (int y = 2927; y <= 2935; y++) {
					zip.putNextEntry(new ZipEntry("MapQuest/13/" + x + "/" + y + ".jpg"));
					zip.write(png.toByteArray());
				}
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("MapOffline", true).commit();
		// A file shorter than the saved length is an unfinished download: no offline tiles.
		app.getSharedPreferences("Pref", 0).edit().putLong("MapFileLenght", file.length() + 1).commit();
		FragmentMappa f = avviaMain();
		// The saved length is one byte more than the file, so no tile overlay is added.
		assertTrue(mappa(f).getTileOverlays().isEmpty());

		app.getSharedPreferences("Pref", 0).edit().putLong("MapFileLenght", file.length()).commit();
		main.pause().resume();
		main.pause().resume();
		TestSupport.idle();
		// Once the saved length matches the file, the lifecycle cycles leave exactly one overlay,
		// and the bottom-left corner is drawn from the blue tiles.
		assertEquals(1, mappa(f).getTileOverlays().size());
		MapView v = vista(f);
		assertEquals(Color.BLUE, pixel(v, 10, v.getHeight() - 10));

		// Setting it off again brings the normal map back.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("MapOffline", false).commit();
		main.pause().resume();
		// With the setting off, one pause and resume removes the overlay and the corner is no
		// longer blue.
		assertTrue(mappa(f).getTileOverlays().isEmpty());
		assertNotEquals(Color.BLUE, pixel(v, 10, v.getHeight() - 10));
	}
}
