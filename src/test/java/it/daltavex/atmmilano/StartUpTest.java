package it.daltavex.atmmilano;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntConsumer;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.Comune;
import it.daltavex.ATMApi.FermataBase;
import it.daltavex.ATMApi.Poi;
import it.daltavex.TestSupport;
import it.daltavex.Utility.Utils;
import it.daltavex.gcm.GcmService;
import it.daltavex.helpers.DownloadDatabaseService;
import it.daltavex.stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.startServer();
	}

	@After
	public void tearDown() throws Exception {
		StubServer.start();
		TestSupport.reset();
	}

	private static ActivityController<Main> avvia() {
		return Robolectric.buildActivity(Main.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
	}

	private static boolean mappa(ActivityController<Main> c) {
		return c.get().getSupportFragmentManager().findFragmentById(R.id.MainContainer) instanceof FragmentMappa;
	}

	/** A first start that cannot reach the server shows the error; its retry downloads the data. */
	@Test
	public void failedFirstDownloadOffersRetry() throws Exception {
		StubServer.stop();
		final DownloadDatabaseService service = TestSupport.bindDownloadService();
		final ActivityController<Main> c = avvia();
		TestSupport.runStartedServices(service);
		TestSupport.idleUntil(() -> c.get().getSupportFragmentManager().findFragmentByTag("DErroreAvvio") != null);
		assertNull(Utils.Wf);
		assertFalse(c.get().getSharedPreferences("Pref", 0).getBoolean("DbDownloaded", false));
		assertFalse(mappa(c));

		StubServer.start();
		// Stopped and unbound, the old service is gone: the retry starts a new one.
		final DownloadDatabaseService nuovo = TestSupport.bindDownloadService();
		DialogFragment errore = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("DErroreAvvio");
		((AlertDialog) errore.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertNotNull(Utils.Wf);
		TestSupport.runStartedServices(nuovo);
		TestSupport.idleUntil(() -> mappa(c));
		assertTrue(c.get().getSharedPreferences("Pref", 0).getBoolean("DbDownloaded", false));
		assertEquals(15, c.get().getDb().getFermataDao().countOf());
	}

	/** A later start downloads nothing and has GcmService update the data from the stored version. */
	@Test
	public void laterStartUpdatesFromStoredVersion() throws Exception {
		Context ctx = TestSupport.app();
		// The data as a first start left it, then as version 1 had it: without line 3.
		TestSupport.fillDatabase();
		AtmDb db = OpenHelperManager.getHelper(ctx, AtmDb.class);
		db.getLineaDao().deleteById(3);
		Utils.SetVersioneDb(ctx, 1);
		it.daltavex.gcm.GcmUtils.storeRegistrationId("id", ctx);

		final ActivityController<Main> c = avvia();
		assertNull(Utils.Wf);
		Intent in = shadowOf(TestSupport.app()).peekNextStartedService();
		assertEquals(GcmService.class.getName(), in.getComponent().getClassName());
		assertEquals(1, in.getIntExtra("DbVerAtt", -1));
		// GcmService waits for the map to finish reading the database.
		TestSupport.idleUntil(() -> mappa(c) && !AtmDb.Working);
		TestSupport.runStartedServices(null);
		assertEquals(3, Utils.GetVersioneDb(ctx));
		assertTrue(db.getLineaDao().idExists(3));
		OpenHelperManager.releaseHelper();
	}

	/**
	 * A database file of an older app version: from 6 the Location table is added and the rows
	 * kept; from 5 the stops are dropped; from 5 and 2 the stored data version goes back to 0.
	 */
	@Test
	public void olderDatabaseUpgradedWhenOpened() throws Exception {
		Context ctx = TestSupport.app();
		for (int ver : new int[]{6, 5, 2}) {
			vecchioDb(ctx, ver);
			Utils.SetVersioneDb(ctx, 3);
			AtmDb db = OpenHelperManager.getHelper(ctx, AtmDb.class);
			String msg = "from " + ver;
			assertEquals(msg, 0, db.getLocationDao().countOf());
			assertEquals(msg, 1, db.getComuneDao().countOf());
			assertEquals(msg, ver == 6 ? 1 : 0, db.getFermataDao().countOf());
			assertEquals(msg, 0, db.getPercorsoDao().countOf());
			assertEquals(msg, ver == 6 ? 3 : 0, Utils.GetVersioneDb(ctx));
			OpenHelperManager.releaseHelper();
			assertTrue(ctx.deleteDatabase("AtmMilanoDb.db"));
		}
	}

	/** After an upgrade that emptied tables, the next start asks for every record again. */
	@Test
	public void startAfterUpgradeRefillsTables() throws Exception {
		Context ctx = TestSupport.app();
		it.daltavex.gcm.GcmUtils.storeRegistrationId("id", ctx);
		for (int ver : new int[]{5, 2}) {
			TestSupport.fillDatabase();
			AtmDb db = OpenHelperManager.getHelper(ctx, AtmDb.class);
			long[] pieni = conta(db);
			// The app updated in a new process: the download service's helper is gone.
			db.close();
			TestSupport.reset();
			declassa(ctx, ver);

			final ActivityController<Main> c = avvia();
			assertEquals("from " + ver, 0, shadowOf(TestSupport.app()).peekNextStartedService().getIntExtra("DbVerAtt", -1));
			TestSupport.idleUntil(() -> mappa(c) && !AtmDb.Working);
			TestSupport.runStartedServices(null);
			assertArrayEquals("from " + ver, pieni, conta(c.get().getDb()));
			c.pause().stop().destroy();
			TestSupport.reset();
			assertTrue(ctx.deleteDatabase("AtmMilanoDb.db"));
		}
	}

	/**
	 * After a server update the next run reloads every table: one that fails keeps the old
	 * version, so the run after it reloads again; a table file without data fails the run; the
	 * server's points of interest come back beside the local ones of type 0.
	 */
	@Test
	public void forcedReloadAfterServerUpdate() throws Exception {
		Context ctx = TestSupport.app();
		TestSupport.fillDatabase();
		AtmDb db = OpenHelperManager.getHelper(ctx, AtmDb.class);
		long pois = db.getPoiDao().countOf();
		db.getLineaDao().deleteById(3);
		Poi casa = new Poi();
		casa.ID = 99;
		casa.Titolo = "Casa";
		db.getPoiDao().create(casa);
		Utils.SetVersioneDb(ctx, 2);

		// The network goes after the first table.
		assertEquals(200, scarica(codice -> { if (codice == 5) StubServer.stop(); }));
		assertEquals(2, Utils.GetVersioneDb(ctx));
		StubServer.start();
		System.setProperty("stubserver.tabellaVuota", "Comuni");
		try {
			assertEquals(200, scarica(null));
		} finally {
			System.clearProperty("stubserver.tabellaVuota");
		}
		assertEquals(110, scarica(null));
		assertEquals(3, Utils.GetVersioneDb(ctx));
		assertTrue(db.getLineaDao().idExists(3));
		assertEquals(pois + 1, db.getPoiDao().countOf());
		OpenHelperManager.releaseHelper();
	}

	/** Runs a started download service on its thread; the code it ends with, 110 or 200. */
	private static int scarica(final IntConsumer ascolta) throws Exception {
		final List<Integer> codici = new CopyOnWriteArrayList<>();
		ServiceController<DownloadDatabaseService> c = Robolectric.buildService(DownloadDatabaseService.class).create();
		c.get().SetReceiver(new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int codice, Bundle dati) {
				codici.add(codice);
				if (ascolta != null)
					ascolta.accept(codice);
			}
		});
		c.get().onStartCommand(new Intent(), 0, 1);
		TestSupport.idleUntil(() -> codici.contains(110) || codici.contains(200));
		c.destroy();
		return codici.contains(110) ? 110 : 200;
	}

	private static long[] conta(AtmDb db) throws Exception {
		return new long[]{db.getFermataDao().countOf(), db.getLineaDao().countOf(), db.getPoiDao().countOf(),
				db.getInfoTrafficoDao().countOf(), db.getComuneDao().countOf(), db.getFermataLineaDao().countOf()};
	}

	/** The file as version ver left it: the tables of then, a town and a stop. */
	private static void vecchioDb(Context ctx, int ver) throws Exception {
		AtmDb db = OpenHelperManager.getHelper(ctx, AtmDb.class);
		Comune c = new Comune();
		c.Id = 1;
		c.NomeComune = "Milano";
		db.getComuneDao().create(c);
		FermataBase f = new FermataBase();
		f.CodFermata = 11001;
		f.Titolo = "Duomo";
		db.getFermataDao().create(f);
		OpenHelperManager.releaseHelper();
		declassa(ctx, ver);
	}

	/** Takes the file back to the tables and version number of app database version ver. */
	private static void declassa(Context ctx, int ver) {
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(ctx.getDatabasePath("AtmMilanoDb.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		sql.execSQL("DROP TABLE Locations");
		if (ver <= 2)
			sql.execSQL("DROP TABLE Percorsi");
		sql.setVersion(ver);
		sql.close();
	}
}
