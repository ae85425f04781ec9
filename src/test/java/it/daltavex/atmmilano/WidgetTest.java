/*
 * Drives the app's home-screen widget under Robolectric, with the test acting as the home screen.
 * placeWidget creates the widget, binds the list's RemoteViewsService once to obtain its factory,
 * and puts a BaseAdapter over that factory on the widget's ListView. layout then measures and lays
 * out the rows so that row and tap can read and click them. The Host shadow records the widget ids
 * whose list data the app reports as changed, and update consumes that record by calling the
 * factory's onDataSetChanged, as a launcher reloads a collection. settle waits for queued serial
 * AsyncTasks and clears the record, so the next update only sees a notice caused by the step that
 * follows it.
 */
package it.daltavex.atmmilano;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.AtmDbUtils;
import it.daltavex.TestSupport;
import it.daltavex.adapters.ATMWidgetLayoutService;
import it.daltavex.adapters.ATMWidgetListFactory;
import it.daltavex.adapters.AdapterListaFermate;
import it.daltavex.baseclasses.ExpandableDraggableListView;
import it.daltavex.baseclasses.IntListPreference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget with the test as the home screen: it binds the list's RemoteViewsService
 * as the system does (one factory per intent), shows the factory's rows as collection items and
 * reloads them when the app calls notifyAppWidgetViewDataChanged.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.Host.class)
public class WidgetTest {

	/** Records notifyAppWidgetViewDataChanged, which Robolectric leaves undone. */
	@Implements(AppWidgetManager.class)
	public static class Host extends ShadowAppWidgetManager {
		/**
		 * Static, so the shadow instance Robolectric creates and the test share one record; it
		 * outlives each test, which is why setUp clears it.
		 */
		static final List<Integer> notified = new ArrayList<>();

		@Implementation
		public void notifyAppWidgetViewDataChanged(int[] ids, int viewId) {
			// Only notices for the R.id.WidgetList view are recorded; a notice for any other view
			// id is dropped, so update's check would fail for it.
			for (int i : ids)
				if (viewId == R.id.WidgetList)
					notified.add(i);
		}

		@Implementation
		public void notifyAppWidgetViewDataChanged(int id, int viewId) {
			// The single-id form goes through the array form, so both overloads feed the same
			// record.
			notifyAppWidgetViewDataChanged(new int[] {id}, viewId);
		}
	}

	private Context app;
	private int id;
	private ListView lista;
	private Intent servizio;
	private IRemoteViewsFactory factory;

	@Before
	public void setUp() throws Exception {
		// Order matters: the server and the filled database must exist before favourites 11012 and
		// 11001 are added, and the tests expect Garibaldi (11012) in row 0 and Duomo (11001) in
		// row 1.
		TestSupport.reset();
		TestSupport.startServer();
		// A static flag on the factory class survives from one test to the next, so it is reset
		// before any widget is placed.
		ATMWidgetListFactory.NeedRefreshMode = false;
		Host.notified.clear();
		app = TestSupport.app();
		TestSupport.fillDatabase();
		AtmDb db = OpenHelperManager.getHelper(app, AtmDb.class);
		AtmDbUtils.AggiungiFermataPreferito(db, 11012);
		AtmDbUtils.AggiungiFermataPreferito(db, 11001);
		// Pairs with the getHelper call above, so the helper is not left acquired.
		OpenHelperManager.releaseHelper();
	}

	@After
	public void tearDown() throws Exception {
		// The factory bound in placeWidget is destroyed with the same intent it was bound with; a
		// test that never places a widget leaves it null.
		if (factory != null)
			factory.onDestroy(servizio);
		TestSupport.reset();
	}

	private void placeWidget() throws Exception {
		AppWidgetManager mgr = AppWidgetManager.getInstance(app);
		// Each widget update then inflates the views anew instead of reapplying onto the old ones.
		shadowOf(mgr).setAlwaysRecreateViewsDuringUpdate(true);
		id = shadowOf(mgr).createWidget(ATMMilanoWidgetProvider.class, R.layout.atm_widget);
		lista = shadowOf(mgr).getViewFor(id).findViewById(R.id.WidgetList);
		// The intent is taken from the adapter Robolectric attached, so the factory below is bound
		// for exactly the intent the provider set.
		servizio = ((RemoteViewsAdapter) lista.getAdapter()).getRemoteViewsServiceIntent();
		// Bound as the system binds it: RemoteViewsService keeps one factory per intent, the one
		// Robolectric's adapter bound first (and whose listener is registered first). Robolectric's
		// adapter then makes a second, stray factory of its own; its list is replaced here.
		factory = IRemoteViewsFactory.Stub.asInterface(
				Robolectric.buildService(ATMWidgetLayoutService.class, servizio).create().get().onBind(servizio));
		// Replaces the list's adapter with one that reads the count and rows straight from the
		// bound factory, so every row shown is the factory's current output.
		lista.setAdapter(new BaseAdapter() {
			public int getCount() {
				try { return factory.getCount(); } catch (RemoteException e) { throw new AssertionError(e); }
			}
			public Object getItem(int p) { return null; }
			public long getItemId(int p) { return p; }
			public View getView(int p, View v, ViewGroup parent) {
				try {
					RemoteViews rv = factory.getViewAt(p);
					// Marks the row as a widget collection child, as the home screen does before
					// applying it; RemoteViews checks this flag when wiring the row's click
					// handlers.
					rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
					return rv.apply(parent.getContext(), parent);
				} catch (RemoteException e) { throw new AssertionError(e); }
			}
		});
		layout();
	}

	private void layout() {
		((BaseAdapter) lista.getAdapter()).notifyDataSetChanged();
		lista.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		lista.layout(0, 0, 800, 3000);
	}

	/** Lets every waiting-time download started so far (serial AsyncTasks) finish and report. */
	private static void settle() throws Exception {
		// Works because the serial executor runs tasks one at a time in order: when this countdown
		// runs, every download queued before it has finished. The 30 s bound turns a hang into a
		// failure.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(30, TimeUnit.SECONDS));
		TestSupport.idle();
		// Notices from those downloads are dropped, so a later update() needs a fresh one.
		Host.notified.clear();
	}

	/** What the home screen does on notifyAppWidgetViewDataChanged for this widget. */
	private void update() throws Exception {
		// Fails unless the app announced a change for this widget since the last clear; the record
		// is then emptied so the next update needs a new notice.
		assertTrue(Host.notified.contains(id));
		Host.notified.clear();
		factory.onDataSetChanged();
		layout();
	}

	/** The shown texts of a row; "[R]" for a refresh button, "[P]" for a progress wheel. */
	private String row(int pos) {
		// Lays out again first, because the factory's rows may have changed since the last read. A
		// row reads, for example, "Duomo|...|12 min|".
		layout();
		StringBuilder s = new StringBuilder();
		texts(lista.getChildAt(pos), s);
		return s.toString();
	}

	private static void texts(View v, StringBuilder s) {
		// A hidden view hides its whole subtree, so nothing under it is appended.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView)
			s.append(((TextView) v).getText()).append('|');
		// Markers follow the view's own text; children are visited depth-first in child order.
		if (v.getId() == R.id.TempiAttesaRefresh)
			s.append("[R]");
		if (v.getId() == R.id.TempiAttesaProgress)
			s.append("[P]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), s);
	}

	private void tap(int pos, int viewId) {
		lista.getChildAt(pos).findViewById(viewId).performClick();
		// Idling lets the broadcast or activity start the click triggered be processed before the
		// test checks it.
		TestSupport.idle();
	}

	private void timesShown() throws Exception {
		// Polls until both rows show a minutes text; it assumes row 1 exists.
		TestSupport.idleUntil(() -> row(0).contains(" min|") && row(1).contains(" min|"));
	}

	@Test
	public void placedWidgetListsFavouritesWithTheirTimes() throws Exception {
		// Set before placing, so the first render already uses size 24, checked on row 0's title
		// and row 1's minutes.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("WidgetTextSize", 24).commit();
		placeWidget();
		assertEquals(2, lista.getCount());
		timesShown();
		String r = row(0);
		assertTrue(r, r.startsWith("Garibaldi|") && r.contains("11012") && r.contains("M2 Cadorna->Loreto|")
				&& r.contains("90 Lotto->Centrale|") && r.contains("S5 "));
		assertTrue(row(1).startsWith("Duomo|"));
		assertEquals(24f, ((TextView) lista.getChildAt(0).findViewById(R.id.WidgetTitolo)).getTextSize(), 0.01);
		assertEquals(24f, ((TextView) lista.getChildAt(1).findViewById(R.id.TempiAttesaMinuti)).getTextSize(), 0.01);
	}

	@Test
	public void tappingTimesRefreshesThatStop() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the first downloads fail and both rows end with the error title;
		// the saved network is restored before the tap.
		shadowOf(cm).setActiveNetworkInfo(null);
		placeWidget();
		String err = app.getString(R.string.dialog_err_download_title) + "|";
		TestSupport.idleUntil(() -> row(0).endsWith(err) && row(1).endsWith(err));
		shadowOf(cm).setActiveNetworkInfo(online);
		tap(0, R.id.WidgetTempiContainer);
		List<Intent> sent = shadowOf(TestSupport.app()).getBroadcastIntents();
		// The last broadcast: the provider's ordered one to the stop's list factory.
		Intent last = sent.get(sent.size() - 1);
		assertEquals("it.daltavex.WidgetUpdateBroadcast", last.getAction());
		// Command 0 together with the stop code of row 0, the tapped row.
		assertEquals(0, last.getIntExtra("cmd", -1));
		assertEquals(11012, last.getIntExtra("CodFermata", 0));
		TestSupport.idleUntil(() -> row(0).contains(" min|"));
		// Only the tapped stop reloaded; row 1 still shows the error from the offline load.
		assertTrue(row(1).endsWith(err));
	}

	@Test
	public void tappingStopNameOpensItsDetails() throws Exception {
		placeWidget();
		// The header of row 1, the Duomo stop 11001, opens ActivityDettagliFermata with its code,
		// name and location.
		tap(1, R.id.WidgetIntestazioneFermata);
		Intent in = shadowOf(TestSupport.app()).getNextStartedActivity();
		assertEquals(ActivityDettagliFermata.class.getName(), in.getComponent().getClassName());
		assertEquals(11001, in.getIntExtra("IdFermata", 0));
		assertEquals("Duomo", in.getStringExtra("NomeFermata"));
		assertNotNull(in.getParcelableExtra("Loc"));
	}

	@Test
	public void alarmTurnsWidgetToRefreshModeAndTapBringsTimesBack() throws Exception {
		placeWidget();
		timesShown();
		// Settling first lets the downloads finish, so the alarm they lead to is scheduled before
		// it is read.
		settle();
		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
		assertEquals(AlarmManagerBroadcastReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// The fired alarm reaches the receiver, which must notify the widget, or update() fails.
		am.fireAlarm(alarm);
		TestSupport.idle();
		update();
		assertEquals("[R]", row(0).substring(row(0).length() - 3));
		assertEquals("[R]", row(1).substring(row(1).length() - 3));
		// In refresh mode no alarm is pending; tapping a row brings the times back and schedules
		// one again.
		assertNull(am.peekNextScheduledAlarm());
		tap(1, R.id.WidgetTempiContainer);
		timesShown();
		assertNotNull(am.peekNextScheduledAlarm());
	}

	@Test
	public void favouritesAndTextSizeChangesUpdateWidget() throws Exception {
		placeWidget();
		ActivityController<ActivityDettagliFermata> det = Robolectric.buildActivity(ActivityDettagliFermata.class,
				new Intent(app, ActivityDettagliFermata.class).putExtra("IdFermata", 11013).putExtra("NomeFermata", "Centrale")).setup();
		// Lets the details activity's own downloads finish and drops their notices, so the update
		// below answers the menu click.
		settle();
		shadowOf(det.get()).clickMenuItem(R.id.FermataAddPreferito);
		// Adding Centrale (11013) as a favourite gives a third row, at the end.
		update();
		assertEquals(3, lista.getCount());
		assertTrue(row(2).startsWith("Centrale|"));
		shadowOf(det.get()).clickMenuItem(R.id.FermataRemovePreferito);
		update();
		assertEquals(2, lista.getCount());

		final ActivityController<MpLs> mpls = Robolectric.buildActivity(MpLs.class, new Intent(app, MpLs.class).putExtra("ToDo", 0)).setup();
		TestSupport.idleUntil(() -> mpls.get().getSupportFragmentManager().findFragmentByTag("Lista") != null);
		settle();
		ExpandableDraggableListView l = mpls.get().getSupportFragmentManager().findFragmentByTag("Lista").getView().findViewById(android.R.id.list);
		((AdapterListaFermate) l.getAdapter()).onItemDrop(l, null, 0, 1, 0);
		// The drop on the favourites list reorders the stops; the assertion shows the widget
		// follows, with Duomo now first.
		update();
		assertTrue(row(0).startsWith("Duomo|") && row(1).startsWith("Garibaldi|"));

		MainPref pref = Robolectric.buildActivity(MainPref.class).setup().get();
		settle();
		((IntListPreference) pref.findPreference("WidgetTextSize")).setValue("30");
		// Setting the text size preference must notify the widget; row 0's title is then drawn at
		// 30.
		update();
		assertEquals(30f, ((TextView) lista.getChildAt(0).findViewById(R.id.WidgetTitolo)).getTextSize(), 0.01);
	}
}
