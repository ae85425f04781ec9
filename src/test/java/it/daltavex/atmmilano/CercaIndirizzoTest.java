/*
 * Exercises ActivityCercaIndirizzo, against a started server and a filled database, as Main,
 * ActivityCalcolaPercorso or a plain intent launch it. Typed text fills the list with sections;
 * righe turns the adapter into "header|title" strings. scegli waits for a given row, taps it and
 * returns the result intent. Each test delivers that intent back to the caller and checks what the
 * caller then shows: a map marker in Main, the field text and coordinates in the planner. The last
 * test checks the recent-address history across two openings of the search and the menu item that
 * clears it.
 */
package it.daltavex.atmmilano;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.MapView;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import it.daltavex.TestSupport;
import it.daltavex.Utility.Utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** ActivityCercaIndirizzo as the map and the route planner start it for a result. */
@RunWith(RobolectricTestRunner.class)
public class CercaIndirizzoTest {

	/**
	 * The search most recently opened by apri; scegli and the history test read its result and
	 * menu from it.
	 */
	private ActivityCercaIndirizzo cerca;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// Static, so it keeps its value from one test to the next unless set here before Main is
		// built.
		Main.TabToShowRes = -1;
		TestSupport.startServer();
		TestSupport.fillDatabase();
		// Showcase numbers 0, 1, 2 and 9 are marked as already shown before any activity here is
		// created.
		for (int n : new int[] {0, 1, 2, 9})
			Utils.SetShowcaseShown(TestSupport.app(), n);
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	/** Starts the search with the caller's intent. */
	private ListView apri(Intent in) {
		// setup() takes the search through create, start and resume, then posted work is run.
		cerca = Robolectric.buildActivity(ActivityCercaIndirizzo.class, in).setup().get();
		TestSupport.idle();
		return (ListView) cerca.findViewById(R.id.CercaIndirizzoLista);
	}

	private void scrivi(String testo) {
		((EditText) cerca.findViewById(R.id.CercaIndirizzoTesto)).setText(testo);
	}

	/** The rows as shown: "header|title" for each item row, "header" for a header row. */
	private List<String> righe(ListView l) {
		// Header rows are the adapter's disabled items; every enabled row is prefixed with the
		// last header seen. Example: "Recenti" followed by "Via Torino" gives ["Recenti",
		// "Recenti|Via Torino"].
		List<String> r = new ArrayList<String>();
		String sezione = "";
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// getView with a null convertView inflates every row, so rows off screen are read too.
			String t = ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.CercaIndirizzoListItemText)).getText().toString();
			if (l.getAdapter().isEnabled(i))
				r.add(sezione + "|" + t);
			else
				r.add(sezione = t);
		}
		return r;
	}

	private String sez(int res) {
		return cerca.getString(res);
	}

	/** Waits for the row under the section header, taps it and returns what the search hands back. */
	private Intent scegli(final ListView l, int sezione, String titolo) throws Exception {
		final String riga = sez(sezione) + "|" + titolo;
		// Results may be listed only after background work, so the helper idles until the wanted
		// key appears.
		TestSupport.idleUntil(() -> righe(l).contains(riga));
		int pos = righe(l).indexOf(riga);
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, l.getAdapter().getItemId(pos));
		// Picking a row must finish the search with RESULT_OK; the returned intent is what the
		// caller receives.
		assertTrue(cerca.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(cerca).getResultCode());
		return shadowOf(cerca).getResultIntent();
	}

	/** "Go to address" on the map: an offline address picked in the search gets a marker there. */
	@Test
	public void mapShowsPickedOfflineAddress() throws Exception {
		ActivityController<Main> main = Robolectric.buildActivity(Main.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// The menu item starts the search for a result; the recorded intent is reused both to
		// build the search and to route its answer back.
		shadowOf(main.get()).clickMenuItem(R.id.VaiIndirizzo);
		ShadowActivity.IntentForResult r = shadowOf(main.get()).getNextStartedActivityForResult();
		// Main is paused while the search is in front and resumed only after it receives the
		// result.
		main.pause();

		ListView l = apri(r.intent);
		scrivi("dante");
		Intent risultato = scegli(l, R.string.RicercaIndirizzo_IndirizziOffline, "Via Dante");

		shadowOf(main.get()).receiveResult(r.intent, Activity.RESULT_OK, risultato);
		main.resume();
		TestSupport.idle();
		Marker trovato = null;
		FragmentMappa f = (FragmentMappa) main.get().getSupportFragmentManager().findFragmentById(R.id.MainContainer);
		// The picked address is the marker whose data is "sgn."; if none is found, trovato stays
		// null and the title check fails.
		for (Marker m : ((MapView) f.getView().findViewById(R.id.mapview)).getExtendedMap().getMarkers())
			if ("sgn.".equals(m.getData()))
				trovato = m;
		assertEquals("Via Dante, Milano, MI", trovato.getTitle());
		assertEquals(new LatLng(45.467, 9.1848), trovato.getPosition());
	}

	/** The planner's start gets an offline point of interest, its destination an online (geocoded) address. */
	@Test
	public void plannerFieldsShowPickedPoiAndOnlineAddress() throws Exception {
		ActivityCalcolaPercorso p = Robolectric.buildActivity(ActivityCalcolaPercorso.class).setup().get();
		TextView partenza = (TextView) p.findViewById(R.id.PercorsoPartenzaIndirizzo);
		TextView arrivo = (TextView) p.findViewById(R.id.PercorsoDestinazioneIndirizzo);

		partenza.performClick();
		Intent in = shadowOf(p).getNextStartedActivityForResult().intent;
		ListView l = apri(in);
		scrivi("duomo");
		// An offline point of interest is shown as "name, Milano, MI", and its coordinates go into
		// the planner's Start.
		shadowOf(p).receiveResult(in, Activity.RESULT_OK, scegli(l, R.string.RicercaIndirizzo_PoiOffline, "ATM Point Duomo"));
		assertEquals("ATM Point Duomo, Milano, MI", partenza.getText().toString());
		assertEquals(new LatLng(45.464, 9.1898), p.Start);

		arrivo.performClick();
		in = shadowOf(p).getNextStartedActivityForResult().intent;
		l = apri(in);
		scrivi("Dante");
		// An online result is formatted differently, ending in "Milano, MILANO", and its
		// coordinates go into End.
		shadowOf(p).receiveResult(in, Activity.RESULT_OK, scegli(l, R.string.RicercaIndirizzo_IndirizziOnline, "Via Dante, 5"));
		assertEquals("Via Dante, 5, Milano, MILANO", arrivo.getText().toString());
		assertEquals(new LatLng(45.4662, 9.1859), p.End);
	}

	/** A picked address is listed under "recent"; an empty text shows only that; the menu item clears it. */
	@Test
	public void recentAddressesAndClearingTheHistory() throws Exception {
		Intent in = new Intent(TestSupport.app(), ActivityCercaIndirizzo.class);
		ListView l = apri(in);
		// With empty text and no history yet, the list has no rows.
		assertEquals(0, l.getAdapter().getCount());
		scrivi("torino");
		scegli(l, R.string.RicercaIndirizzo_IndirizziOffline, "Via Torino");

		// Reopening with the same intent shows the address picked before as the only recent entry,
		// under its header.
		final ListView l2 = apri(in);
		final String recenti = sez(R.string.RicercaIndirizzo_IndirizziRecenti);
		TestSupport.idleUntil(() -> righe(l2).size() == 2);
		assertEquals(java.util.Arrays.asList(recenti, recenti + "|Via Torino"), righe(l2));

		scrivi("dante");
		TestSupport.idleUntil(() -> righe(l2).contains(sez(R.string.RicercaIndirizzo_IndirizziOnline)));
		// Once text is typed, the recent section is no longer listed.
		assertFalse(righe(l2).contains(recenti));
		scrivi("");
		TestSupport.idleUntil(() -> righe(l2).size() == 2);
		assertEquals(java.util.Arrays.asList(recenti, recenti + "|Via Torino"), righe(l2));

		shadowOf(cerca).clickMenuItem(R.id.CercaIndirizzoCancellaCronologia);
		TestSupport.idleUntil(() -> l2.getAdapter().getCount() == 0);
		// Clearing the history empties the list but leaves the search open.
		assertFalse(cerca.isFinishing());
	}
}
