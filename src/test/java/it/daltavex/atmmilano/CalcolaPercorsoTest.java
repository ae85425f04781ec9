/*
 * Drives ActivityCalcolaPercorso under Robolectric and checks what pressing Go produces. Each end
 * is filled either by scegli, which answers the address-search intent with a made-up Location, or
 * by the "my position" buttons backed by fixes given to the shadow LocationManager. After Go, a
 * test reads either the latest dialog's title or the started MpLs intent. richiesta consumes that
 * intent and unpacks its DatiCalcoloPercorso. opzioniEMetro also feeds the same intent into MpLs
 * with the server started, to see the planner's answer.
 */
package it.daltavex.atmmilano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import it.daltavex.ATMApi.Location;
import it.daltavex.ATMApiSpk.DatiCalcoloPercorso;
import it.daltavex.TestSupport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The route planner form (Main's dropdown, position 2) and the request it hands to MpLs. */
@RunWith(RobolectricTestRunner.class)
public class CalcolaPercorsoTest {

	/**
	 * Kept as the controller so a test can pause and resume the activity.
	 */
	private ActivityController<ActivityCalcolaPercorso> c;
	private ActivityCalcolaPercorso a;
	/**
	 * Its shadow is where tests set the last known fix and simulate live updates.
	 */
	private LocationManager lm;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		lm = (LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE);
		// Enabled before the activity is built, so the provider is on from its first lifecycle
		// call.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		c = Robolectric.buildActivity(ActivityCalcolaPercorso.class, new Intent(TestSupport.app(), ActivityCalcolaPercorso.class)).setup();
		a = c.get();
		// Runs work the activity posted during setup before any test touches the views.
		TestSupport.idle();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	/** With the destination left empty the form shows its error and starts nothing. */
	@Test
	public void campoVuoto() {
		// Only the start is filled; the empty destination alone must trigger the insufficient-data
		// dialog.
		scegli(R.id.PercorsoPartenzaIndirizzo, 45.4662, 9.1859);
		clicca(R.id.PercorsoVai);
		assertEquals(a.getString(R.string.dialog_err_dati_insuff_title), titoloDialog());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** "My position" fills one end; no fix asks to wait, an old fix asks to confirm, a live one goes. */
	@Test
	public void posizioneAttuale() {
		clicca(R.id.PercorsoPartenzaLoc);
		assertEquals("Posizione attuale", testo(R.id.PercorsoPartenzaIndirizzo));
		// Only one end can hold the current position: choosing it for the destination clears the
		// start's text.
		clicca(R.id.PercorsoDestinazioneLoc);
		assertEquals("Posizione attuale", testo(R.id.PercorsoDestinazioneIndirizzo));
		assertEquals("", testo(R.id.PercorsoPartenzaIndirizzo));
		// Picking an address for the start leaves the destination's "Posizione attuale" in place.
		scegli(R.id.PercorsoPartenzaIndirizzo, 45.4662, 9.1859);
		assertEquals("Posizione attuale", testo(R.id.PercorsoDestinazioneIndirizzo));

		// No fix exists yet, so Go stops at the location-not-found dialog.
		clicca(R.id.PercorsoVai);
		assertEquals(a.getString(R.string.dialog_err_location_not_found_title), titoloDialog());
		assertNull(shadowOf(a).getNextStartedActivity());

		// A fix known when the screen comes back, with no updates since: it may be old.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(45.4792, 9.2087));
		// The pause and resume cycle lets the activity read the last known fix just set; with no
		// live update delivered, Go asks for confirmation instead of starting.
		c.pause().resume();
		TestSupport.idle();
		clicca(R.id.PercorsoVai);
		assertEquals(a.getString(R.string.dialog_err_location_not_updated_title), titoloDialog());
		assertNull(shadowOf(a).getNextStartedActivity());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		DatiCalcoloPercorso d = richiesta();
		assertEquals(new LatLng(45.4662, 9.1859), d.StartCoord);
		assertEquals(new LatLng(45.4792, 9.2087), d.EndCoord);

		// A live update through simulateLocation makes Go start MpLs directly, with no dialog,
		// using the new coordinates.
		shadowOf(lm).simulateLocation(fix(45.48, 9.2));
		TestSupport.idle();
		clicca(R.id.PercorsoVai);
		assertEquals(new LatLng(45.48, 9.2), richiesta().EndCoord);
	}

	/** The options spinner and the metro box reach the request, and the planner answers by them. */
	@Test
	public void opzioniEMetro() throws Exception {
		scegli(R.id.PercorsoPartenzaIndirizzo, 45.4662, 9.1859);
		scegli(R.id.PercorsoDestinazioneIndirizzo, 45.4792, 9.2087);
		((Spinner) a.findViewById(R.id.PercorsoOpzioni)).setSelection(1);
		clicca(R.id.PercorsoIncludiMetro);
		clicca(R.id.PercorsoVai);
		// Peeked, not taken, so richiesta can still consume it while the same intent is reused to
		// build MpLs.
		Intent in = shadowOf(a).peekNextStartedActivity();
		DatiCalcoloPercorso d = richiesta();
		assertEquals('1', d.Options);
		assertEquals('3', d.Transport);
		assertEquals("Via Dante, 5, Milano", d.Partenza);

		// Without the metro the planner's answer is the tram.
		TestSupport.startServer();
		final MpLs m = Robolectric.buildActivity(MpLs.class, in).setup().get();
		// The route list appears later, in a fragment tagged "Lista", so the test idles until that
		// fragment exists.
		TestSupport.idleUntil(() -> m.getSupportFragmentManager().findFragmentByTag("Lista") != null);
		ListView lv = (ListView) m.getSupportFragmentManager().findFragmentByTag("Lista").getView().findViewById(android.R.id.list);
		// Row 3's subtitle names the vehicle used on the route.
		String mezzo = ((TextView) lv.getAdapter().getView(3, null, lv).findViewById(R.id.ListaGenericaSottotitolo)).getText().toString();
		assertTrue(mezzo, mezzo.startsWith("1 direzione"));
	}

	private DatiCalcoloPercorso richiesta() {
		Intent in = shadowOf(a).getNextStartedActivity();
		assertEquals(MpLs.class.getName(), in.getComponent().getClassName());
		assertEquals(2, in.getIntExtra("ToDo", 0));
		return in.getParcelableExtra("DatiPercorso");
	}

	/** Taps the field and answers as ActivityCercaIndirizzo does with a picked address. */
	private void scegli(int campo, double lat, double lng) {
		// Tapping a field must open ActivityCercaIndirizzo; the result sent back carries the
		// Location under "Location".
		clicca(campo);
		Intent cerca = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityCercaIndirizzo.class.getName(), cerca.getComponent().getClassName());
		Location l = new Location();
		l.Nome = "Via Dante";
		l.NumCivico = "5";
		l.Comune = "Milano";
		l.Lat = lat;
		l.Lng = lng;
		shadowOf(a).receiveResult(cerca, Activity.RESULT_OK, new Intent().putExtra("Location", l));
		// The field shows Nome, NumCivico and Comune joined by ", ".
		assertEquals("Via Dante, 5, Milano", testo(campo));
	}

	/**
	 * Builds a GPS fix with 5 m accuracy, stamped with both the wall clock and elapsed-realtime
	 * clock at call time, so it reads as current.
	 */
	private static android.location.Location fix(double lat, double lng) {
		android.location.Location l = new android.location.Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	private void clicca(int id) {
		a.findViewById(id).performClick();
		// Idles after each click so dialogs and started intents exist before the assertions.
		TestSupport.idle();
	}

	private String testo(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String titoloDialog() {
		// Title of the most recent dialog shown in the app.
		return shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString();
	}
}
