/*
 * Robolectric tests for the traffic-news activity ActivityInfoTrafficoLista, which swaps a list
 * fragment and a detail fragment in ContainerInfotraffico. Before each test setUp fills the
 * database with the fixture notices, and mostrato reads whichever fragment is in the container at
 * that moment. One test walks the list, the detail and back navigation; the other empties the
 * notice table before opening the activity.
 */
package it.daltavex.atmmilano;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.TestSupport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Traffic news as the navigation dropdown opens it (no extras: every notice from the database). */
@RunWith(RobolectricTestRunner.class)
public class InfoTrafficoTest {

	private ActivityInfoTrafficoLista act;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.startServer();
		TestSupport.fillDatabase();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	private Fragment mostrato() {
		// Valid only after apri has built act.
		return act.getSupportFragmentManager().findFragmentById(R.id.ContainerInfotraffico);
	}

	private void apri() {
		act = Robolectric.buildActivity(ActivityInfoTrafficoLista.class,
				new Intent(TestSupport.app(), ActivityInfoTrafficoLista.class)).setup().get();
		// Lets the list load, so rows exist when the test reads them.
		TestSupport.idle();
	}

	private static String testo(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Newest first; a tap shows one notice; back returns to the list, back again closes. */
	@Test
	public void listTapBackBack() throws Exception {
		apri();
		// The cast holds only while the list fragment is shown; after a tap the container holds
		// FragmentInfoTraffico.
		ListView l = ((ListFragment) mostrato()).getListView();
		assertEquals(3, l.getCount());
		assertEquals("Tram 1 e M1: manifestazione in Duomo", testo(l.getChildAt(0), R.id.ListaInfotrafficoTitolo));
		assertEquals("Bus 90: deviazione in Piazzale Lotto", testo(l.getChildAt(1), R.id.ListaInfotrafficoTitolo));
		assertEquals("M2: rallentamenti", testo(l.getChildAt(2), R.id.ListaInfotrafficoTitolo));
		assertEquals("Valido fino al: 30/06/2099 20:00", testo(l.getChildAt(1), R.id.ListaInfotrafficoDataScad));

		// Position 1 picks the second notice, the bus 90 one, which the detail assertions below
		// expect.
		l.performItemClick(l.getChildAt(1), 1, 0);
		TestSupport.idle();
		assertTrue(mostrato() instanceof FragmentInfoTraffico);
		View v = mostrato().getView();
		assertEquals("Bus 90: deviazione in Piazzale Lotto", testo(v, R.id.InfoTrafficoTitolo));
		assertEquals("Valido fino al: 30/06/2099 20:00", testo(v, R.id.InfoTrafficoSottotitolo));
		WebView w = (WebView) v.findViewById(R.id.InfoTrafficoWebView);
		assertTrue(shadowOf(w).getLastLoadDataWithBaseURL().data.startsWith("Per lavori stradali il bus 90"));
		// A relative link in the text leads to the operator's site.
		assertEquals("www.atm.it", URI.create(shadowOf(w).getLastLoadDataWithBaseURL().baseUrl).resolve("/it/x.html").getHost());

		// The first back press must pop the detail and leave the activity running with the list
		// back in place.
		act.onBackPressed();
		TestSupport.idle();
		assertFalse(act.isFinishing());
		assertTrue(mostrato() instanceof FragmentInfoTrafficoLista);
		l = ((ListFragment) mostrato()).getListView();
		assertEquals(3, l.getCount());

		// The notice without an expiry date shows " - ".
		l.performItemClick(l.getChildAt(0), 0, 0);
		TestSupport.idle();
		assertEquals("Valido fino al:  - ", testo(mostrato().getView(), R.id.InfoTrafficoSottotitolo));
		act.onBackPressed();
		TestSupport.idle();
		act.onBackPressed();
		// With only the list left, back finishes the activity.
		assertTrue(act.isFinishing());
	}

	/** With no notices in the database the list says so. */
	@Test
	public void noNoticesSaysNone() throws Exception {
		AtmDb db = OpenHelperManager.getHelper(TestSupport.app(), AtmDb.class);
		// Deletes every notice row, then releaseHelper balances the getHelper above before the
		// activity takes its own helper.
		db.getInfoTrafficoDao().deleteBuilder().delete();
		OpenHelperManager.releaseHelper();
		apri();
		assertTrue(((ListFragment) mostrato()).getListView().getCount() == 0);
		// mostraTesto requires the message to be visible, not only present in the layout.
		assertTrue(mostraTesto(mostrato().getView(), act.getString(R.string.InfoTraffico_Nessuno)));
	}

	/**
	 * Recursive: a view counts only if it and every ancestor up to v are VISIBLE, because a hidden
	 * group stops the descent; the text must match exactly.
	 */
	private static boolean mostraTesto(View v, String s) {
		if (v.getVisibility() != View.VISIBLE)
			return false;
		if (v instanceof TextView && s.equals(((TextView) v).getText().toString()))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (mostraTesto(((ViewGroup) v).getChildAt(i), s))
					return true;
		return false;
	}
}
