/*
 * Robolectric tests for the lines list in Main (FragmentPercorsi) and the favourites list in MpLs,
 * driven largely by real MotionEvents so the custom list views handle the touches themselves.
 * setUp fills the database by calling DownloadDatabaseService.HandleIntent directly, keeps its
 * helper in db and marks the tutorial steps seen. apriLinee and apriPreferiti open each screen and
 * wait for asynchronous loads with TestSupport.idleUntil. riga and posizione translate between
 * positions in LisL and on-screen children, and mappaAperta checks the map activity a tap starts.
 * Tests that need extra lines or favourites write them into db before opening the screen.
 */
package it.daltavex.atmmilano;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.AtmDbUtils;
import it.daltavex.ATMApi.FermataBase;
import it.daltavex.ATMApi.Linea;
import it.daltavex.ATMApi.Percorso;
import it.daltavex.TestSupport;
import it.daltavex.Utility.Utils;
import it.daltavex.adapters.AdapterLineePercorso;
import it.daltavex.adapters.AdapterTempoAttesaFermata;
import it.daltavex.baseclasses.ExpandableDraggableListView;
import it.daltavex.baseclasses.ExpandableListView;
import it.daltavex.baseclasses.NaturalOrderComparator;
import it.daltavex.helpers.DownloadDatabaseService;
import it.daltavex.stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The lines list (FragmentPercorsi in Main) and the favourites list (FragmentListaFermate in MpLs). */
@RunWith(RobolectricTestRunner.class)
public class ListeTest {

	/**
	 * The service's own helper, so rows created here land in the database the screens read.
	 */
	private AtmDb db;
	private Main main;
	/**
	 * Set by apriLinee; its LisL holds the sorted lines the list shows.
	 */
	private FragmentPercorsi linee;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.startServer();
		DownloadDatabaseService s = Robolectric.buildService(DownloadDatabaseService.class).create().get();
		// Runs the download inline on a plain Intent; the server TestSupport started supplies the
		// data.
		s.HandleIntent(new Intent(), 1);
		db = s.getHelper();
		// Steps 0, 1, 2 and 9 are marked shown so Main starts without its tutorial.
		for (int n : new int[] {0, 1, 2, 9})
			Utils.SetShowcaseShown(TestSupport.app(), n);
	}

	@After
	public void tearDown() throws Exception {
		// favouriteShowsWaitingTimesAndTapRefreshes stops the server; starting it again here
		// leaves it running for the next test even if that test failed midway.
		StubServer.start();
		TestSupport.reset();
		// Showing the lines leaves Main's tab to restore at 1.
		Main.TabToShowRes = -1;
	}

	/** Main, then "lines" from the navigation dropdown. */
	private ExpandableListView apriLinee() {
		// Launched as the launcher would launch it; navigation entry 1 then replaces the map with
		// the lines list.
		main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		main.onNavigationItemSelected(1, 1);
		disponi();
		linee = (FragmentPercorsi) main.getSupportFragmentManager().findFragmentById(R.id.MainContainer);
		return (ExpandableListView) linee.getView().findViewById(android.R.id.list);
	}

	/** Lets a frame run, so changed views are laid out. */
	private static void disponi() {
		// Advances the clock as well as running posted work, so layout steps due within 20 ms also
		// run.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private View riga(ListView l, int pos) {
		// getChildAt takes a child index, so the first visible position is subtracted; a row
		// scrolled out of view gives null.
		return l.getChildAt(pos - l.getFirstVisiblePosition());
	}

	private int posizione(String numero) {
		// Linear search by line number in the fragment's model; -1 when the number is absent.
		for (int i = 0; i < linee.LisL.size(); i++)
			if (numero.equals(linee.LisL.get(i).DescrizioneNumero))
				return i;
		return -1;
	}

	/** Opens the line's row with a tap on its expand button and waits for its directions. */
	private ListView espandi(ExpandableListView l, String numero) throws Exception {
		View b = riga(l, posizione(numero)).findViewById(R.id.expandable_toggle_button);
		int[] pb = new int[2], pl = new int[2];
		b.getLocationInWindow(pb);
		l.getLocationInWindow(pl);
		// Converts the button's window position into the list's coordinates and aims at its
		// centre, e.g. a 40-wide button at window x 300 in a list at x 0 gives x 320.
		float x = pb[0] - pl[0] + b.getWidth() / 2f, y = pb[1] - pl[1] + b.getHeight() / 2f;
		// Down then up on the list itself, rather than performClick on the button, so the list's
		// own touch handling decides what the tap does.
		tocca(l, MotionEvent.ACTION_DOWN, x, y);
		tocca(l, MotionEvent.ACTION_UP, x, y);
		TestSupport.idle();
		// The row is looked up again after idling because the list may have rebound or moved it.
		final ListView dir = (ListView) riga(l, posizione(numero)).findViewById(R.id.Lista);
		// An item id other than -1 means the directions have loaded.
		TestSupport.idleUntil(() -> dir.getAdapter().getItemId(0) != -1);
		disponi();
		return dir;
	}

	private static void tocca(View v, int azione, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Each event gets the current uptime as both down time and event time, with no meta state.
		MotionEvent ev = MotionEvent.obtain(t, t, azione, x, y, 0);
		v.dispatchTouchEvent(ev);
		// recycle returns the event to the pool once dispatched, so it must not be used
		// afterwards.
		ev.recycle();
	}

	private Intent mappaAperta() {
		Intent in = shadowOf(main).getNextStartedActivity();
		assertEquals(MpLs.class.getName(), in.getComponent().getClassName());
		assertEquals(1, in.getIntExtra("ToDo", -1));
		return in;
	}

	@Test
	public void naturalOrderReadsDigitRunsAsNumbers() {
		NaturalOrderComparator c = new NaturalOrderComparator();
		assertTrue(c.compare("2", "10") < 0);
		assertTrue(c.compare("90", "91") < 0);
		// Digit runs compare as numbers, so N25 follows N3 because 25 > 3.
		assertTrue(c.compare("N25", "N3") > 0);
		assertEquals(0, c.compare("90", "90"));
	}

	/** Metro map first, then metro, tram, train and bus lines, numbers in natural order; the index jumps. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void linesSortedByKindAndNumberAndIndexJumps() throws Exception {
		// Twelve extra bus routes in scrambled order with ids from 100, so the sort has work to do
		// and the list is long enough for index jumps.
		String[] bus = {"N24", "2", "91", "10", "N3", "92", "93", "94", "95", "96", "97", "98"};
		for (int i = 0; i < bus.length; i++) {
			Percorso p = new Percorso();
			p.Id = 100 + i;
			p.TipoLinea = 2;
			p.DescrizioneNumero = bus[i];
			db.getPercorsoDao().create(p);
		}
		ExpandableListView l = apriLinee();

		List<String> attesi = Arrays.asList("@", "M1", "M2", "1", "S5", "2", "10", "90", "91", "92", "93", "94", "95", "96", "97", "98", "N3", "N24");
		List<String> numeri = new ArrayList<String>();
		// Only the expected numbers are kept, so other routes in the fixture data do not affect
		// the order check.
		for (Percorso p : linee.LisL)
			if (attesi.contains(p.DescrizioneNumero))
				numeri.add(p.DescrizioneNumero);
		assertEquals(attesi, numeri);

		// The index: 12 labels (Metro, Tram, Treni, Bus, 40 ... 200) along the right edge.
		float d = main.getResources().getDisplayMetrics().density;
		// The index strip is probed 6 dp in from the right edge.
		float x = l.getWidth() - 6 * d;
		// Twelve equal sections share the list height minus 4 dp of padding at the top and 4 dp at
		// the bottom.
		float passo = (l.getHeight() - 8 * d) / 12;
		int[][] salti = {{1, posizione("1")}, {3, posizione("2")}, {9, posizione("90")}, {2, posizione("S5")}};
		for (int[] a : salti) {
			// Centre of section a[0]: for section 9 that is 4 dp plus 9.5 section heights down.
			float y = 4 * d + passo * (a[0] + 0.5f);
			tocca(l, MotionEvent.ACTION_DOWN, x, y);
			tocca(l, MotionEvent.ACTION_UP, x, y);
			disponi();
			assertEquals("section " + a[0], a[1], l.getFirstVisiblePosition());
		}
	}

	/** Opening a bus line loads its two directions; tapping one opens that line's map. A metro row opens at once. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void expandingLineShowsDirectionsAndTapOpensItsMap() throws Exception {
		ExpandableListView l = apriLinee();
		View r = riga(l, posizione("90")).findViewById(R.id.expandable);
		// The row is collapsed before the tap.
		assertEquals(View.GONE, r.getVisibility());
		ListView dir = espandi(l, "90");
		assertEquals(View.VISIBLE, r.getVisibility());
		assertEquals(2, dir.getAdapter().getCount());
		assertEquals("Lotto-Centrale", testo(dir.getAdapter().getView(0, null, dir), R.id.LineaTitolo));
		assertEquals("Centrale-Lotto", testo(dir.getAdapter().getView(1, null, dir), R.id.LineaTitolo));
		// Expanding a bus row must not start any activity.
		assertNull(shadowOf(main).getNextStartedActivity());

		// The open row's directions list taking focus must not start an endless relayout with the lines list.
		dir.requestFocus();
		// Runs at most 1000 tasks one by one; if layout keeps reposting itself the looper is still
		// busy afterwards and the assertion fails instead of hanging.
		for (int n = 0; n < 1000 && !shadowOf(getMainLooper()).isIdle(); n++)
			shadowOf(getMainLooper()).runOneTask();
		assertTrue("the main looper settles", shadowOf(getMainLooper()).isIdle());

		// Position 1 is the second direction, which opens the map for line id 4.
		dir.performItemClick(dir.getChildAt(0), 1, dir.getAdapter().getItemId(1));
		assertEquals(4, mappaAperta().getIntExtra("idLinea", -1));

		// The metro row's toggle opens the map at once instead of expanding, here for line id 2.
		riga(l, posizione("M2")).findViewById(R.id.expandable_toggle_button).performClick();
		assertEquals(2, mappaAperta().getIntExtra("idLinea", -1));
	}

	/** With every direction shown only the main ones are bold, also on a row reused from a main one. */
	@Test
	public void allDirectionsBoldOnlyTheMainOnes() throws Exception {
		Linea corta = new Linea();
		// An extra direction, id 10, on percorso 3 with Dir 1 and Main left unset; with
		// ShowAllLines on, the adapter for percorso 3 lists three rows.
		corta.Id = 10; corta.IdATMApp = 310; corta.DescrizioneNumero = "90"; corta.Descrizione = "Lotto-Duomo"; corta.IdPercorso = 3; corta.TipoLinea = 2; corta.Dir = 1;
		db.getLineaDao().create(corta);
		// commit rather than apply, so the value is written before the adapter reads it.
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("ShowAllLines", true).commit();
		apriLinee();
		// Built directly rather than taken from the list, so the three rows can be rendered one at
		// a time.
		final AdapterLineePercorso a = new AdapterLineePercorso(main, 3);
		a.StartLoader();
		TestSupport.idleUntil(() -> a.getItemId(0) != -1);
		assertEquals(3, a.getCount());
		ListView lv = new ListView(main);
		View r = null;
		for (int i = 0; i < 3; i++) {
			// Passing the previous row back as the convert view makes each row reuse the last one,
			// so a view styled bold must lose the bold when it shows id 10.
			r = a.getView(i, r, lv);
			// Bold exactly when the id is not 10.
			assertEquals(a.getItemId(i) != 10, ((TextView) r.findViewById(R.id.LineaTitolo)).getTypeface().getStyle() == Typeface.BOLD);
		}
	}

	/** A long press starts a selection, taps add and remove lines, "show" opens them together; the menu item starts it too. */
	@Test
	public void longPressSelectsLinesAndShowOpensThemTogether() throws Exception {
		ExpandableListView l = apriLinee();
		ListView bus = espandi(l, "90");
		ListView treno = espandi(l, "S5");

		View prima = bus.getChildAt(0);
		float x = prima.getWidth() / 2f, y = prima.getTop() + prima.getHeight() / 2f;
		tocca(bus, MotionEvent.ACTION_DOWN, x, y);
		// Holding past the long-press timeout, with 200 ms of margin, before lifting turns the
		// touch into a long press, which starts the action mode with one line selected.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		tocca(bus, MotionEvent.ACTION_UP, x, y);
		assertNotNull(linee.actionMode);
		assertEquals("1", linee.actionMode.getTitle().toString());

		// The count goes from 1 to 2 with the train's direction, to 3 with the bus's second
		// direction, then back to 2 when that direction is tapped again.
		treno.performItemClick(treno.getChildAt(0), 1, treno.getAdapter().getItemId(1));
		bus.performItemClick(bus.getChildAt(0), 1, bus.getAdapter().getItemId(1));
		bus.performItemClick(bus.getChildAt(0), 1, bus.getAdapter().getItemId(1));
		assertEquals("2", linee.actionMode.getTitle().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
		// Runs the "show" action; the map gets the selected line ids, each followed by ".", here
		// "3.6.", and the action mode ends.
		assertTrue(linee.actionMode.getMenu().performIdentifierAction(R.id.PercorsiMostraLinee, 0));
		assertEquals("3.6.", mappaAperta().getStringExtra("idLinee"));
		assertNull(linee.actionMode);

		// "Select" from the menu: a tap selects; taking the last line away ends the selection.
		shadowOf(main).clickMenuItem(R.id.PercorsiSeleziona);
		// The menu item starts an empty selection.
		assertNotNull(linee.actionMode);
		bus.performItemClick(bus.getChildAt(0), 0, bus.getAdapter().getItemId(0));
		assertEquals("1", linee.actionMode.getTitle().toString());
		bus.performItemClick(bus.getChildAt(0), 0, bus.getAdapter().getItemId(0));
		// Removing the only selected line ends the action mode without opening anything.
		assertNull(linee.actionMode);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void nightNetworkItemOpensNightLines() {
		apriLinee();
		shadowOf(main).clickMenuItem(R.id.PercorsiReteNotturna);
		// The night network entry passes "N" instead of line ids.
		assertEquals("N", mappaAperta().getStringExtra("idLinee"));
	}

	/** Favourites as navigation entry 3 opens them, once rows and waiting times are loaded. */
	private ExpandableDraggableListView apriPreferiti(final int righe) throws Exception {
		final ActivityController<MpLs> c = Robolectric.buildActivity(MpLs.class,
				new Intent(TestSupport.app(), MpLs.class).putExtra("ToDo", 0)).setup();
		// Waits for the fragment tagged Lista; the next wait also needs every shown row's
		// waiting-time adapter to hold LisTempi and the shown row count to equal righe.
		TestSupport.idleUntil(() -> c.get().getSupportFragmentManager().findFragmentByTag("Lista") != null);
		disponi();
		final ExpandableDraggableListView l = (ExpandableDraggableListView) c.get().findViewById(android.R.id.list);
		TestSupport.idleUntil(() -> {
			// Layout runs inside the condition so rows added by loading are attached before they
			// are counted.
			disponi();
			for (int i = 0; i < l.getChildCount(); i++)
				if (((AdapterTempoAttesaFermata) ((ListView) l.getChildAt(i).findViewById(R.id.ListaGenericaListView)).getAdapter()).LisTempi == null)
					return false;
			return l.getChildCount() == righe;
		});
		disponi();
		return l;
	}

	private static String testo(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String titolo(ListView l, int pos) {
		return testo(l.getChildAt(pos), R.id.ListaGenericaTitolo);
	}

	private static float[] centro(ViewGroup l, View v) {
		// The view's drawing rect is offset into the list's coordinates, giving a touch point at
		// that view's centre inside the list.
		Rect r = new Rect();
		v.getDrawingRect(r);
		l.offsetDescendantRectToMyCoords(v, r);
		return new float[] {r.exactCenterX(), r.exactCenterY()};
	}

	/** Dragging a stop's icon moves it; the order is saved and the list comes back in it. Dragging its title does not. */
	@Test
	public void favouritesReorderByDraggingTheIcon() throws Exception {
		AtmDbUtils.AggiungiFermataPreferito(db, 11001);
		AtmDbUtils.AggiungiFermataPreferito(db, 11012);
		AtmDbUtils.AggiungiFermataPreferito(db, 11013);
		ExpandableDraggableListView l = apriPreferiti(3);
		// Duomo is first before any drag.
		assertEquals("Duomo", titolo(l, 0));

		float[] titolo = centro(l, l.getChildAt(0).findViewById(R.id.ListaGenericaTitolo));
		float[] icona = centro(l, l.getChildAt(0).findViewById(R.id.ListaGenericaImage));
		float[] fine = centro(l, l.getChildAt(2).findViewById(R.id.ListaGenericaImage));
		// The same drag runs twice: from the title, which must not move the stop, then from the
		// icon, which must; both end on the third row's icon after two MOVE steps.
		for (float[] inizio : new float[][] {titolo, icona}) {
			tocca(l, MotionEvent.ACTION_DOWN, inizio[0], inizio[1]);
			tocca(l, MotionEvent.ACTION_MOVE, inizio[0], (inizio[1] + fine[1]) / 2);
			tocca(l, MotionEvent.ACTION_MOVE, inizio[0], fine[1]);
			tocca(l, MotionEvent.ACTION_UP, inizio[0], fine[1]);
			disponi();
		}

		List<Integer> codici = new ArrayList<Integer>();
		// The saved order, as GetPreferiti returns it, must be 11013, 11012, 11001.
		for (FermataBase f : AtmDbUtils.GetPreferiti(db))
			codici.add(f.CodFermata);
		assertEquals(Arrays.asList(11013, 11012, 11001), codici);
		assertEquals("Centrale", titolo(l, 0));
		assertEquals("Duomo", titolo(l, 2));

		// Reopening builds the list from the saved order and must show the same arrangement.
		l = apriPreferiti(3);
		assertEquals("Centrale", titolo(l, 0));
		assertEquals("Duomo", titolo(l, 2));
	}

	/** A favourite opens on its waiting times; the button closes and reopens them; a tap reloads them, also after a failure. */
	@Test
	public void favouriteShowsWaitingTimesAndTapRefreshes() throws Exception {
		AtmDbUtils.AggiungiFermataPreferito(db, 11012);
		ExpandableDraggableListView l = apriPreferiti(1);
		View r = l.getChildAt(0);
		final ListView tempi = (ListView) r.findViewById(R.id.ListaGenericaListView);
		final AdapterTempoAttesaFermata a = (AdapterTempoAttesaFermata) tempi.getAdapter();
		// The only favourite opens already expanded.
		assertEquals(View.VISIBLE, r.findViewById(R.id.expandable).getVisibility());
		final int righe = a.getCount();
		assertTrue(righe > 0);
		// Each waiting-time row's line text contains "->".
		assertTrue(testo(a.getView(0, null, tempi), R.id.TempiAttesaLinea).contains("->"));

		r.findViewById(R.id.expandable_toggle_button).performClick();
		assertEquals(View.GONE, r.findViewById(R.id.expandable).getVisibility());
		r.findViewById(R.id.expandable_toggle_button).performClick();
		assertEquals(View.VISIBLE, r.findViewById(R.id.expandable).getVisibility());

		final String errore = TestSupport.app().getString(R.string.dialog_err_download_title);
		// With the server stopped, a tap clears LisTempi at once, and the first row later shows
		// the download-error title.
		StubServer.stop();
		tempi.performItemClick(tempi.getChildAt(0), 0, 0);
		assertNull(a.LisTempi);
		TestSupport.idleUntil(() -> errore.equals(testo(a.getView(0, null, tempi), R.id.TempiAttesaLinea)));

		// Once the server runs again, a tap reloads the times and the row count matches the first
		// load.
		StubServer.start();
		tempi.performItemClick(tempi.getChildAt(0), 0, 0);
		TestSupport.idleUntil(() -> a.LisTempi != null);
		assertEquals(righe, a.getCount());
	}
}
