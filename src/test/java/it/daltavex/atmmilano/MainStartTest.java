package it.daltavex.atmmilano;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.daltavex.ATMApi.AtmDbUtils;
import it.daltavex.TestSupport;
import it.daltavex.Utility.Utils;
import it.daltavex.baseclasses.RetainDialog;
import it.daltavex.helpers.DownloadDatabaseService;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.startServer();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	/** The first start downloads the database behind the wait dialog, then shows the map. */
	@Test
	public void firstStartDownloadsDatabaseAndShowsMap() throws Exception {
		final DownloadDatabaseService service = TestSupport.bindDownloadService();
		final ActivityController<Main> c = Robolectric.buildActivity(Main.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		assertNotNull(Utils.Wf);
		TestSupport.runStartedServices(service);
		final SharedPreferences pref = c.get().getSharedPreferences("Pref", 0);
		TestSupport.idleUntil(() -> c.get().getSupportFragmentManager().findFragmentById(R.id.MainContainer) instanceof FragmentMappa);
		assertTrue(pref.getBoolean("DbDownloaded", false));
		assertEquals(3, Utils.GetVersioneDb(c.get()));
		assertEquals(15, c.get().getDb().getFermataDao().countOf());
		assertNull(Utils.Wf);
	}

	/**
	 * Dialogs that outlive a saved or recreated screen: a developer message pending when the first
	 * start ends after the state was saved, and a dialog that closes the app after a rotation.
	 */
	@Test
	public void dialogsAfterStateSavedOrRotation() throws Exception {
		final DownloadDatabaseService service = TestSupport.bindDownloadService();
		SharedPreferences pref = TestSupport.app().getSharedPreferences("Pref", 0);
		pref.edit().putBoolean("MessageToShow", true).putInt("VersioneAppMsgOff", Utils.getAppVersion(TestSupport.app()) + 1)
				.putString("MessaggioIt", "Nuova versione").putString("MessaggioEn", "New version").commit();
		final ActivityController<Main> c = Robolectric.buildActivity(Main.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// The app's target lets the system save the state before the pause, while Main still hears the download.
		c.saveInstanceState(new Bundle());
		TestSupport.runStartedServices(service);
		TestSupport.idleUntil(() -> c.get().getSupportFragmentManager().findFragmentById(R.id.MainContainer) instanceof FragmentMappa);
		assertNotNull(c.get().getSupportFragmentManager().findFragmentByTag("D3"));

		// Back from a pause, the state is no longer saved.
		c.pause().resume();
		AlertDialog d = new AlertDialog.Builder(c.get()).setMessage("Chiudi").setPositiveButton(R.string.ok, null).create();
		new RetainDialog(d, true, c.get(), true).show(c.get().getSupportFragmentManager(), "Chiudi");
		TestSupport.idle();
		c.recreate();
		TestSupport.idle();
		((DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("Chiudi")).getDialog().dismiss();
		TestSupport.idle();
		assertTrue(c.get().isFinishing());
	}
}
