/*
 * Opens ActivityDettagliFermata with the stop code, name and LatLng extras used by FragmentMappa's
 * info window, against a started server and a filled database. It then works on the ListFragment
 * held in DettagliFermataContainer. Helpers find a row by the line number that
 * AdapterDettaglioFermata holds, read the waiting-time text of laid-out rows, tap a row and one
 * entry of its popup, and run toolbar menu items. Tests check live and failed waiting times, the
 * favourite flag in the database, the tutorial steps, and the intents started for the planner, the
 * PDF viewer, the line map and traffic news. They also check dialog fragments found by tag. Some
 * tests change the database through OpenHelperManager, or stop StubServer, before opening the
 * stop.
 */
package it.daltavex.atmmilano;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;

import cx.hell.android.pdfview.OpenFileActivity;
import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.FermataLinea;
import it.daltavex.ATMApi.InfoTrafficoBase;
import it.daltavex.ATMApi.Linea;
import it.daltavex.TestSupport;
import it.daltavex.adapters.AdapterDettaglioFermata;
import it.daltavex.stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Stop details as the map's info window opens them, and the popup of a line row. */
@RunWith(RobolectricTestRunner.class)
public class DettagliFermataTest {

	/**
	 * Replaced on every apri, so after a reopen the assertions run against the new activity.
	 */
	private ActivityDettagliFermata act;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.startServer();
		// The server and database are ready before any stop is opened.
		TestSupport.fillDatabase();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	/** As FragmentMappa's info-window click builds it. */
	private ListView apri(int cod, String nome, double lat, double lng) {
		Intent in = new Intent(TestSupport.app(), ActivityDettagliFermata.class);
		in.putExtra("IdFermata", cod);
		in.putExtra("NomeFermata", nome);
		in.putExtra("Loc", new LatLng(lat, lng));
		act = Robolectric.buildActivity(ActivityDettagliFermata.class, in).setup().get();
		TestSupport.idle();
		// The rows live in the ListFragment added to DettagliFermataContainer.
		return ((ListFragment) act.getSupportFragmentManager().findFragmentById(R.id.DettagliFermataContainer)).getListView();
	}

	private ListView apriDuomo() {
		// Stop 11001, at the coordinates later expected as the planner's Start and End.
		return apri(11001, "Duomo", 45.4642, 9.19);
	}

	private static String testo(ListView l, int pos, int id) {
		// Children are indexed from the first visible position; a row that is not laid out gives
		// null.
		View riga = l.getChildAt(pos - l.getFirstVisiblePosition());
		TextView t = riga == null ? null : (TextView) riga.findViewById(id);
		// A missing or hidden TextView also gives null, which callers read as "no text shown".
		return t == null || t.getVisibility() != View.VISIBLE ? null : t.getText().toString();
	}

	private static int riga(ListView l, String numero) {
		for (int i = 0; i < l.getCount(); i++) {
			// Rows without a Linea are skipped; an unknown number fails with an AssertionError.
			Linea lin = ((AdapterDettaglioFermata) l.getAdapter()).getLinea(i);
			if (lin != null && lin.DescrizioneNumero.equals(numero))
				return i;
		}
		throw new AssertionError("no line " + numero);
	}

	private static boolean tutti(ListView l, String regex) {
		for (int i = 0; i < l.getCount(); i++) {
			String t = testo(l, i, R.id.ListItemDettFermataTempoAttesa);
			if (t == null || !t.matches(regex))
				return false;
		}
		// True only when every row shows matching waiting time text; an empty list is false, so
		// idleUntil keeps waiting while rows load.
		return l.getCount() > 0;
	}

	/** Taps the row of the line, then the popup's entry (0 timetable, 1 route, 2 traffic news). */
	private void scegli(ListView l, String numero, int voce) {
		int pos = riga(l, numero);
		// The item id is passed as 0; the row's own view is used so the click reaches the
		// adapter's handler.
		l.performItemClick(l.getChildAt(pos - l.getFirstVisiblePosition()), pos, 0);
		PopupWindow p = shadowOf(TestSupport.app()).getLatestPopupWindow();
		assertTrue(p.isShowing());
		((ViewGroup) p.getContentView()).getChildAt(voce).performClick();
		// Choosing an entry must close the popup.
		assertFalse(p.isShowing());
		TestSupport.idle();
	}

	private Toolbar barra() {
		return (Toolbar) act.findViewById(R.id.action_bar);
	}

	private boolean visibile(int id) {
		// Reads visibility from the activity's toolbar menu rather than from an options-menu
		// shadow.
		return barra().getMenu().findItem(id).isVisible();
	}

	private void menu(int id) {
		// performIdentifierAction returns true only when the item exists and was handled.
		assertTrue(barra().getMenu().performIdentifierAction(id, 0));
		TestSupport.idle();
	}

	/** Lines of the stop with live waiting times from the server. */
	@Test
	public void showsLinesWithWaitingTimes() throws Exception {
		final ListView l = apriDuomo();
		// Times come from the server, so the test idles until every row shows a "N min" value.
		TestSupport.idleUntil(() -> tutti(l, "\\d+ min"));
		assertEquals("Dettagli fermata Duomo", act.getTitle().toString());
		assertEquals(3, l.getCount());
		// The number column shows the line followed by " -> ", and the description column shows
		// its destination.
		assertEquals("M1 -> ", testo(l, riga(l, "M1"), R.id.ListItemDettFermataNumeroLinea));
		assertEquals("Loreto", testo(l, riga(l, "M1"), R.id.ListItemDettFermataDescrizioneLinea));
	}

	/** A stop the database links to no line: one row per downloaded time, also for a line the database lacks. */
	@Test
	public void stopWithoutLinesShowsDownloadedTimes() throws Exception {
		AtmDb db = OpenHelperManager.getHelper(TestSupport.app(), AtmDb.class);
		// Removes the stop's FermataLinea links and Linea 1 before opening; releaseHelper balances
		// the getHelper above.
		db.getFermataLineaDao().delete(db.getFermataLineaDao().queryForEq("CodFermata", 11001));
		db.getLineaDao().deleteById(1);
		OpenHelperManager.releaseHelper();

		final ListView l = apriDuomo();
		TestSupport.idleUntil(() -> tutti(l, "\\d+ min"));
		// The three rows now come only from the downloaded times.
		assertEquals(3, l.getCount());
	}

	/** Unreachable server: "download failed" (and no timetable); refresh once it is back shows the times. */
	@Test
	public void unreachableServerThenRefresh() throws Exception {
		final ListView l;
		// Stopped before opening, so every request fails; the finally block restarts the server
		// even if an assertion throws.
		StubServer.stop();
		try {
			l = apriDuomo();
			TestSupport.idleUntil(() -> tutti(l, "Non disponibile"));
			scegli(l, "M1", 0);
			TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
			// A failed download makes the timetable entry show a toast instead of starting an
			// activity.
			assertEquals("Tabella oraria non disponibile.", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(act).getNextStartedActivity());
		} finally {
			StubServer.start();
		}
		// Refresh reloads the same list in place, and the activity is not rebuilt.
		menu(R.id.FermataRefresh);
		TestSupport.idleUntil(() -> tutti(l, "\\d+ min"));
	}

	/** Add to favourites and remove again: the database follows and the menu item switches. */
	@Test
	public void favouriteAddAndRemove() throws Exception {
		apriDuomo();
		assertTrue(visibile(R.id.FermataAddPreferito));
		assertFalse(visibile(R.id.FermataRemovePreferito));
		menu(R.id.FermataAddPreferito);
		// Adding stores IsPreferito as 1 or more, and removing stores -1; the two menu items swap
		// visibility each time.
		assertTrue(act.getDb().getFermataDao().queryForId(11001).IsPreferito >= 1);
		assertFalse(visibile(R.id.FermataAddPreferito));
		assertTrue(visibile(R.id.FermataRemovePreferito));

		// A new activity shows the Remove item, so the favourite state is read back from the
		// database.
		apriDuomo();
		assertTrue(visibile(R.id.FermataRemovePreferito));
		menu(R.id.FermataRemovePreferito);
		assertEquals(-1, act.getDb().getFermataDao().queryForId(11001).IsPreferito);
		assertTrue(visibile(R.id.FermataAddPreferito));
		assertFalse(visibile(R.id.FermataRemovePreferito));
	}

	/** The tutorial: a row of the lines first, then the favourite button in the bar. */
	@Test
	public void tutorialRowThenFavouriteButton() throws Exception {
		apriDuomo();
		// The looper is advanced 2.1 s of virtual time before the first tutorial step is read,
		// then 1 s after its button is pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(act.getString(R.string.Showcase_stop_details_title), TestSupport.passoTutorial(act));
		act.getWindow().getDecorView().findViewById(R.id.showcase_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(act.getString(R.string.Showcase_favorite_title), TestSupport.passoTutorial(act));
	}

	/** Plan a route from and to the stop: the planner opens with it filled in. */
	@Test
	public void planRouteFromAndToStop() throws Exception {
		apriDuomo();
		menu(R.id.FermataCalcolaPercorsoDa);
		Intent da = shadowOf(act).getNextStartedActivity();
		// Each menu item passes the stop's LatLng as "Start" or "End", and the planner shows the
		// stop name in the matching field.
		assertEquals(new LatLng(45.4642, 9.19), da.getParcelableExtra("Start"));
		ActivityCalcolaPercorso p = Robolectric.buildActivity(ActivityCalcolaPercorso.class, da).setup().get();
		assertEquals("Duomo", ((TextView) p.findViewById(R.id.PercorsoPartenzaIndirizzo)).getText().toString());

		menu(R.id.FermataCalcolaPercorsoA);
		Intent a = shadowOf(act).getNextStartedActivity();
		assertEquals(new LatLng(45.4642, 9.19), a.getParcelableExtra("End"));
		p = Robolectric.buildActivity(ActivityCalcolaPercorso.class, a).setup().get();
		assertEquals("Duomo", ((TextView) p.findViewById(R.id.PercorsoDestinazioneIndirizzo)).getText().toString());
	}

	/** "Timetable" downloads the stop's PDF and opens it in the viewer. */
	@Test
	public void timetableOpensPdfInViewer() throws Exception {
		final ListView l = apriDuomo();
		TestSupport.idleUntil(() -> l.getCount() == 3);
		scegli(l, "M1", 0);
		// The PDF is downloaded first, so the test idles until the viewer intent has been started.
		TestSupport.idleUntil(() -> shadowOf(act).peekNextStartedActivity() != null);
		Intent v = shadowOf(act).getNextStartedActivity();
		assertEquals(OpenFileActivity.class.getName(), v.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, v.getAction());
		assertEquals("application/pdf", v.getType());
		Uri uri = v.getData();
		assertEquals("file", uri.getScheme());
		byte[] inizio = new byte[5];
		FileInputStream in = new FileInputStream(new File(uri.getPath()));
		in.read(inizio);
		in.close();
		// The file named by the file URI must start with the five-byte PDF signature.
		assertEquals("%PDF-", new String(inizio, "ISO-8859-1"));
	}

	/**
	 * The popup's other branches: a suburban line gets the Trenord notice, M11 no timetable,
	 * "route" the line map, "traffic news" the line's notices or a "none" dialog.
	 */
	@Test
	public void linePopupBranches() throws Exception {
		AtmDb db = OpenHelperManager.getHelper(TestSupport.app(), AtmDb.class);
		// Adds line M11 (id 90) and links it to stop 11001, so Duomo then lists four rows.
		Linea m11 = new Linea();
		m11.Id = 90; m11.IdATMApp = 390; m11.DescrizioneNumero = "M11"; m11.Dest = "Sesto"; m11.TipoLinea = 1; m11.Main = 1;
		db.getLineaDao().create(m11);
		FermataLinea fl = new FermataLinea();
		fl.Id = 900; fl.IDLinea = 90; fl.CodFermata = 11001; fl.NumeroFermata = 1;
		db.getFermataLineaDao().create(fl);
		OpenHelperManager.releaseHelper();

		final ListView g = apri(11012, "Garibaldi", 45.4843, 9.1875);
		// Garibaldi, stop 11012, lists five rows, including S5.
		TestSupport.idleUntil(() -> g.getCount() == 5);
		scegli(g, "S5", 0);
		// For S5, both the timetable and the traffic news entries show the Trenord notice under
		// the tag "DTrenord".
		assertDialog(R.string.Utils_TrenordTesto, "DTrenord");
		scegli(g, "S5", 2);
		assertDialog(R.string.Utils_TrenordTesto, "DTrenord");

		final ListView l = apriDuomo();
		TestSupport.idleUntil(() -> l.getCount() == 4);
		scegli(l, "M11", 0);
		// For M11, the timetable entry does nothing: no task fragment, no dialog and no started
		// activity.
		assertNull(act.getSupportFragmentManager().findFragmentByTag("TaskFrag"));
		assertNull(act.getSupportFragmentManager().findFragmentByTag("DTrenord"));
		assertNull(shadowOf(act).getNextStartedActivity());
		scegli(l, "M11", 2);
		// M11 has no traffic news, so a dialog tagged "D0" says so.
		assertDialog(R.string.dialog_no_infotraffic, "D0");

		scegli(l, "M1", 1);
		Intent mappa = shadowOf(act).getNextStartedActivity();
		assertEquals(MpLs.class.getName(), mappa.getComponent().getClassName());
		assertEquals(1, mappa.getIntExtra("ToDo", -1));
		assertEquals(1, mappa.getIntExtra("idLinea", -1));

		scegli(l, "M1", 2);
		Intent info = shadowOf(act).getNextStartedActivity();
		// M1's traffic news is passed as a parcelable list holding one notice, Id 3, which the
		// opened list shows by title.
		ArrayList<InfoTrafficoBase> lista = info.getParcelableArrayListExtra("ListaInfoTraffico");
		assertEquals(1, lista.size());
		assertEquals(3, lista.get(0).Id);
		ActivityInfoTrafficoLista it = Robolectric.buildActivity(ActivityInfoTrafficoLista.class, info).setup().get();
		TestSupport.idle();
		ListView li = ((ListFragment) it.getSupportFragmentManager().findFragmentById(R.id.ContainerInfotraffico)).getListView();
		assertEquals(1, li.getCount());
		assertEquals(lista.get(0).Titolo, testo(li, 0, R.id.ListaInfotrafficoTitolo));
	}

	/** The dialog shown under the tag holds the given message; it is then closed. */
	private void assertDialog(int messaggio, String tag) {
		Fragment f = act.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(f);
		// The message is read from the TextView with id android.R.id.message inside the
		// DialogFragment's dialog.
		TextView t = (TextView) ((android.support.v4.app.DialogFragment) f).getDialog().findViewById(android.R.id.message);
		assertEquals(act.getString(messaggio), t.getText().toString());
		((android.support.v4.app.DialogFragment) f).dismiss();
		// Idling lets the dismissal take effect before the next check on a tag.
		TestSupport.idle();
	}
}
