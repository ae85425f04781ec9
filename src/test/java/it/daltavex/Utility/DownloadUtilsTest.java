package it.daltavex.Utility;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import it.daltavex.ATMApiSpk.DatiCalcoloPercorso;
import it.daltavex.ATMApiSpk.GoogleGeocodingResults;
import it.daltavex.ATMApiSpk.PercorsoCalcolato;
import it.daltavex.ATMApiSpk.TempoAttesaATM;
import it.daltavex.TestSupport;
import it.daltavex.atmmilano.BuildConfig;
import it.daltavex.stubserver.StubServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsTest {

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

	/** Waiting times of every line at a stop, by the stop's operator code; an unknown stop fails. */
	@Test
	public void waitingTimesForStop() throws Exception {
		List<TempoAttesaATM> list = downloadUtils.DownloadTempoAttesaATM("5112");
		HashSet<Integer> linee = new HashSet<>();
		for (TempoAttesaATM t : list) {
			linee.add(t.line);
			assertTrue(t.real_time, t.real_time.endsWith(" MIN"));
		}
		assertEquals(new HashSet<>(Arrays.asList(302, 303, 304, 305)), linee);
		try {
			downloadUtils.DownloadTempoAttesaATM("99999");
			fail("unknown stop");
		} catch (IOException expected) {
		}
	}

	/** The timetable PDF of a line at a stop, asked with the stoprequest FragmentDettagliFermata builds. */
	@Test
	public void timetablePdfAndNotValid() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		String uri = downloadUtils.DownloadPdf(act, richiesta(11001, "M1"));
		assertNotNull(uri);
		assertTrue(uri, uri.startsWith("file://"));
		String pdf = new String(Files.readAllBytes(new File(Uri.parse(uri).getPath()).toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF"));
		assertTrue(pdf.contains("Orario M1 - Duomo"));
		// Line not at that stop, unknown stop: null, which the fragment shows as "not valid".
		assertNull(downloadUtils.DownloadPdf(act, richiesta(11001, "90")));
		assertNull(downloadUtils.DownloadPdf(act, richiesta(99999, "M1")));
	}

	private static String richiesta(int CodFermata, String NumLinea) {
		return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><stoprequest><code>" + CodFermata + "</code><descr>-</descr><linename>" + NumLinea + "</linename><lng>0</lng></stoprequest>";
	}

	/** The geocoding template, localized as Main does, read as AdapterCercaIndirizzo reads it. */
	@Test
	public void geocodingTemplateAnswersAddressSearch() throws Exception {
		RuntimeEnvironment.setQualifiers("it-rIT");
		downloadUtils.LocalizeDownloadUtils(TestSupport.app());
		assertTrue(downloadUtils.urlValidazioneGoogle, downloadUtils.urlValidazioneGoogle.endsWith("language=it"));

		GoogleGeocodingResults res = geocodifica("Via Dante");
		assertEquals("OK", res.status);
		assertEquals(2, res.results.size());
		assertTrue(res.results.get(0).formatted_address.contains("Via Dante"));
		assertEquals(45.46, res.results.get(0).geometry.location.lat, 0.1);
		assertEquals("ZERO_RESULTS", geocodifica("Via Inesistente").status);
	}

	private static GoogleGeocodingResults geocodifica(String Search) throws Exception {
		String UrlPath = downloadUtils.urlValidazioneGoogle.replace("XXXX", Uri.encode(Search));
		return new ObjectMapper().readValue(new URL(UrlPath), GoogleGeocodingResults.class);
	}

	/** Routes between two points as MpLs asks them; the means reach the planner; [] when none. */
	@Test
	public void journeyPlanner() throws Exception {
		PercorsoCalcolato.LocalizePercorsoUtils(Robolectric.buildActivity(Activity.class).setup().get());
		DatiCalcoloPercorso dati = new DatiCalcoloPercorso();
		dati.StartCoord = new LatLng(45.4662, 9.1859);
		dati.EndCoord = new LatLng(45.4792, 9.2087);
		dati.Transport = '1';
		ArrayList<PercorsoCalcolato> res = downloadUtils.CalcolaPercorso(dati);
		assertEquals(3, res.size());
		PercorsoCalcolato.Percorso p = null;
		for (PercorsoCalcolato r : res)
			if (r.journey.linee.equals(Collections.singletonList("M1")))
				p = r.journey;
		assertNotNull(p);
		// Start, walk, Cordusio, ride, Porta Venezia, walk, end.
		assertEquals(7, p.AzioniPercorso.size());
		assertEquals(-100000, p.AzioniPercorso.get(0).CodFermata);
		assertEquals(11002, p.AzioniPercorso.get(2).CodFermata);
		assertEquals(1, p.AzioniPercorso.get(2).TipoFermata);
		assertEquals(11008, p.AzioniPercorso.get(4).CodFermata);
		assertFalse(p.Segmenti.isEmpty());

		dati.Transport = '3';
		res = downloadUtils.CalcolaPercorso(dati);
		assertEquals(1, res.size());
		assertEquals(5, res.get(0).journey.AzioniPercorso.get(2).TipoFermata);

		dati.StartCoord = new LatLng(45.5380, 9.2330);
		assertTrue(downloadUtils.CalcolaPercorso(dati).isEmpty());
	}

	/**
	 * MainPref's hidden switch moves the data server to its debug address, which answers too; an
	 * unreachable server gives the stored data version, so DownloadDatabaseService forces nothing.
	 */
	@Test
	public void debugServerAndUnreachableVersion() throws Exception {
		Context ctx = TestSupport.app();
		assertEquals(BuildConfig.URL_SERVER, downloadUtils.GetUrlDaltavex(ctx));
		ctx.getSharedPreferences("Pref", 0).edit().putInt("ServerDebug", 1).commit();
		assertEquals(BuildConfig.URL_SERVER_DEBUG, downloadUtils.GetUrlDaltavex(ctx));
		Utils.SetVersioneDb(ctx, 1);
		assertEquals(3, downloadUtils.GetVersioneDbServer(ctx, false));
		// GcmService's request: an update from the current version is an empty body.
		assertEquals("", downloadUtils.HttpsGetRequest(downloadUtils.GetUrlDaltavex(ctx) + "AggiornamentoV2?VersionePartenza=3", "", "", "", ctx));

		StubServer.stop();
		assertEquals(1, downloadUtils.GetVersioneDbServer(ctx, false));
	}
}
