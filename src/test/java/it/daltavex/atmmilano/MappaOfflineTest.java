package it.daltavex.atmmilano;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.model.TileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;

import it.daltavex.TestSupport;
import it.daltavex.Utility.Utils;
import it.daltavex.Utility.downloadUtils;
import it.daltavex.helpers.CustomMapTileProvider;
import it.daltavex.helpers.DownloadMapsService;

import static it.daltavex.TestSupport.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MappaOfflineTest {

	private ServiceController<DownloadMapsService> controllore;
	private DownloadMapsService servizio;
	private File file;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.startServer();
		azzera();
		// A device with its external storage in place, where the map file goes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		file = new File(app().getExternalFilesDir(null), "OfflineMaps.mps");
	}

	@After
	public void tearDown() throws Exception {
		if (controllore != null)
			controllore.destroy();
		azzera();
		TestSupport.reset();
	}

	private static void azzera() {
		DownloadMapsService.Running = false;
		DownloadMapsService.DownloadRunning = false;
		DownloadMapsService.RequestStop = false;
		DownloadMapsService.RequestCancel = false;
	}

	/** Ticking the setting offers the download, which runs to the end; then the map has its tiles. */
	@Test
	public void offlineMapDownloadedFromSettings() throws Exception {
		servizio = collegaServizio();
		MainPref p = ImpostazioniTest.apri();
		ImpostazioniTest.tocca(p, "MapOffline");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(p.getString(R.string.Impostazioni_MapOfflineDownloadPopupTitle), shadowOf(d).getTitle().toString());
		assertFalse(((CheckBoxPreference) p.findPreference("MapOffline")).isChecked());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		avviaServizio();
		Intent in = shadowOf(p).getNextStartedActivity();
		assertEquals(ActivityDownloadFile.class.getName(), in.getComponent().getClassName());
		final ActivityDownloadFile a = Robolectric.buildActivity(ActivityDownloadFile.class, in).setup().get();
		attendi(a, R.string.Download_state_completed);
		assertEquals("100%", testo(a, R.id.DownloadFileProgressPercent));
		assertFalse(a.findViewById(R.id.DownloadFileStartStop).isEnabled());
		assertFalse(a.findViewById(R.id.DownloadFileAnnulla).isEnabled());
		assertArrayEquals(mappaDalServer(), Files.readAllBytes(file.toPath()));
		assertEquals(file, Utils.MapsFilePresent(a));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("MapOffline", false));
		assertNotSame(TileProvider.NO_TILE, new CustomMapTileProvider(a).getTile(2152, 1465, 12));
		// The download's wake lock goes with it.
		TestSupport.idleUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());

		// With the file present the setting is ticked and unticked without a question.
		p = ImpostazioniTest.apri();
		ImpostazioniTest.tocca(p, "MapOffline");
		ImpostazioniTest.tocca(p, "MapOffline");
		assertTrue(((CheckBoxPreference) p.findPreference("MapOffline")).isChecked());
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Paused after the first block, the download resumes from the file's end with a Range request. */
	@Test
	public void pauseAndResume() throws Exception {
		ActivityDownloadFile a = avviaEPausa();
		Button avvio = (Button) a.findViewById(R.id.DownloadFileStartStop);
		long parte = file.length();
		long totale = app().getSharedPreferences("Pref", 0).getLong("MapFileLenght", 0);
		assertTrue(parte > 0 && parte < totale);
		assertNull(Utils.MapsFilePresent(a));
		assertEquals(a.getString(R.string.DownloadAvvia), avvio.getText().toString());

		// A status of a large download half way, as the service reports it.
		shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(500));
		Bundle b = new Bundle();
		b.putLong("TotalSize", 100L << 20);
		b.putLong("CurrentSize", 50L << 20);
		servizio.SendStatusUpdate(50, b);
		TestSupport.idle();
		assertEquals("50%", testo(a, R.id.DownloadFileProgressPercent));
		assertEquals("50MB/100MB", testo(a, R.id.DownloadFileProgress));
		assertEquals(a.getString(R.string.DownloadPausa), avvio.getText().toString());

		avvio.performClick();
		avviaServizio();
		attendi(a, R.string.Download_state_completed);
		assertArrayEquals(mappaDalServer(), Files.readAllBytes(file.toPath()));
		assertEquals(file, Utils.MapsFilePresent(a));
	}

	/**
	 * The server may answer a resume with the whole file, or with the rest without saying that it
	 * serves ranges: either way the file ends as the server's.
	 */
	@Test
	public void resumeWhenServerAnswersWholeFileOrOmitsAcceptRanges() throws Exception {
		for (String modo : new String[]{"ignoraRange", "senzaAcceptRanges"}) {
			riprendiDa(avviaEPausa(), modo);
			assertArrayEquals(modo, mappaDalServer(), Files.readAllBytes(file.toPath()));
			controllore.destroy();
			controllore = null;
			DownloadMapsService.AnnullaDownload(app());
		}
	}

	/**
	 * Cancelling a paused download deletes the part; the next start downloads from zero, here
	 * from a server that sends the file without its length.
	 */
	@Test
	public void cancelDeletesPartialFile() throws Exception {
		ActivityDownloadFile a = avviaEPausa();
		a.findViewById(R.id.DownloadFileAnnulla).performClick();
		TestSupport.idle();
		assertEquals(a.getString(R.string.Download_state_failed_cancelled), testo(a, R.id.DownloadFileStatus));
		assertFalse(file.exists());
		assertEquals(-1, app().getSharedPreferences("Pref", 0).getLong("MapFileLenght", 0));
		riprendiDa(a, "aBlocchi");
		assertArrayEquals(mappaDalServer(), Files.readAllBytes(file.toPath()));
		assertEquals(file, Utils.MapsFilePresent(a));
	}

	/** Back on the screen of a paused download, Cancel tapped before the service's connection arrives. */
	@Test
	public void cancelBeforeConnection() throws Exception {
		avviaEPausa();
		ActivityController<ActivityDownloadFile> c = Robolectric.buildActivity(ActivityDownloadFile.class,
				new Intent(app(), ActivityDownloadFile.class)).create().start().postCreate(null);
		final ActivityDownloadFile b = c.get();
		new Handler(Looper.getMainLooper()).post(() -> b.findViewById(R.id.DownloadFileAnnulla).performClick());
		c.resume().visible();
		TestSupport.idle();
		assertEquals(b.getString(R.string.Download_state_failed_cancelled), testo(b, R.id.DownloadFileStatus));
		assertFalse(file.exists());
	}

	// ---- helpers

	/** Starts the download again from a stub map server that answers in the given way, until it completes. */
	private void riprendiDa(ActivityDownloadFile a, String modo) throws Exception {
		System.setProperty("stubserver.mappe", modo);
		try {
			a.findViewById(R.id.DownloadFileStartStop).performClick();
			avviaServizio();
			attendi(a, R.string.Download_state_completed);
		} finally {
			System.clearProperty("stubserver.mappe");
		}
	}

	/** A real DownloadMapsService answering bindService, as the system would give it. */
	private DownloadMapsService collegaServizio() {
		controllore = Robolectric.buildService(DownloadMapsService.class).create();
		DownloadMapsService s = controllore.get();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), DownloadMapsService.class), s.onBind(new Intent()));
		return s;
	}

	/**
	 * Hands the startService intent to the service, as the system does. Robolectric lists a
	 * bindService intent after it too, which starts nothing.
	 */
	private void avviaServizio() {
		Intent in = shadowOf(app()).getNextStartedService();
		assertEquals(DownloadMapsService.class.getName(), in.getComponent().getClassName());
		shadowOf(app()).clearStartedServices();
		servizio.onStartCommand(in, 0, 1);
	}

	/**
	 * Starts the download from the screen's button and pauses it. The stub's file arrives in a
	 * moment, so Pause is asked while connecting, as the button asks it (RequestStop).
	 */
	private ActivityDownloadFile avviaEPausa() throws Exception {
		servizio = collegaServizio();
		ActivityDownloadFile a = Robolectric.buildActivity(ActivityDownloadFile.class,
				new Intent(app(), ActivityDownloadFile.class)).setup().get();
		a.findViewById(R.id.DownloadFileStartStop).performClick();
		TestSupport.idle();
		DownloadMapsService.RequestStop = true;
		avviaServizio();
		attendi(a, R.string.Download_state_paused);
		return a;
	}

	/** Waits until the screen shows the status and the service's download has returned. */
	private static void attendi(final ActivityDownloadFile a, final int stato) throws Exception {
		TestSupport.idleUntil(() -> a.getString(stato).equals(testo(a, R.id.DownloadFileStatus))
				&& !DownloadMapsService.DownloadRunning);
	}

	private static String testo(ActivityDownloadFile a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The whole map file as the server gives it. */
	private static byte[] mappaDalServer() throws Exception {
		HttpsURLConnection c = (HttpsURLConnection) new URL(BuildConfig.URL_DOWNLOADS + "Maps/Latest.mps").openConnection();
		c.setSSLSocketFactory(downloadUtils.GetDaltavexSocketFactory(app()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
