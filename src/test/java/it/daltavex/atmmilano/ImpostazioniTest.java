/*
 * Robolectric tests that drive the settings activity MainPref through its list rows and dialogs,
 * then check the effect elsewhere: in the map activity Main, the favourites table, the shared
 * preferences, the widget's row factory and the URL downloadUtils returns. Each test starts from
 * TestSupport.reset with the server running, and tests that need stops and lines first fill the
 * database through DownloadDatabaseService. The shadow registered in @Config stands in for
 * AppWidgetManager in every test here, so widget refreshes land in its static list, which setUp
 * empties. The helpers find a setting's row by its key, tap it, idle the looper and read back the
 * latest AlertDialog.
 */
package it.daltavex.atmmilano;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.AtmDbUtils;
import it.daltavex.ATMApi.Linea;
import it.daltavex.TestSupport;
import it.daltavex.Utility.Utils;
import it.daltavex.Utility.downloadUtils;
import it.daltavex.adapters.ATMWidgetLayoutService;
import it.daltavex.helpers.DownloadDatabaseService;
import it.daltavex.helpers.MarkerClustererDiretto;

import static it.daltavex.TestSupport.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImpostazioniTest.WidgetNotificati.class)
public class ImpostazioniTest {

	/** Records the widgets told to reload their list, as the launcher would learn of it. */
	@Implements(AppWidgetManager.class)
	public static class WidgetNotificati extends ShadowAppWidgetManager {
		/**
		 * Static, so it outlives each test; every entry is "widgetId/viewId", e.g. widget 5
		 * refreshing its list gives "5/" followed by the WidgetList id.
		 */
		static final List<String> notificati = new ArrayList<>();

		/**
		 * Records one entry per id, in array order, and does nothing else.
		 */
		@Implementation
		protected void notifyAppWidgetViewDataChanged(int[] ids, int viewId) {
			for (int id : ids)
				notificati.add(id + "/" + viewId);
		}
	}

	/**
	 * Set only by riempiDb; tests that never call it leave it null.
	 */
	private AtmDb db;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.startServer();
		// Without this, refreshes recorded by an earlier test would break the exact list
		// comparison in widgetTextSizeRefreshesWidget.
		WidgetNotificati.notificati.clear();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	/** The tutorial, already seen, is reset from the map's menu and shows on the next start. */
	@Test
	public void resetTutorialFromMapMenu() throws Exception {
		riempiDb();
		// Marks tutorial steps 0, 1, 2 and 9 as already shown, so the first Main start must not
		// show the tutorial.
		for (int n : new int[]{0, 1, 2, 9})
			Utils.SetShowcaseShown(app(), n);
		ActivityController<Main> m = avviaMain();
		assertFalse(mostraTutorial(m.get()));
		// Under Robolectric the menu item only records the started activity, so the intent is read
		// back and MainPref is built from exactly what Main sent.
		shadowOf(m.get()).clickMenuItem(R.id.Impostazioni);
		Intent in = shadowOf(m.get()).getNextStartedActivity();
		assertEquals(MainPref.class.getName(), in.getComponent().getClassName());
		MainPref p = Robolectric.buildActivity(MainPref.class, in).setup().get();
		tocca(p, "ResetShowcase");
		assertConferma(p, R.string.Impostazioni_ResetShowcaseDone);
		// Step 0 no longer being marked is the stored sign of the reset; the old Main is then torn
		// down so a fresh one reads it.
		assertFalse(Utils.ShowcaseShown(app(), 0));
		m.pause().stop().destroy();
		assertTrue(mostraTutorial(avviaMain().get()));
	}

	@Test
	public void resetFavouritesUnmarksAll() throws Exception {
		riempiDb();
		AtmDbUtils.AggiungiFermataPreferito(db, 11001);
		AtmDbUtils.AggiungiFermataPreferito(db, 11012);
		MainPref p = apri();
		tocca(p, "ResetPreferiti");
		assertConferma(p, R.string.Impostazioni_ResetPreferitiDone);
		assertTrue(AtmDbUtils.GetPreferiti(db).isEmpty());
	}

	/** Route 90 gets a secondary direction: listed only with ShowAllLines, which bolds the main ones. */
	@Test
	public void showAllLinesListsEveryDirection() throws Exception {
		riempiDb();
		Linea l = new Linea();
		l.Id = 99; l.IdATMApp = 399; l.DescrizioneNumero = "90"; l.Descrizione = "Lotto-Garibaldi";
		// The new direction belongs to IdPercorso 3 with Main 0, which keeps it out of the list
		// until ShowAllLines is on.
		l.Dest = "Garibaldi"; l.IdPercorso = 3; l.TipoLinea = 2; l.Main = 0;
		db.getLineaDao().create(l);
		ActivityController<Main> m = avviaMain();
		assertEquals("[Lotto-Centrale, Centrale-Lotto]", righeLinea90(m.get()).toString());
		// Switches Main back to navigation entry 0, so that righeLinea90, which selects entry 1,
		// rebuilds the lines list after the setting changes.
		m.get().onNavigationItemSelected(0, 0);
		tocca(apri(), "ShowAllLines");
		assertEquals("[*Lotto-Centrale, Lotto-Garibaldi, *Centrale-Lotto]", righeLinea90(m.get()).toString());
	}

	@Test
	public void zoomThresholdReachesTheMap() throws Exception {
		tocca(apri(), "FermateZoomTh");
		// scegli returns the entry checked before the tap: entry 2 at first, and picking entry 0
		// stores 14 under FermateZoomTh.
		assertEquals(2, scegli(0));
		assertEquals(14, PreferenceManager.getDefaultSharedPreferences(app()).getInt("FermateZoomTh", 0));
		tocca(apri(), "FermateZoomTh");
		// Reopening shows entry 0 checked, so the stored 14 maps back to its entry; entry 4 then
		// becomes the current one.
		assertEquals(0, scegli(4));
		FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// A clusterer built with null arguments on a bare activity reads the setting on its own;
		// after entry 4 its MaxZoom is 18.
		assertEquals(18, new MarkerClustererDiretto(null, null, act).MaxZoom);
	}

	/** A new text size refreshes the widget, whose rows then use it. */
	@Test
	public void widgetTextSizeRefreshesWidget() throws Exception {
		riempiDb();
		AtmDbUtils.AggiungiFermataPreferito(db, 11001);
		// Binds widget id 5 to the app's provider so there is one widget instance to refresh.
		shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(5, new ComponentName(app(), ATMMilanoWidgetProvider.class));
		tocca(apri(), "WidgetTextSize");
		scegli(2);
		// Exactly one refresh is expected: widget 5, list view WidgetList.
		assertEquals("[5/" + R.id.WidgetList + "]", WidgetNotificati.notificati.toString());
		// The factory is asked for widget 5, the same id that was bound, and onDataSetChanged
		// loads its rows before getViewAt reads one.
		Intent s = new Intent(app(), ATMWidgetLayoutService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);
		RemoteViewsService.RemoteViewsFactory f = Robolectric.buildService(ATMWidgetLayoutService.class).create().get().onGetViewFactory(s);
		f.onDataSetChanged();
		RemoteViews rv = f.getViewAt(0);
		TextView t = (TextView) rv.apply(app(), new FrameLayout(app())).findViewById(R.id.WidgetTitolo);
		// getTextSize reports pixels; 22 is what entry 2 yields under the test's display metrics.
		assertEquals(22f, t.getTextSize(), 0.01f);
		f.onDestroy();
	}

	@Test
	public void gpsQuestionCanBeTurnedOff() throws Exception {
		riempiDb();
		// With GPS off, Main asks to turn it on through a fragment tagged DGps.
		shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityController<Main> m = avviaMain();
		assertNotNull(m.get().getSupportFragmentManager().findFragmentByTag("DGps"));
		m.pause().stop().destroy();
		// One tap on the AskGps row stores false, and the next Main start shows no DGps fragment.
		tocca(apri(), "AskGps");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("AskGps", true));
		assertNull(avviaMain().get().getSupportFragmentManager().findFragmentByTag("DGps"));
	}

	/** Eight taps on the GPS item within five seconds ask for a code; seven do not. */
	@Test
	public void hiddenServerSwitch() throws Exception {
		MainPref p = apri();
		for (int i = 0; i < 7; i++)
			tocca(p, "AskGps");
		// Waiting five seconds lets the tap window lapse, so the seven taps open no dialog.
		shadowOf(p.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		codice(p, "AttivaDebug");
		// After AttivaDebug the URL is the debug one from BuildConfig; the lowercase code leaves
		// it there, and DisattivaDebug brings back the normal one.
		assertEquals(BuildConfig.URL_SERVER_DEBUG, downloadUtils.GetUrlDaltavex(p));
		codice(p, "attivadebug");
		assertEquals(BuildConfig.URL_SERVER_DEBUG, downloadUtils.GetUrlDaltavex(p));
		codice(p, "DisattivaDebug");
		assertEquals(BuildConfig.URL_SERVER, downloadUtils.GetUrlDaltavex(p));
	}

	// ---- helpers

	private void riempiDb() throws Exception {
		// Runs the download synchronously by calling HandleIntent on a created service instead of
		// starting it, then checks the flag it writes in the "Pref" preferences.
		DownloadDatabaseService s = Robolectric.buildService(DownloadDatabaseService.class).create().get();
		s.HandleIntent(new Intent(app(), DownloadDatabaseService.class), 1);
		assertTrue(app().getSharedPreferences("Pref", 0).getBoolean("DbDownloaded", false));
		// The helper gives tests direct access to favourites and lines in the same database the
		// screens read.
		db = OpenHelperManager.getHelper(app(), AtmDb.class);
	}

	private static ActivityController<Main> avviaMain() {
		ActivityController<Main> c = Robolectric.buildActivity(Main.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// setup alone does not drain posted work; idling first lets Main put its first fragment
		// into MainContainer, which must be the map.
		TestSupport.idle();
		assertTrue(c.get().getSupportFragmentManager().findFragmentById(R.id.MainContainer) instanceof FragmentMappa);
		return c;
	}

	/** The tutorial starts three seconds after the map shows. */
	private static boolean mostraTutorial(Main m) throws Exception {
		// 3.5 s passes the three-second delay with margin; a non-null step from passoTutorial
		// counts as the tutorial showing.
		shadowOf(m.getMainLooper()).idleFor(Duration.ofMillis(3500));
		return TestSupport.passoTutorial(m) != null;
	}

	/** The settings, as the map's menu starts them. */
	static MainPref apri() {
		return Robolectric.buildActivity(MainPref.class, new Intent(app(), MainPref.class)).setup().get();
	}

	/** Taps the row of a setting in the list. */
	static void tocca(MainPref p, String key) {
		// Rows are read from the adapter rather than the visible children, so keys below the
		// visible area are found too.
		ListView lv = p.getListView();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) instanceof Preference && key.equals(((Preference) a.getItem(i)).getKey())) {
				// The click goes through the ListView so MainPref's own item-click handling runs;
				// the first row with the key wins.
				lv.performItemClick(a.getView(i, null, lv), i, a.getItemId(i));
				TestSupport.idle();
				return;
			}
		// Reached only when no row carries the key.
		fail("no setting " + key);
	}

	/** Picks an entry of the open list dialog; returns the entry that was checked before. */
	private static int scegli(int voce) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView lv = d.getListView();
		// Read before the click, so the caller sees the choice stored before this one, or -1 if
		// nothing was checked.
		int prima = lv.getCheckedItemPosition();
		lv.performItemClick(lv.getAdapter().getView(voce, null, lv), voce, voce);
		// Idling lets work posted by the choice run before the caller checks its effects.
		TestSupport.idle();
		return prima;
	}

	private static void assertConferma(MainPref p, int testo) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation must still be open and must carry exactly the given string resource as
		// its message.
		assertTrue(d.isShowing());
		assertEquals(p.getString(testo), shadowOf(d).getMessage().toString());
	}

	private static void codice(MainPref p, String testo) {
		// Eight taps open the code dialog, while seven do not, as hiddenServerSwitch checks; the
		// five-second wait then runs out the tap window before the dialog is read.
		for (int i = 0; i < 8; i++)
			tocca(p, "AskGps");
		shadowOf(p.getMainLooper()).idleFor(Duration.ofSeconds(5));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		((EditText) shadowOf(d).getView()).setText(testo);
		// The code typed into the dialog's EditText is applied only through the positive button.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	/** Opens the lines list from the dropdown, expands route 90 and reads its rows ("*" = bold). */
	private static List<String> righeLinea90(Main m) throws Exception {
		// Entry 1 of the navigation dropdown is the lines list.
		m.onNavigationItemSelected(1, 1);
		TestSupport.idle();
		ListView lista = (ListView) m.getSupportFragmentManager().findFragmentById(R.id.MainContainer).getView().findViewById(android.R.id.list);
		View riga = null;
		// Builds rows from the adapter one by one until a title contains " 90 "; the spaces keep
		// it from matching 190 or 900.
		for (int i = 0; riga == null; i++) {
			View r = lista.getAdapter().getView(i, null, lista);
			if (((TextView) r.findViewById(R.id.ListaLineeTitolo)).getText().toString().contains(" 90 "))
				riga = r;
		}
		// Expanding starts loading the directions; idleUntil waits until the first item is
		// non-null before any row is read.
		riga.findViewById(R.id.expandable_toggle_button).performClick();
		final ListView linee = (ListView) riga.findViewById(R.id.Lista);
		TestSupport.idleUntil(() -> linee.getAdapter().getItem(0) != null);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < linee.getAdapter().getCount(); i++) {
			TextView t = (TextView) linee.getAdapter().getView(i, null, linee).findViewById(R.id.LineaTitolo);
			// Bold can come from the typeface style or from fake-bold paint, so either one counts.
			boolean bold = t.getTypeface() != null && (t.getTypeface().getStyle() & Typeface.BOLD) != 0 || t.getPaint().isFakeBoldText();
			r.add((bold ? "*" : "") + t.getText());
		}
		return r;
	}
}
