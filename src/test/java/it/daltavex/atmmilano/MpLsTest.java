package it.daltavex.atmmilano;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapView;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.AtmDbUtils;
import it.daltavex.ATMApi.InfoTrafficoBase;
import it.daltavex.ATMApiSpk.DatiCalcoloPercorso;
import it.daltavex.TestSupport;
import it.daltavex.Utility.Utils;
import it.daltavex.stubserver.StubServer;

import static org.junit.Assert.*;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** MpLs started with the intent each of its callers builds: the list and the map it shows. */
@RunWith(RobolectricTestRunner.class)
public class MpLsTest {

	@Before
	public void setUp() throws Exception {
		// Reset comes first so nothing from the previous test is left when the server starts and
		// the database is refilled.
		TestSupport.reset();
		TestSupport.startServer();
		TestSupport.fillDatabase();
	}

	@After
	public void tearDown() throws Exception {
		// Brings the server back for the next test after risultatiVuoti has stopped it.
		StubServer.start();
		// -1 is the value NavigationTest expects at its start; preferiti leaves 1 here.
		Main.TabToShowRes = -1;
		TestSupport.reset();
	}

	/** ToDo 0, from Main's dropdown: the favourites in their order (ListeTest drags them and reads their times). */
	@Test
	public void preferiti() throws Exception {
		AtmDb db = OpenHelperManager.getHelper(TestSupport.app(), AtmDb.class);
		// Added as 11012 then 11001, and the list and markers below must keep this order rather
		// than sort by code.
		AtmDbUtils.AggiungiFermataPreferito(db, 11012);
		AtmDbUtils.AggiungiFermataPreferito(db, 11001);
		MpLs a = avvia(new Intent().putExtra("ToDo", 0));
		// Index 3 is the favourites entry in the dropdown order Mappa, Linee, CalcolaPercorso,
		// Preferiti, InfoTraffico.
		assertEquals(3, a.getSupportActionBar().getSelectedNavigationIndex());
		ListView lv = lista(a);
		assertEquals(Arrays.asList("Garibaldi", "Duomo"), titoli(lv));
		menu(a, R.id.MpLsCambiaVista);
		assertEquals(Arrays.asList("frm.11012", "frm.11001"), dati(mappa(a)));
		// Another entry of the dropdown closes the screen and leaves it to Main.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		// After the 100 ms idle the screen is still open, so only the new selection below closes
		// it.
		assertFalse(a.isFinishing());
		// Index 1 is the lines entry; choosing it closes MpLs and stores 1 in Main.TabToShowRes
		// for Main to show.
		a.getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(a.isFinishing());
		assertEquals(1, Main.TabToShowRes);
	}

	/** ToDo 1: one line, the lines picked in the lines list, the night lines. */
	@Test
	public void mappaLinee() throws Exception {
		MpLs a = avvia(new Intent().putExtra("ToDo", 1).putExtra("idLinea", 3));
		assertEquals("Linea 90: Lotto-Centrale", titolo(a));
		GoogleMap m = mappa(a);
		// Four stop markers come first and the line's own marker "lin.3" comes last, which is why
		// index 4 is tapped below.
		assertEquals(Arrays.asList("frm.11006", "frm.11012", "frm.11014", "frm.11013", "lin.3"), dati(m));
		// Compared as sets, so any number of polylines passes as long as each one has the colour
		// for line "90".
		assertEquals(new HashSet<>(Arrays.asList(Utils.GetColore(2, "90"))), new HashSet<>(colori(m)));
		// The line's title marker opens the line again from its info window.
		MapView v = (MapView) a.getSupportFragmentManager().findFragmentByTag("Mappa").getView().findViewById(R.id.mapview);
		Point p = m.getProjection().toScreenLocation(m.getMarkers().get(4).getPosition());
		// The first tap selects the marker; the second lands 36 dp higher, converted to pixels by
		// density (72 px at density 2), where the next started activity shows the tap reached the
		// line.
		tocca(v, p.x, p.y);
		tocca(v, p.x, p.y - 36 * a.getResources().getDisplayMetrics().density);
		Intent di = shadowOf(a).getNextStartedActivity();
		assertEquals(MpLs.class.getName(), di.getComponent().getClassName());
		assertEquals(3, di.getIntExtra("idLinea", 0));
		menu(a, R.id.MpLsCambiaVista);
		assertEquals(Arrays.asList("Lotto", "Garibaldi", "Repubblica", "Centrale"), titoli(lista(a)));

		// Several lines are passed as ids each followed by a dot, here 1 and 2.
		a = avvia(new Intent().putExtra("ToDo", 1).putExtra("idLinee", "1.2."));
		assertEquals("Linee M1, M2", titolo(a));
		m = mappa(a);
		assertTrue(dati(m).containsAll(Arrays.asList("lin.1", "lin.2", "frm.11010", "frm.11001")));
		// The two line markers plus 13 others.
		assertEquals(13 + 2, m.getMarkers().size());
		assertTrue(colori(m).containsAll(Arrays.asList(Utils.GetColore(1, "M1"), Utils.GetColore(1, "M2"))));

		// "N" in place of ids selects the night network; only the "lin.9" marker carries data.
		a = avvia(new Intent().putExtra("ToDo", 1).putExtra("idLinee", "N"));
		assertEquals("Rete notturna", titolo(a));
		assertEquals(Arrays.asList("lin.9"), dati(mappa(a)));
		assertEquals(new HashSet<>(Arrays.asList(Utils.GetColore(2, "N25"))), new HashSet<>(colori(mappa(a))));
	}

	/** ToDo 2, from the route planner: steps, footer, map at a picked step, traffic news of the lines. */
	@Test
	public void percorso() throws Exception {
		MpLs a = avvia(new Intent().putExtra("ToDo", 2).putExtra("DatiPercorso", dati(45.4662, 9.1859)));
		assertEquals("Percorso", titolo(a));
		ListView lv = lista(a);
		assertEquals(Arrays.asList("Partenza", "Cammina", "Vai alla fermata", "Prendi la linea", "Scendi alla fermata", "Cammina", "Arrivo"), titoli(lv));
		assertEquals("Cordusio", testo(lv.getAdapter().getView(2, null, lv), R.id.ListaGenericaSottotitolo));
		// Position 7 is past the seven steps, so this is the footer that titoli leaves out.
		View piede = lv.getAdapter().getView(7, null, lv);
		assertTrue(testo(piede, R.id.PercorsoStatisticheDurata).endsWith(" min"));
		assertTrue(testo(piede, R.id.PercorsoStatisticheLunghezza).endsWith(" km"));
		assertEquals("Biglietto ordinario urbano - 2,20 \u20ac", testo(piede, R.id.PercorsoStatisticheBiglietto));

		// A step picked in the list opens the map on it.
		lv.performItemClick(lv.getAdapter().getView(4, null, lv), 4, 4);
		TestSupport.idle();
		GoogleMap m = mappa(a);
		// Four markers, but only two carry data; dati skips the others.
		assertEquals(4, m.getMarkers().size());
		assertEquals(Arrays.asList("frm.11002", "frm.11008"), dati(m));
		Marker pv = m.getMarkers().get(2);
		assertEquals("Porta Venezia", pv.getTitle());
		assertTrue(pv.isInfoWindowShown());
		assertEquals(pv.getPosition(), m.getCameraPosition().target);
		int grigio = Color.rgb(128, 128, 128);
		// Three polylines, with the middle one in a different colour from the two grey ones around
		// it.
		assertEquals(Arrays.asList(grigio, Color.rgb(227, 6, 19), grigio), colori(m));

		// Visible here because the route's lines have traffic news; search results hide the item.
		assertTrue(visibile(a, R.id.MpLsInfoTraffico));
		menu(a, R.id.MpLsInfoTraffico);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityInfoTrafficoLista.class.getName(), it.getComponent().getClassName());
		ArrayList<InfoTrafficoBase> l = it.getParcelableArrayListExtra("ListaInfoTraffico");
		assertEquals(1, l.size());
		assertEquals(3, l.get(0).Id);
	}

	/** ToDo 3, from the map's search box: a stop code, part of a name. */
	@Test
	public void ricerca() throws Exception {
		MpLs a = avvia(new Intent().putExtra("ToDo", 3).putExtra("TestoDaCercare", "11012"));
		assertEquals("Ricerca: 11012", titolo(a));
		assertEquals(Arrays.asList("Garibaldi"), titoli(lista(a)));
		// "ca" matches inside a name as well as at its start, so "Repubblica" is found beside
		// "Cairoli" and "Cadorna".
		a = avvia(new Intent().putExtra("ToDo", 3).putExtra("TestoDaCercare", "ca"));
		assertEquals(Arrays.asList("Cairoli", "Cadorna", "Repubblica"), titoli(lista(a)));
		assertFalse(visibile(a, R.id.MpLsInfoTraffico));
	}

	/**
	 * Recreated by the system while loading, after its process was gone: the load went with it,
	 * so the screen closes, as when the wait is cancelled.
	 */
	@Test
	public void recreatedWhileLoadingCloses() throws Exception {
		Intent in = new Intent(TestSupport.app(), MpLs.class).putExtra("ToDo", 3).putExtra("TestoDaCercare", "11012");
		// The load never gets to run.
		ShadowPausedAsyncTask.overrideExecutor(r -> {});
		Bundle stato = new Bundle();
		// The first instance saves its state while its load is still pending.
		Robolectric.buildActivity(MpLs.class, in).setup().saveInstanceState(stato);
		// The second instance gets that state, as a recreation by the system would.
		MpLs a = Robolectric.buildActivity(MpLs.class, in).setup(stato).get();
		TestSupport.idle();
		assertTrue(a.isFinishing());
	}

	/** ToDo 4 and 5, from the long-press placeholder: the lines and the stops within 500 m. */
	@Test
	public void vicine() throws Exception {
		MpLs a = avvia(new Intent().putExtra("ToDo", 4).putExtra("Posizione", new LatLng(45.4843, 9.1875)));
		assertEquals("Linee vicine", titolo(a));
		GoogleMap m = mappa(a);
		// The stop marker comes first, then the placeholder "sgn." at the pressed point (checked
		// at index 1), then the lines.
		List<String> attesi = Arrays.asList("frm.11012", "sgn.", "lin.2", "lin.3", "lin.4", "lin.5", "lin.6");
		assertEquals(attesi, dati(m));
		assertEquals(new LatLng(45.4843, 9.1875), m.getMarkers().get(1).getPosition());
		// A camera move, another screen over it and back, a rotation: the same markers, once each.
		m.moveCamera(CameraUpdateFactory.zoomTo(15));
		// Equal lists after this prove that neither the camera move nor pause and resume added
		// duplicate markers.
		ctrl.pause().resume();
		TestSupport.idle();
		assertEquals(attesi, dati(m));
		// The MapView's private flag is read by reflection to show that recreation destroyed the
		// old view.
		Field distrutta = MapView.class.getDeclaredField("distrutta");
		distrutta.setAccessible(true);
		MapView vista = (MapView) a.getSupportFragmentManager().findFragmentByTag("Mappa").getView().findViewById(R.id.mapview);
		ctrl.recreate();
		TestSupport.idle();
		assertTrue(distrutta.getBoolean(vista));
		// ctrl.get() now returns the new instance, so the map is looked up on it, not on a.
		assertEquals(attesi, dati(mappa(ctrl.get())));

		a = avvia(new Intent().putExtra("ToDo", 5).putExtra("Posizione", new LatLng(45.4655, 9.1865)));
		assertEquals("Fermate vicine", titolo(a));
		assertEquals(Arrays.asList("Cordusio", "Duomo", "Cairoli"), titoli(lista(a)));
	}

	/** Nothing to show: a message that closes the screen; no favourites: an empty list and a hint. */
	@Test
	public void risultatiVuoti() throws Exception {
		// A point far from every stop gives no results, and the screen closes through the dialog.
		messaggio(new Intent().putExtra("ToDo", 5).putExtra("Posizione", new LatLng(45.5380, 9.2330)), R.string.MpLs_NessunaFermataVicina);
		messaggio(new Intent().putExtra("ToDo", 2).putExtra("DatiPercorso", dati(45.5380, 9.2330)), R.string.MpLs_NessunPercorso);
		messaggio(new Intent().putExtra("ToDo", 3).putExtra("TestoDaCercare", "zzz"), R.string.MpLs_NessunaFermataTrovata);
		// With the server down the route cannot be computed; tearDown starts it again.
		StubServer.stop();
		messaggio(new Intent().putExtra("ToDo", 2).putExtra("DatiPercorso", dati(45.4662, 9.1859)), R.string.MpLs_ErroreCalcoloPercorso);

		MpLs a = avvia(new Intent().putExtra("ToDo", 0));
		assertEquals(0, titoli(lista(a)).size());
		assertEquals(a.getString(R.string.MpLs_NessunPreferito), ShadowToast.getTextOfLatestToast());
	}

	private static void messaggio(Intent in, int testo) throws Exception {
		MpLs a = avvia(in);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// "zzz" fills the message's placeholder when there is one, as in the search case;
		// String.format ignores it for messages without one.
		String atteso = a.getString(testo, "zzz");
		assertEquals(atteso, shadowOf(d).getMessage().toString());
		// The positive button is what finishes the screen.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertTrue(a.isFinishing());
	}

	/** The request as ActivityCalcolaPercorso builds it, to the planner's destination. */
	private static DatiCalcoloPercorso dati(double lat, double lng) {
		DatiCalcoloPercorso d = new DatiCalcoloPercorso();
		d.Partenza = "Via Dante, 5, Milano";
		d.Arrivo = "Posizione attuale";
		d.StartCoord = new LatLng(lat, lng);
		d.EndCoord = new LatLng(45.4792, 9.2087);
		// The current time, so the planner plans from now.
		d.Data = Calendar.getInstance().getTime();
		d.Transport = '1';
		// Least walking: the M1 ride, whatever the clock says of the waits.
		d.Options = '1';
		return d;
	}

	/**
	 * Holds the controller from the latest avvia; vicine uses it to pause, resume and recreate.
	 */
	private static ActivityController<MpLs> ctrl;

	private static MpLs avvia(Intent in) throws Exception {
		ctrl = Robolectric.buildActivity(MpLs.class, in.setClass(TestSupport.app(), MpLs.class)).setup();
		final MpLs a = ctrl.get();
		// Loading ends either in the "Lista" fragment or in one tagged "D0", the path messaggio
		// expects to show a dialog.
		TestSupport.idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("Lista") != null
				|| a.getSupportFragmentManager().findFragmentByTag("D0") != null);
		return a;
	}

	private static String titolo(MpLs a) {
		return a.getSupportActionBar().getTitle().toString();
	}

	private static ListView lista(MpLs a) {
		return (ListView) a.getSupportFragmentManager().findFragmentByTag("Lista").getView().findViewById(android.R.id.list);
	}

	private static List<String> titoli(ListView lv) {
		List<String> l = new ArrayList<>();
		// Stops before the footer rows, so route statistics are never read as titles.
		for (int i = 0; i < lv.getCount() - lv.getFooterViewsCount(); i++)
			l.add(testo(lv.getAdapter().getView(i, null, lv), R.id.ListaGenericaTitolo));
		return l;
	}

	private static String testo(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static GoogleMap mappa(MpLs a) {
		View v = a.getSupportFragmentManager().findFragmentByTag("Mappa").getView();
		// Fails with a clear message when the "Mappa" fragment has no view yet.
		assertNotNull("map not shown", v);
		return ((MapView) v.findViewById(R.id.mapview)).getExtendedMap();
	}

	/** The data of the markers that carry some, in the order they were added. */
	private static List<String> dati(GoogleMap m) {
		List<String> l = new ArrayList<>();
		for (Marker k : m.getMarkers())
			if (k.getData() != null)
				l.add(k.getData().toString());
		return l;
	}

	/** The polylines' colours (the stand-in keeps them to itself). */
	private static List<Integer> colori(GoogleMap m) throws Exception {
		// The polylines sit in GoogleMap's private field "linee"; each colour is read from the
		// element's "colore" field.
		Field f = GoogleMap.class.getDeclaredField("linee");
		f.setAccessible(true);
		List<Integer> l = new ArrayList<>();
		for (Object p : (List<?>) f.get(m)) {
			Field c = p.getClass().getDeclaredField("colore");
			c.setAccessible(true);
			l.add((Integer) c.get(p));
		}
		return l;
	}

	private static boolean visibile(MpLs a, int id) {
		// A fresh menu is created and prepared on each call, so visibility reflects the activity's
		// current state.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isVisible();
	}

	private static void menu(MpLs a, int id) {
		// Checks the item is visible first, so a hidden item fails instead of being clicked.
		assertTrue(visibile(a, id));
		shadowOf(a).clickMenuItem(id);
		TestSupport.idle();
	}

	private static void tocco(View v, int azione, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down and event time are equal and the meta state is 0.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, azione, x, y, 0));
	}

	private static void tocca(View v, float x, float y) {
		tocco(v, MotionEvent.ACTION_DOWN, x, y);
		tocco(v, MotionEvent.ACTION_UP, x, y);
		// Idling after the up event runs the click handlers the view has posted.
		TestSupport.idle();
	}
}
