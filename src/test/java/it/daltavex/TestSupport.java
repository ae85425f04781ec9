package it.daltavex;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.ShowcaseView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import it.daltavex.Utility.Utils;
import it.daltavex.gcm.GcmService;
import it.daltavex.helpers.DownloadDatabaseService;
import it.daltavex.stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does around the app and Robolectric leaves to the test: the stub server, started
 * services run as the system would run them, and the static state a previous test left behind.
 */
public final class TestSupport {

	private TestSupport() {}

	public static void startServer() {
		StubServer.start();
	}

	/** Clears the ORMLite helper and the app's static flags between tests of one sandbox. */
	public static void reset() throws Exception {
		Field helper = OpenHelperManager.class.getDeclaredField("helper");
		helper.setAccessible(true);
		Field count = OpenHelperManager.class.getDeclaredField("instanceCount");
		count.setAccessible(true);
		helper.set(null, null);
		count.setInt(null, 0);
		Utils.Wf = null;
		Field conn = Utils.class.getDeclaredField("ConnDownload");
		conn.setAccessible(true);
		conn.set(null, null);
		DownloadDatabaseService.Running = false;
		GcmService.Running = false;
		it.daltavex.ATMApi.AtmDb.Working = false;
		it.daltavex.atmmilano.Main.TabToShowRes = -1;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while background threads do their work. */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			idle();
			Thread.sleep(20);
		}
		idle();
	}

	/** The database as the first start leaves it: the download service run against the stub server. */
	public static void fillDatabase() {
		ServiceController<DownloadDatabaseService> c = Robolectric.buildService(DownloadDatabaseService.class).create();
		c.get().HandleIntent(new Intent(), 1);
		c.destroy();
	}

	/** A real DownloadDatabaseService answering bindService, as the system would give it. */
	public static DownloadDatabaseService bindDownloadService() {
		ServiceController<DownloadDatabaseService> c = Robolectric.buildService(DownloadDatabaseService.class).create();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), DownloadDatabaseService.class), c.get().onBind(new Intent()));
		return c.get();
	}

	/**
	 * Hands every intent passed to startService to its service, as the system does; the download
	 * service goes to the instance bound with bindDownloadService.
	 */
	@SuppressWarnings("unchecked")
	public static void runStartedServices(DownloadDatabaseService download) throws Exception {
		Intent in;
		while ((in = shadowOf(app()).getNextStartedService()) != null) {
			Class<?> cls = Class.forName(in.getComponent().getClassName());
			if (cls == DownloadDatabaseService.class) {
				// Robolectric lists bindService's intent too: only a start reaches onStartCommand.
				if (!DownloadDatabaseService.Running)
					download.onStartCommand(in, 0, 1);
			}
			else if (IntentService.class.isAssignableFrom(cls))
				Robolectric.buildIntentService((Class<IntentService>) cls, in).create().handleIntent().destroy();
			else
				Robolectric.buildService((Class<Service>) cls, in).create().startCommand(0, 1);
		}
	}

	/**
	 * The title of the tutorial step shown in the activity's window, null when none is; fails
	 * when the step's target lies outside its showcase, where the library draws only the button.
	 */
	public static String passoTutorial(Activity a) throws Exception {
		ShowcaseView sv = showcase(a.getWindow().getDecorView());
		if (sv == null)
			return null;
		assertTrue("target outside the showcase", sv.getShowcaseX() >= 0 && sv.getShowcaseY() >= 0);
		Field f = ShowcaseView.class.getDeclaredField("textDrawer");
		f.setAccessible(true);
		Object td = f.get(sv);
		Field t = td.getClass().getDeclaredField("mTitle");
		t.setAccessible(true);
		Object titolo = t.get(td);
		return titolo == null ? null : titolo.toString();
	}

	private static ShowcaseView showcase(View v) {
		if (v instanceof ShowcaseView && v.isShown())
			return (ShowcaseView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ShowcaseView sv = showcase(((ViewGroup) v).getChildAt(i));
				if (sv != null)
					return sv;
			}
		}
		return null;
	}
}
