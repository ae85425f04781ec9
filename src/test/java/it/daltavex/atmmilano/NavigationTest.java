package it.daltavex.atmmilano;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import cx.hell.android.pdfview.OpenFileActivity;
import it.daltavex.ATMApi.AtmDb;
import it.daltavex.TestSupport;
import it.daltavex.Utility.Utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.startServer();
		Main.TabToShowRes = -1;
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
		Main.TabToShowRes = -1;
	}

	/** The dropdown of Main and of the route planner, and Main coming back to the chosen section. */
	@Test
	public void dropdownOpensEachSectionAndMainComesBackToIt() throws Exception {
		ActivityController<Main> c = primoAvvio();
		Main main = c.get();
		ActionBar ab = main.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, ab.getNavigationMode());
		// the entries in the order of the positions Main acts on
		Spinner sp = (Spinner) ((Toolbar) main.findViewById(R.id.action_bar)).getChildAt(0);
		int[] voci = {R.string.MenuNav_Mappa, R.string.MenuNav_Linee, R.string.MenuNav_CalcolaPercorso, R.string.MenuNav_Preferiti, R.string.MenuNav_InfoTraffico};
		assertEquals(voci.length, sp.getAdapter().getCount());
		for (int i = 0; i < voci.length; i++)
			assertEquals(main.getString(voci[i]), ((TextView) sp.getAdapter().getDropDownView(i, null, sp).findViewById(R.id.ListaMenuNavItem)).getText().toString());

		scegli(ab, 1);
		assertTrue(frammento(main) instanceof FragmentPercorsi);
		assertTrue((ab.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertEquals(1, Main.TabToShowRes);
		scegli(ab, 0);
		assertTrue(frammento(main) instanceof FragmentMappa);
		assertEquals(0, ab.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		assertEquals(-1, Main.TabToShowRes);

		scegli(ab, 3);
		Intent in = shadowOf(main).getNextStartedActivity();
		assertEquals(MpLs.class.getName(), in.getComponent().getClassName());
		assertEquals(0, in.getIntExtra("ToDo", -1));
		scegli(ab, 4);
		assertEquals(ActivityInfoTrafficoLista.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		scegli(ab, 2);
		in = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityCalcolaPercorso.class.getName(), in.getComponent().getClassName());

		// the planner's own entry keeps it open; "lines" closes it and Main shows the lines
		c.pause().stop();
		ActivityController<ActivityCalcolaPercorso> p = Robolectric.buildActivity(ActivityCalcolaPercorso.class, in).setup();
		passi(100);
		assertFalse(p.get().isFinishing());
		scegli(p.get().getSupportActionBar(), 1);
		assertTrue(p.get().isFinishing());
		p.pause().stop().destroy();
		c.restart().resume();
		passi(100);
		assertTrue(frammento(main) instanceof FragmentPercorsi);
		assertEquals(1, Main.TabToShowRes);

		// "traffic news" from the planner: Main opens it once on coming back
		scegli(ab, 2);
		in = shadowOf(main).getNextStartedActivity();
		c.pause().stop();
		p = Robolectric.buildActivity(ActivityCalcolaPercorso.class, in).setup();
		scegli(p.get().getSupportActionBar(), 4);
		assertTrue(p.get().isFinishing());
		p.pause().stop().destroy();
		c.restart().resume();
		passi(100);
		assertEquals(ActivityInfoTrafficoLista.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(-1, Main.TabToShowRes);
		c.pause().stop().destroy();
	}

	/** The tutorial's first step 3 s after the first start, not on the next start, again after the settings' reset. */
	@Test
	public void tutorialShownOnceAndAgainAfterReset() throws Exception {
		ActivityController<Main> c = primoAvvio();
		String passo0 = c.get().getString(R.string.Showcase_dropdown_title);
		assertNull(c.get().sv);
		passi(3000);
		assertEquals(passo0, TestSupport.passoTutorial(c.get()));
		assertTrue(Utils.ShowcaseShown(c.get(), 0));
		c.pause().stop().destroy();

		c = Robolectric.buildActivity(Main.class).setup();
		passi(3000);
		// the next steps instead, on the bar's buttons: what the map shows, my position
		assertEquals(c.get().getString(R.string.Showcase_switch_title), TestSupport.passoTutorial(c.get()));
		c.get().sv.hide();
		passi(1000);
		assertEquals(c.get().getString(R.string.Showcase_gps_title), TestSupport.passoTutorial(c.get()));
		c.pause().stop();

		ActivityController<MainPref> s = Robolectric.buildActivity(MainPref.class).setup();
		ListView lv = ((PreferenceActivity) s.get()).getListView();
		ListAdapter adp = lv.getAdapter();
		int pos = 0;
		while (!(adp.getItem(pos) instanceof android.preference.Preference) || !"ResetShowcase".equals(((android.preference.Preference) adp.getItem(pos)).getKey()))
			pos++;
		lv.performItemClick(null, pos, adp.getItemId(pos));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(s.get().getString(R.string.Impostazioni_ResetShowcaseDone), shadowOf(d).getMessage().toString());
		assertFalse(Utils.ShowcaseShown(s.get(), 0));
		s.pause().stop().destroy();
		c.destroy();

		// the database stays: no new download, only the tutorial again
		c = Robolectric.buildActivity(Main.class).setup();
		assertNull(Utils.Wf);
		assertTrue(frammento(c.get()) instanceof FragmentMappa);
		passi(3000);
		assertEquals(passo0, TestSupport.passoTutorial(c.get()));
		c.pause().stop().destroy();
	}

	/** The lines list: icon per row, and the metro scheme entry opening the PDF viewer on a copied file. */
	@Test
	public void metroSchemeOpensFromLinesList() throws Exception {
		ActivityController<Main> c = primoAvvio();
		scegli(c.get().getSupportActionBar(), 1);
		ListView lv = (ListView) frammento(c.get()).getView().findViewById(android.R.id.list);
		passi(100);
		// scheme entry, M1, M2, tram 1, S5, 90, N25
		int[] icone = {R.drawable.ic_tipo_metro, R.drawable.ic_tipo_m1, R.drawable.ic_tipo_m2, R.drawable.ic_tipo_tram, R.drawable.ic_tipo_treno, R.drawable.ic_tipo_bus, R.drawable.ic_tipo_bus};
		assertEquals(icone.length, lv.getAdapter().getCount());
		for (int i = 0; i < icone.length; i++) {
			ImageView iv = (ImageView) lv.getChildAt(i).findViewById(R.id.ListaLineeImage);
			assertEquals(icone[i], shadowOf(iv.getDrawable()).getCreatedFromResId());
		}

		lv.getChildAt(0).findViewById(R.id.expandable_toggle_button).performClick();
		Intent in = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, in.getAction());
		assertEquals("application/pdf", in.getType());
		assertEquals(OpenFileActivity.class.getName(), in.getComponent().getClassName());
		Uri u = in.getData();
		assertEquals("file", u.getScheme());
		File f = new File(u.getPath());
		assertTrue(f.isFile());
		byte[] inizio = new byte[4];
		try (FileInputStream fin = new FileInputStream(f)) {
			assertEquals(4, fin.read(inizio));
		}
		assertEquals("%PDF", new String(inizio, "US-ASCII"));
		c.pause().stop().destroy();
	}

	/** Main's start once the database is in place (filled by the download service, as on the first start). */
	private ActivityController<Main> primoAvvio() throws Exception {
		TestSupport.fillDatabase();
		final ActivityController<Main> c = Robolectric.buildActivity(Main.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		TestSupport.idleUntil(() -> frammento(c.get()) instanceof FragmentMappa && !AtmDb.Working);
		return c;
	}

	private static Fragment frammento(Main m) {
		return m.getSupportFragmentManager().findFragmentById(R.id.MainContainer);
	}

	/** A choice in the dropdown, as its spinner makes it; the spinner reports it on its next layout. */
	private static void scegli(ActionBar ab, int n) {
		ab.setSelectedNavigationItem(n);
		passi(100);
	}

	private static void passi(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
