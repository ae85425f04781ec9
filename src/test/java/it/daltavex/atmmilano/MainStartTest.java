package it.daltavex.atmmilano;

import android.content.Intent;
import android.content.SharedPreferences;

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
}
