/*
 * Checks the app's GCM handling under Robolectric: database update pushes, a service start asking
 * for an update, developer messages shown by Main, registration per app version, and upstream
 * error reports. push builds the ordered RECEIVE broadcast from key/value pairs, lets the looper
 * run, then runs the services the broadcast started. dbAtVersion2 rolls a filled database back to
 * version 2 with changes that assertUpdated expects a version 3 update to undo. setUp starts the
 * test server, and tearDown restores the default locale and releases the database helper that
 * fillDb acquired.
 */
package it.daltavex.gcm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.FermataBase;
import it.daltavex.ATMApi.FermataLinea;
import it.daltavex.ATMApi.InfoTrafficoBase;
import it.daltavex.TestSupport;
import it.daltavex.Utility.Utils;
import it.daltavex.atmmilano.Main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {

	/**
	 * Captured when the test instance is built, so tearDown can restore it after a test switches
	 * locale.
	 */
	private final Locale locale = Locale.getDefault();
	private Context app;
	/**
	 * Stays null unless fillDb ran; tearDown releases the helper only then.
	 */
	private AtmDb db;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.startServer();
		app = TestSupport.app();
	}

	@After
	public void tearDown() throws Exception {
		Locale.setDefault(locale);
		if (db != null)
			OpenHelperManager.releaseHelper();
		TestSupport.reset();
	}

	/** The database as the server has it now (version 3). */
	private void fillDb() {
		TestSupport.fillDatabase();
		db = OpenHelperManager.getHelper(app, AtmDb.class);
	}

	/**
	 * Back at version 2: Garibaldi under its old name and a favourite, notice 4 and stop link 900
	 * still there, and stop 11099, closed in version 3, a favourite too.
	 */
	private void dbAtVersion2() throws Exception {
		fillDb();
		// The stored version becomes 2, so a push naming version 3 counts as newer.
		Utils.SetVersioneDb(app, 2);
		FermataBase g = db.getFermataDao().queryForId(11012);
		g.Titolo = "Vecchia";
		g.IsPreferito = 1;
		db.getFermataDao().update(g);
		InfoTrafficoBase n = new InfoTrafficoBase();
		n.Id = 4;
		n.Titolo = "Scaduto";
		db.getInfoTrafficoDao().create(n);
		FermataLinea fl = new FermataLinea();
		fl.Id = 900;
		fl.CodFermata = 11012;
		db.getFermataLineaDao().create(fl);
		FermataBase chiusa = new FermataBase();
		chiusa.CodFermata = 11099;
		chiusa.IsPreferito = 1;
		db.getFermataDao().create(chiusa);
	}

	private void assertUpdated() throws Exception {
		// The title returns to Garibaldi but the favourite flag set locally survives, while notice
		// 4, link 900 and closed stop 11099 are gone.
		assertEquals(3, Utils.GetVersioneDb(app));
		FermataBase g = db.getFermataDao().queryForId(11012);
		assertEquals("Garibaldi", g.Titolo);
		assertEquals(1, g.IsPreferito);
		assertFalse(db.getInfoTrafficoDao().idExists(4));
		assertFalse(db.getFermataLineaDao().idExists(900));
		assertFalse(db.getFermataDao().idExists(11099));
	}

	/** What GCM delivers: the ordered RECEIVE broadcast; then the services it starts run. */
	private void push(String... extras) throws Exception {
		Intent in = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("it.daltavex.atmmilano");
		// Arguments come as key, value pairs: push("DbVersion", "3") puts the string "3"; an odd
		// count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2)
			in.putExtra(extras[i], extras[i + 1]);
		app.sendOrderedBroadcast(in, null);
		TestSupport.idle();
		TestSupport.runStartedServices(null);
	}

	@Test
	public void dbUpdatePushUpdatesOnlyFromNewerVersion() throws Exception {
		dbAtVersion2();
		// Versions 2 and 1 are not newer than the stored 2, so both pushes change nothing.
		push("NotifyType", "DbUpdate", "DbVersion", "2");
		push("NotifyType", "DbUpdate", "DbVersion", "1");
		assertEquals("Vecchia", db.getFermataDao().queryForId(11012).Titolo);
		assertEquals(2, Utils.GetVersioneDb(app));
		assertTrue(db.getInfoTrafficoDao().idExists(4));

		// Only a newer version, 3, triggers the update.
		push("NotifyType", "DbUpdate", "DbVersion", "3");
		assertUpdated();
	}

	@Test
	public void updateAskedWithDbVerAttDoesTheSame() throws Exception {
		dbAtVersion2();
		// DbVerAtt carries the current version, 2, and the service must update as a push would.
		app.startService(new Intent(app, GcmService.class).putExtra("DbVerAtt", Utils.GetVersioneDb(app)));
		TestSupport.runStartedServices(null);
		assertUpdated();
	}

	/** Starts Main as the launcher does; the developer's message it shows, or null. */
	private String startMain() throws Exception {
		ActivityController<Main> c = Robolectric.buildActivity(Main.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		TestSupport.idle();
		// The developer message dialog is found by the tag "D3"; when it is absent the result is
		// null.
		DialogFragment d = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("D3");
		String msg = d == null ? null : shadowOf((AlertDialog) d.getDialog()).getMessage().toString();
		// Main is torn down so each call starts a fresh instance.
		c.pause().stop().destroy();
		return msg;
	}

	@Test
	public void publicMessageShownAtNextStartOnceOrWhileRecurring() throws Exception {
		fillDb();
		Locale.setDefault(Locale.ITALY);
		push("NotifyType", "PublicMessage", "MessaggioIt", "Nuova versione disponibile",
				"MessaggioEn", "New version available", "VersioneAppOff", "70");
		assertEquals("Nuova versione disponibile", startMain());
		// A message not marked recurring is shown at one start only.
		assertNull(startMain());

		Locale.setDefault(Locale.UK);
		push("NotifyType", "PublicMessage", "MessaggioIt", "Nuova versione disponibile",
				"MessaggioEn", "New version available", "VersioneAppOff", "70", "MessaggioRicorrente", "True");
		assertEquals("New version available", startMain());
		// With MessaggioRicorrente "True" it shows at every start, and in English under the UK
		// locale.
		assertEquals("New version available", startMain());

		// The app (version 65) is not older than the version given: nothing to show.
		push("NotifyType", "PublicMessage", "MessaggioEn", "Old news", "VersioneAppOff", "65", "MessaggioRicorrente", "True");
		assertNull(startMain());
	}

	private static String gcmLog() {
		StringBuilder s = new StringBuilder();
		// Joins the messages logged under the "GCM" tag, one per line.
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("GCM"))
			s.append(l.msg).append('\n');
		return s.toString();
	}

	@Test
	public void registersOncePerAppVersion() throws Exception {
		// With DbDownloaded set, starting Main starts GcmWorker with command 1, the registration.
		app.getSharedPreferences("Pref", 0).edit().putBoolean("DbDownloaded", true).commit();
		Robolectric.buildActivity(Main.class).setup();
		Intent w = shadowOf(TestSupport.app()).getNextStartedService();
		assertEquals(GcmWorker.class.getName(), w.getComponent().getClassName());
		assertEquals(1, w.getIntExtra("cmd", -1));
		ShadowLog.clear();
		Robolectric.buildIntentService(GcmWorker.class, w).create().handleIntent().destroy();
		assertTrue(gcmLog().contains("NewUser=stub-" + GcmUtils.SENDER_ID + "-it.daltavex.atmmilano"));
		shadowOf(TestSupport.app()).clearStartedServices();

		// Same app version as stored: no new registration is started.
		new GcmUtils(app);
		assertNull(shadowOf(TestSupport.app()).getNextStartedService());

		SharedPreferences pref = app.getSharedPreferences("Pref", 0);
		// A stored version of 64, older than the app's 65, makes GcmUtils start registration
		// again.
		pref.edit().putInt("appVersion", 64).commit();
		new GcmUtils(app);
		assertEquals(1, shadowOf(TestSupport.app()).getNextStartedService().getIntExtra("cmd", -1));
	}

	@Test
	public void errorReportGoesUpstreamThroughWorker() throws Exception {
		// A registration id is stored first, so the two sends go through the worker upstream.
		GcmUtils.storeRegistrationId("id", app);
		new GcmUtils(app).SendError(new IllegalStateException("Fermata sconosciuta"));
		StringBuilder lungo = new StringBuilder();
		// 2500 characters; the log must hold only the first 2000 followed by the line end.
		for (int i = 0; i < 2500; i++)
			lungo.append('a');
		new GcmUtils(app).SendMessage(lungo.toString());
		ShadowLog.clear();
		// Running the started services delivers both queued reports to the worker.
		TestSupport.runStartedServices(null);
		String log = gcmLog();
		assertTrue(log, log.contains("upstream 0 to " + GcmUtils.SENDER_ID + "@gcm.googleapis.com"));
		assertTrue(log.contains("Data=java.lang.IllegalStateException: Fermata sconosciuta"));
		assertTrue(log.contains("AppVersion=65"));
		assertTrue(log.contains("Data=" + lungo.substring(0, 2000) + "\n"));
	}
}
