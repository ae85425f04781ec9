// Stand-in for the app's data server, the transport operator's API and the geocoding service:
// an in-process server answering from stubs/data (see README, "Stand-ins").
package it.daltavex.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * In-process server that stands where the app's remote services would be. Every answer is worked out from the data set in stubs/data and the request.
 *
 * HTTPS on localhost:18443 (the app's own data server, also under the "debug/" prefix):
 * VersioneDb, Download?Nome=, AggiornamentoV2?VersionePartenza=, Maps/Latest.mps.
 * HTTP on localhost:18080: atm/TempiAttesa?IdFermata=, POST atm/Orari, atm/Percorso?..., and
 * geocode/json?address=&language=.
 *
 * TLS key: stubs/server/localhost.p12 (PKCS12, alias "localhost", CN=localhost, SAN dns:localhost),
 * store and key password "daltavex"; its certificate ships as src/main/res/raw/daltavex_cert.pem.
 * The data folder is the system property "stubserver.data" when set, else stubs/data found from
 * the working directory or from where this class was loaded.
 */
public class StubServer {

	public static final int HTTPS_PORT = 18443;
	public static final int HTTP_PORT = 18080;
	public static final String KEYSTORE_PASSWORD = "daltavex";

	static final Charset UTF8 = Charset.forName("UTF-8");
	static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	/** The ten tables the app downloads, by the name it asks for. */
	static final String[] TABELLE = {"Fermate", "Comuni", "AllInfotraffico", "LineeV2", "Percorsi",
			"Segmenti", "InfotrafficoLinea", "FermateLinea", "Indirizzi", "PoisV2"};

	private static HttpsServer https;
	private static HttpServer http;
	private static ExecutorService executor;
	private static StubServer istanza;

	final ObjectMapper mapper = new ObjectMapper();
	final File dirDati;
	final Map<String, ArrayNode> tabelle = new LinkedHashMap<String, ArrayNode>();
	final JsonNode aggiornamenti;
	private byte[] mappe;

	StubServer(File dirDati) throws IOException {
		this.dirDati = dirDati;
		for (String t : TABELLE) {
			tabelle.put(t, (ArrayNode) mapper.readTree(new File(dirDati, t + ".json")));
		}
		aggiornamenti = mapper.readTree(new File(dirDati, "updates.json"));
	}

	//region Start and stop

	/**
	 * Starts both servers once; later calls do nothing while they run. When the ports are already
	 * held (another class loader of the same JVM started its own copy), that copy is left serving.
	 */
	private static final String ARRESTO = "it.daltavex.stubserver.stop";

	public static synchronized void start() {
		if (istanza != null)
			return;
		try {
			StubServer s = new StubServer(trovaDati());
			executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
				int n = 0;

				@Override
				public synchronized Thread newThread(Runnable r) {
					Thread t = new Thread(r, "StubServer-" + (++n));
					t.setDaemon(true);
					return t;
				}
			});
			HttpsServer hs = HttpsServer.create();
			hs.setHttpsConfigurator(new HttpsConfigurator(s.creaSslContext()));
			HttpServer h = HttpServer.create();
			try {
				hs.bind(new InetSocketAddress("localhost", HTTPS_PORT), 0);
				h.bind(new InetSocketAddress("localhost", HTTP_PORT), 0);
			} catch (BindException be) {
				hs.stop(0);
				h.stop(0);
				executor.shutdownNow();
				executor = null;
				System.err.println("StubServer: ports " + HTTPS_PORT + "/" + HTTP_PORT + " already in use, leaving the running server");
				return;
			}
			hs.createContext("/", s.new Gestore(true));
			h.createContext("/", s.new Gestore(false));
			hs.setExecutor(executor);
			h.setExecutor(executor);
			hs.start();
			h.start();
			https = hs;
			http = h;
			istanza = s;
			// Test sandboxes load their own copy of this class: each can stop the one serving.
			System.getProperties().put(ARRESTO, new Runnable() {
				@Override
				public void run() {
					stop();
				}
			});
		} catch (Exception e) {
			throw new RuntimeException("StubServer could not start", e);
		}
	}

	public static synchronized void stop() {
		if (istanza == null) {
			Object altro = System.getProperties().get(ARRESTO);
			if (altro instanceof Runnable)
				((Runnable) altro).run();
			return;
		}
		System.getProperties().remove(ARRESTO);
		https.stop(0);
		http.stop(0);
		executor.shutdownNow();
		https = null;
		http = null;
		executor = null;
		istanza = null;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("StubServer: https://localhost:" + HTTPS_PORT + "/  http://localhost:" + HTTP_PORT + "/");
		new CountDownLatch(1).await();
	}

	static File trovaDati() {
		String p = System.getProperty("stubserver.data");
		if (p != null)
			return new File(p);
		File f = cercaInAlto(new File(System.getProperty("user.dir")).getAbsoluteFile(), "stubs/data");
		if (f == null) {
			try {
				File cl = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
				f = cercaInAlto(cl, "stubs/data");
			} catch (Exception ignored) {
			}
		}
		if (f == null)
			throw new IllegalStateException("stubs/data not found; set -Dstubserver.data");
		return f;
	}

	static File cercaInAlto(File dir, String rel) {
		for (File d = dir; d != null; d = d.getParentFile()) {
			File f = new File(d, rel);
			if (f.isDirectory() || f.isFile())
				return f;
		}
		return null;
	}

	SSLContext creaSslContext() throws Exception {
		InputStream in = StubServer.class.getResourceAsStream("/localhost.p12");
		if (in == null) {
			File f = cercaInAlto(dirDati.getAbsoluteFile(), "stubs/server/localhost.p12");
			if (f == null)
				throw new IllegalStateException("localhost.p12 not found");
			in = new FileInputStream(f);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try {
			ks.load(in, KEYSTORE_PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	//endregion

	//region Dispatch

	static class Risposta {
		int codice;
		String tipo;
		byte[] corpo;
		/** Sent in chunks, without a Content-Length. */
		boolean aBlocchi;
		Map<String, String> intestazioni = new LinkedHashMap<String, String>();

		Risposta(int codice, String tipo, byte[] corpo) {
			this.codice = codice;
			this.tipo = tipo;
			this.corpo = corpo;
		}

		static Risposta testo(int codice, String s) {
			return new Risposta(codice, "text/plain; charset=utf-8", s.getBytes(UTF8));
		}

		static Risposta nonTrovato() {
			return testo(404, "Not found");
		}
	}

	class Gestore implements HttpHandler {
		final boolean sicuro;

		Gestore(boolean sicuro) {
			this.sicuro = sicuro;
		}

		@Override
		public void handle(HttpExchange ex) throws IOException {
			Risposta r;
			try {
				r = rispondi(ex);
			} catch (Exception e) {
				e.printStackTrace();
				r = Risposta.testo(500, String.valueOf(e));
			}
			try {
				for (Map.Entry<String, String> e : r.intestazioni.entrySet())
					ex.getResponseHeaders().set(e.getKey(), e.getValue());
				if (r.tipo != null)
					ex.getResponseHeaders().set("Content-Type", r.tipo);
				boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
				if (r.corpo == null || r.corpo.length == 0 || head) {
					if (head && r.corpo != null)
						ex.getResponseHeaders().set("Content-Length", String.valueOf(r.corpo.length));
					ex.sendResponseHeaders(r.codice, -1);
				} else {
					ex.sendResponseHeaders(r.codice, r.aBlocchi ? 0 : r.corpo.length);
					OutputStream os = ex.getResponseBody();
					os.write(r.corpo);
					os.close();
				}
			} finally {
				ex.close();
			}
		}

		Risposta rispondi(HttpExchange ex) throws Exception {
			// Taken from the request target as sent: a base URL ending in "/" joined to "/Maps/..."
			// gives "//Maps/...", which java.net.URI would read as a host. Doubled slashes count
			// as one.
			String uri = ex.getRequestURI().toString();
			int qi = uri.indexOf('?');
			String percorso = qi < 0 ? uri : uri.substring(0, qi);
			percorso = percorso.replaceAll("/+", "/");
			if (percorso.startsWith("/"))
				percorso = percorso.substring(1);
			Map<String, String> q = leggiQuery(qi < 0 ? null : uri.substring(qi + 1));
			String metodo = ex.getRequestMethod();

			if (sicuro) {
				if (percorso.startsWith("debug/"))
					percorso = percorso.substring("debug/".length());
				if (percorso.equals("VersioneDb"))
					return Risposta.testo(200, String.valueOf(versioneCorrente()));
				if (percorso.equals("Download"))
					return scaricaTabella(q.get("Nome"));
				if (percorso.equals("AggiornamentoV2"))
					return aggiornamento(q.get("VersionePartenza"));
				if (percorso.equals("Maps/Latest.mps"))
					return mappe(ex.getRequestHeaders().getFirst("Range"));
			} else {
				if (percorso.equals("atm/TempiAttesa"))
					return tempiAttesa(q.get("IdFermata"));
				if (percorso.equals("atm/Orari") && "POST".equalsIgnoreCase(metodo))
					return orari(leggiTutto(ex.getRequestBody()));
				if (percorso.equals("atm/Percorso"))
					return calcolaPercorso(q);
				if (percorso.equals("geocode/json"))
					return geocodifica(q.get("address"), q.get("language"));
			}
			return Risposta.nonTrovato();
		}
	}

	static Map<String, String> leggiQuery(String raw) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (raw == null)
			return m;
		for (String coppia : raw.split("&")) {
			if (coppia.length() == 0)
				continue;
			int i = coppia.indexOf('=');
			String k = i < 0 ? coppia : coppia.substring(0, i);
			String v = i < 0 ? "" : coppia.substring(i + 1);
			m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
		return m;
	}

	static byte[] leggiTutto(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			b.write(buf, 0, n);
		return b.toByteArray();
	}

	Risposta json(JsonNode n) throws IOException {
		return new Risposta(200, "application/json; charset=utf-8", mapper.writeValueAsBytes(n));
	}

	//endregion

	//region Data server: version, tables, updates

	int versioneCorrente() {
		return aggiornamenti.get("Versione").asInt();
	}

	Risposta scaricaTabella(String nome) throws IOException {
		if (nome == null || !tabelle.containsKey(nome))
			return Risposta.nonTrovato();
		// A test can have one table come as an empty file (system property, read by every copy).
		if (nome.equals(System.getProperty("stubserver.tabellaVuota")))
			return new Risposta(200, "application/json; charset=utf-8", new byte[0]);
		return json(tabelle.get(nome));
	}

	/** AggiornamentoDb list -> table and id key of its records (null for delete lists). */
	static final String[][] LISTE_AGG = {
			{"LineeModificate", "LineeV2", "Id"},
			{"FermateLineaModificate", "FermateLinea", "Id"},
			{"IndirizziModificati", "Indirizzi", "Id"},
			{"FermateModificate", "Fermate", "CodFermata"},
			{"PoiModificati", "PoisV2", "ID"},
			{"InfotrafficoModificati", "AllInfotraffico", "Id"},
			{"PercorsiModificati", "Percorsi", "Id"},
			{"InfotrafficoLineaModificati", "InfotrafficoLinea", "Id"},
			{"InfotrafficoNuovi", "AllInfotraffico", "Id"},
			{"SegmentiLineaModificati", "Segmenti", "Id"},
	};

	static final String[] LISTE_CANC = {"InfotrafficoDaCanc", "LineeDaCanc", "FermateDaCanc", "PoiDaCanc",
			"IndirizziDaCanc", "PercorsiDaCanc", "FermateLineaDaCanc", "InfotrafficoLineaDaCanc", "SegmentiLineaDaCanc"};

	/**
	 * updates.json lists, per version, the ids changed or deleted in that version, under the
	 * AggiornamentoDb list names; the changed records are sent as they are now in the tables. A
	 * start older than VersioneMinima gets every record and the "all rows" delete marker -5121 for
	 * Poi and Indirizzi. An up-to-date start gets an empty body.
	 */
	Risposta aggiornamento(String partenza) throws IOException {
		int da;
		try {
			da = Integer.parseInt(partenza.trim());
		} catch (Exception e) {
			return Risposta.testo(400, "VersionePartenza");
		}
		int att = versioneCorrente();
		if (da >= att)
			return new Risposta(200, "application/json; charset=utf-8", new byte[0]);

		Map<String, Set<Integer>> id = new LinkedHashMap<String, Set<Integer>>();
		for (String[] l : LISTE_AGG)
			id.put(l[0], new LinkedHashSet<Integer>());
		for (String l : LISTE_CANC)
			id.put(l, new LinkedHashSet<Integer>());

		if (da < aggiornamenti.path("VersioneMinima").asInt(1)) {
			for (String[] l : LISTE_AGG) {
				if (l[0].equals("InfotrafficoNuovi"))
					continue;
				for (JsonNode r : tabelle.get(l[1]))
					id.get(l[0]).add(r.get(l[2]).asInt());
			}
			id.get("PoiDaCanc").add(-5121);
			id.get("IndirizziDaCanc").add(-5121);
		} else {
			for (JsonNode v : aggiornamenti.get("Modifiche")) {
				int ver = v.get("Versione").asInt();
				if (ver <= da || ver > att)
					continue;
				for (Map.Entry<String, Set<Integer>> e : id.entrySet()) {
					for (JsonNode n : v.path(e.getKey()))
						e.getValue().add(n.asInt());
				}
			}
		}

		ObjectNode agg = mapper.createObjectNode();
		boolean soloCanc = true;
		agg.put("Versione", att);
		for (String[] l : LISTE_AGG) {
			ArrayNode a = agg.putArray(l[0]);
			for (Integer i : id.get(l[0])) {
				JsonNode rec = trova(l[1], l[2], i);
				// A record changed and later deleted is no longer in the table; its id is in a
				// delete list.
				if (rec == null)
					continue;
				if (l[0].equals("LineeModificate"))
					a.addObject().set("Dettagli", rec);
				else
					a.add(rec);
				soloCanc = false;
			}
		}
		for (String l : LISTE_CANC) {
			ArrayNode a = agg.putArray(l);
			for (Integer i : id.get(l))
				a.add(i);
		}
		agg.put("SoloDaCancellare", soloCanc);
		return json(agg);
	}

	JsonNode trova(String tabella, String chiave, int valore) {
		for (JsonNode r : tabelle.get(tabella)) {
			if (r.path(chiave).asInt() == valore)
				return r;
		}
		return null;
	}

	List<JsonNode> dove(String tabella, String chiave, int valore) {
		List<JsonNode> l = new ArrayList<JsonNode>();
		for (JsonNode r : tabelle.get(tabella)) {
			if (r.path(chiave).asInt() == valore)
				l.add(r);
		}
		return l;
	}

	//endregion

	//region Offline maps

	/**
	 * A zip of map tiles "MapQuest/z/x/y.jpg", zoom 12 and 13, the 3x3 tiles around the centre of
	 * Milan, drawn from the line paths and stops of the data set. Built once, so a resumed download
	 * gets the same bytes.
	 */
	synchronized byte[] zipMappe() throws IOException {
		if (mappe == null)
			mappe = StubDocumenti.zipMappe(this, 45.4642, 9.19, new int[]{12, 13});
		return mappe;
	}

	/**
	 * A test can make the answer differ (system property "stubserver.mappe", read by every copy):
	 * "ignoraRange" sends the whole file to a Range request, "senzaAcceptRanges" leaves that
	 * header out of a 206, "aBlocchi" sends the body in chunks without its length.
	 */
	Risposta mappe(String range) throws IOException {
		byte[] z = zipMappe();
		long tot = z.length;
		Risposta r;
		String modo = System.getProperty("stubserver.mappe", "");
		if (range != null && range.trim().startsWith("bytes=") && !modo.equals("ignoraRange")) {
			Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
			long da = -1;
			long a = tot - 1;
			if (m.matches() && m.group(1).length() > 0) {
				da = Long.parseLong(m.group(1));
				if (m.group(2).length() > 0)
					a = Math.min(Long.parseLong(m.group(2)), tot - 1);
			} else if (m.matches() && m.group(2).length() > 0) {
				// "bytes=-n": the last n bytes
				da = Math.max(0, tot - Long.parseLong(m.group(2)));
			}
			if (da < 0 || da >= tot || da > a) {
				r = new Risposta(416, null, new byte[0]);
				r.intestazioni.put("Content-Range", "bytes */" + tot);
				r.intestazioni.put("Accept-Ranges", "bytes");
				return r;
			}
			byte[] parte = new byte[(int) (a - da + 1)];
			System.arraycopy(z, (int) da, parte, 0, parte.length);
			r = new Risposta(206, "application/octet-stream", parte);
			r.intestazioni.put("Content-Range", "bytes " + da + "-" + a + "/" + tot);
			if (modo.equals("senzaAcceptRanges"))
				return r;
		} else {
			r = new Risposta(200, "application/octet-stream", z);
		}
		r.aBlocchi = modo.equals("aBlocchi");
		r.intestazioni.put("Accept-Ranges", "bytes");
		return r;
	}

	//endregion

	//region Lines, stops and the clock

	JsonNode fermataPerCodice(int cod) {
		return trova("Fermate", "CodFermata", cod);
	}

	static double lat(JsonNode fermata) {
		return Double.parseDouble(fermata.get("Lat").asText());
	}

	static double lng(JsonNode fermata) {
		return Double.parseDouble(fermata.get("Long").asText());
	}

	/** Stop codes of a line record, in NumeroFermata order. */
	List<Integer> fermateLinea(int idLinea) {
		List<JsonNode> l = dove("FermateLinea", "IDLinea", idLinea);
		Collections.sort(l, new Comparator<JsonNode>() {
			@Override
			public int compare(JsonNode a, JsonNode b) {
				return a.get("NumeroFermata").asInt() - b.get("NumeroFermata").asInt();
			}
		});
		List<Integer> cod = new ArrayList<Integer>();
		for (JsonNode n : l)
			cod.add(n.get("CodFermata").asInt());
		return cod;
	}

	static boolean isMetro(int tipo) {
		return tipo == 1 || (tipo >= 11 && tipo <= 15);
	}

	/** Minutes between two runs, by line type. */
	static int frequenza(int tipo) {
		if (isMetro(tipo))
			return 4;
		switch (tipo) {
			case 4:
				return 15;
			case 5:
				return 8;
			default:
				return 10;
		}
	}

	/** Minutes from one stop to the next, by line type. */
	static int minutiTratta(int tipo) {
		if (isMetro(tipo))
			return 2;
		return tipo == 4 ? 4 : 3;
	}

	/**
	 * Runs of a line pass its stop number k (0-based) at the minutes of the day congruent to this
	 * value, modulo the line's frequency.
	 */
	static int scarto(JsonNode linea, int k) {
		int tipo = linea.get("TipoLinea").asInt();
		return (linea.get("Id").asInt() * 7 + k * minutiTratta(tipo)) % frequenza(tipo);
	}

	/** Minutes, 1 to the frequency, until the next run of the line at stop k after minute m. */
	static int attesa(JsonNode linea, int k, int minutoDelGiorno) {
		int f = frequenza(linea.get("TipoLinea").asInt());
		return ((scarto(linea, k) - minutoDelGiorno - 1) % f + f) % f + 1;
	}

	static int minutoDelGiorno(Calendar c) {
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}

	/** A line has a warning while a traffic notice that names it has not expired. */
	boolean avviso(String descrNum, Date ora) {
		for (JsonNode il : tabelle.get("InfotrafficoLinea")) {
			if (!descrNum.equals(il.get("DescrNumLinea").asText()))
				continue;
			JsonNode info = trova("AllInfotraffico", "Id", il.get("IdInfotraffico").asInt());
			if (info == null)
				continue;
			String scad = info.path("dataScadenza").asText("");
			if (scad.length() == 0)
				return true;
			try {
				if (new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY).parse(scad).after(ora))
					return true;
			} catch (ParseException e) {
				return true;
			}
		}
		return false;
	}

	//endregion

	//region Operator API: waiting times

	/**
	 * One entry per line record serving the stop whose IdATMApp is asked for, except where the
	 * stop is that direction's last stop. 404 for an unknown stop.
	 */
	Risposta tempiAttesa(String idFermata) throws IOException {
		JsonNode fer = null;
		try {
			fer = trova("Fermate", "IdATMApp", Integer.parseInt(idFermata.trim()));
		} catch (Exception ignored) {
		}
		if (fer == null)
			return Risposta.nonTrovato();
		int cod = fer.get("CodFermata").asInt();
		Calendar ora = Calendar.getInstance();
		int min = minutoDelGiorno(ora);
		ArrayNode res = mapper.createArrayNode();
		for (JsonNode lin : tabelle.get("LineeV2")) {
			List<Integer> fermate = fermateLinea(lin.get("Id").asInt());
			int k = fermate.indexOf(cod);
			if (k < 0 || (k == fermate.size() - 1 && !isMetro(lin.get("TipoLinea").asInt())))
				continue;
			ObjectNode t = res.addObject();
			t.put("line", lin.get("IdATMApp").asInt());
			t.put("title", lin.get("DescrizioneNumero").asText() + " " + lin.get("Descrizione").asText());
			t.put("real_time", attesa(lin, k, min) + " MIN");
			t.put("stop", lin.get("Dest").asText());
			t.put("alert", avviso(lin.get("DescrizioneNumero").asText(), ora.getTime()));
		}
		return json(res);
	}

	//endregion

	//region Operator API: timetable PDF

	/**
	 * The body is the stoprequest XML (sent as it is, or form-encoded): code is the stop's
	 * CodFermata, linename the line's DescrizioneNumero. One page per direction of the line that
	 * leaves from the stop, with the departures of each hour. 404 when the stop, the line or the
	 * line at that stop is unknown.
	 */
	Risposta orari(byte[] corpo) throws IOException {
		String req = new String(corpo, LATIN1);
		if (!req.contains("<stoprequest") && req.contains("%3C"))
			req = URLDecoder.decode(req, "ISO-8859-1");
		String code = tag(req, "code");
		String linea = tag(req, "linename");
		if (code == null || linea == null)
			return Risposta.testo(400, "stoprequest");
		JsonNode fer = null;
		try {
			fer = fermataPerCodice(Integer.parseInt(code.trim()));
		} catch (NumberFormatException ignored) {
		}
		if (fer == null)
			return Risposta.nonTrovato();
		int cod = fer.get("CodFermata").asInt();

		List<List<String>> pagine = new ArrayList<List<String>>();
		for (JsonNode lin : tabelle.get("LineeV2")) {
			if (!lin.get("DescrizioneNumero").asText().equalsIgnoreCase(linea.trim()))
				continue;
			List<Integer> fermate = fermateLinea(lin.get("Id").asInt());
			int k = fermate.indexOf(cod);
			boolean metro = isMetro(lin.get("TipoLinea").asInt());
			if (k < 0 || (k == fermate.size() - 1 && !metro))
				continue;
			int f = frequenza(lin.get("TipoLinea").asInt());
			int s = scarto(lin, k);
			List<String> righe = new ArrayList<String>();
			righe.add("Orario linea " + lin.get("DescrizioneNumero").asText() + " - " + lin.get("Descrizione").asText());
			righe.add("Fermata " + fer.get("Titolo").asText() + " (" + cod + ") - " + fer.get("Sottotitolo").asText());
			righe.add("Direzione " + lin.get("Dest").asText());
			righe.add("");
			for (int h = 6; h <= 23; h++) {
				StringBuilder sb = new StringBuilder(String.format(Locale.ITALY, "%02d   ", h));
				for (int m = 0; m < 60; m++) {
					if ((h * 60 + m) % f == s)
						sb.append(String.format(Locale.ITALY, " %02d", m));
				}
				righe.add(sb.toString());
			}
			pagine.add(righe);
		}
		if (pagine.isEmpty())
			return Risposta.nonTrovato();
		return new Risposta(200, "application/pdf",
				StubDocumenti.pdf("Orario " + linea.trim() + " - " + fer.get("Titolo").asText(), pagine));
	}

	static String tag(String xml, String nome) {
		Matcher m = Pattern.compile("<" + nome + ">(.*?)</" + nome + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	//endregion

	//region Operator API: journey planner

	/** Walking distance accepted to or from a stop, in metres. */
	static final double RAGGIO_PIEDI = 1000;
	/** Walking speed, metres per minute. */
	static final double PASSO = 80;

	static double distanza(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.asin(Math.sqrt(a));
	}

	static class Soluzione {
		JsonNode linea;
		JsonNode salita;
		JsonNode discesa;
		int kSalita;
		int nFermate;
		double piedi1;
		double piedi2;
		int minuti;
		double metriCorsa;
		List<double[]> tracciato;
	}

	/**
	 * da and a are "lat,lng"; mezzi is DatiCalcoloPercorso.Transport ('3' leaves the metro out);
	 * opzioni is its Options ('0' quickest, '1' least walking, '2' fewest stops); data is
	 * yyyy-MM-dd'T'HH:mm. For every line record that has a stop within walking distance of the
	 * start and a later stop (either way for the metro) within walking distance of the end, the
	 * pair with the least walking becomes one solution: walk, ride, walk. [] when none.
	 */
	Risposta calcolaPercorso(Map<String, String> q) throws Exception {
		double[] da = coordinate(q.get("da"));
		double[] a = coordinate(q.get("a"));
		if (da == null || a == null)
			return Risposta.testo(400, "da/a");
		boolean noMetro = "3".equals(q.get("mezzi"));
		String opzioni = q.containsKey("opzioni") ? q.get("opzioni") : "0";
		Calendar partenza = Calendar.getInstance();
		String data = q.get("data");
		if (data != null && data.length() > 0) {
			try {
				partenza.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ITALY).parse(data));
			} catch (ParseException e) {
				return Risposta.testo(400, "data");
			}
		}
		int minPartenza = minutoDelGiorno(partenza);

		List<Soluzione> soluzioni = new ArrayList<Soluzione>();
		for (JsonNode lin : tabelle.get("LineeV2")) {
			int tipo = lin.get("TipoLinea").asInt();
			if (noMetro && isMetro(tipo))
				continue;
			List<Integer> fermate = fermateLinea(lin.get("Id").asInt());
			Soluzione best = null;
			for (int i = 0; i < fermate.size(); i++) {
				for (int j = 0; j < fermate.size(); j++) {
					if (i == j || (j < i && !isMetro(tipo)))
						continue;
					JsonNode fi = fermataPerCodice(fermate.get(i));
					JsonNode fj = fermataPerCodice(fermate.get(j));
					if (fi == null || fj == null)
						continue;
					double p1 = distanza(da[0], da[1], lat(fi), lng(fi));
					double p2 = distanza(lat(fj), lng(fj), a[0], a[1]);
					if (p1 > RAGGIO_PIEDI || p2 > RAGGIO_PIEDI)
						continue;
					if (best == null || p1 + p2 < best.piedi1 + best.piedi2
							|| (p1 + p2 == best.piedi1 + best.piedi2 && Math.abs(j - i) < best.nFermate)) {
						best = new Soluzione();
						best.linea = lin;
						best.salita = fi;
						best.discesa = fj;
						best.kSalita = i;
						best.nFermate = Math.abs(j - i);
						best.piedi1 = p1;
						best.piedi2 = p2;
					}
				}
			}
			// Walking the whole way is shorter than any ride on this line: no ride.
			if (best != null && best.piedi1 + best.piedi2 < distanza(da[0], da[1], a[0], a[1])) {
				int minPiedi1 = (int) Math.ceil(best.piedi1 / PASSO);
				int attesa = attesa(lin, best.kSalita, minPartenza + minPiedi1);
				best.minuti = minPiedi1 + attesa + best.nFermate * minutiTratta(tipo)
						+ (int) Math.ceil(best.piedi2 / PASSO);
				best.tracciato = tracciato(lin.get("Id").asInt(), best.salita, best.discesa);
				double m = 0;
				for (int t = 1; t < best.tracciato.size(); t++) {
					double[] p = best.tracciato.get(t - 1);
					double[] c = best.tracciato.get(t);
					m += distanza(p[0], p[1], c[0], c[1]);
				}
				best.metriCorsa = m;
				soluzioni.add(best);
			}
		}

		final char opt = opzioni.length() > 0 ? opzioni.charAt(0) : '0';
		Collections.sort(soluzioni, new Comparator<Soluzione>() {
			@Override
			public int compare(Soluzione s1, Soluzione s2) {
				double d;
				if (opt == '1')
					d = (s1.piedi1 + s1.piedi2) - (s2.piedi1 + s2.piedi2);
				else if (opt == '2')
					d = s1.nFermate - s2.nFermate;
				else
					d = s1.minuti - s2.minuti;
				if (d == 0)
					d = s1.minuti - s2.minuti;
				return d < 0 ? -1 : (d > 0 ? 1 : 0);
			}
		});

		ArrayNode res = mapper.createArrayNode();
		for (Soluzione s : soluzioni)
			res.add(percorsoCalcolato(s, da, a, partenza.getTime(), minPartenza));
		return json(res);
	}

	static double[] coordinate(String s) {
		if (s == null)
			return null;
		String[] p = s.split(",");
		if (p.length != 2)
			return null;
		try {
			return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The line's path points (Segmenti) from the boarding stop to the alighting stop. */
	List<double[]> tracciato(int idLinea, JsonNode salita, JsonNode discesa) {
		List<JsonNode> seg = dove("Segmenti", "IDLinea", idLinea);
		Collections.sort(seg, new Comparator<JsonNode>() {
			@Override
			public int compare(JsonNode x, JsonNode y) {
				return x.get("Numero").asInt() - y.get("Numero").asInt();
			}
		});
		List<double[]> punti = new ArrayList<double[]>();
		for (JsonNode n : seg)
			punti.add(new double[]{n.get("Coord").get("Lat").asDouble(), n.get("Coord").get("Lng").asDouble()});
		int i = vicino(punti, lat(salita), lng(salita));
		int j = vicino(punti, lat(discesa), lng(discesa));
		List<double[]> res = new ArrayList<double[]>();
		if (i < 0 || j < 0) {
			res.add(new double[]{lat(salita), lng(salita)});
			res.add(new double[]{lat(discesa), lng(discesa)});
			return res;
		}
		if (i <= j) {
			for (int k = i; k <= j; k++)
				res.add(punti.get(k));
		} else {
			for (int k = i; k >= j; k--)
				res.add(punti.get(k));
		}
		return res;
	}

	static int vicino(List<double[]> punti, double lat, double lng) {
		int best = -1;
		double d = Double.MAX_VALUE;
		for (int k = 0; k < punti.size(); k++) {
			double x = distanza(punti.get(k)[0], punti.get(k)[1], lat, lng);
			if (x < d) {
				d = x;
				best = k;
			}
		}
		return best;
	}

	/** Words the operator uses for a line type; PercorsoCalcolato.Percorso.setTipo reads them back. */
	static String tipoMezzo(int tipo) {
		if (isMetro(tipo))
			return "metro";
		switch (tipo) {
			case 4:
				return "FERROVIA";
			case 5:
				return "tram";
			case 6:
				return "FILOVIA";
			case 3:
				return "AUTOBUS INTERURBANI";
			default:
				return "bus";
		}
	}

	static String colore(JsonNode linea) {
		String num = linea.get("DescrizioneNumero").asText();
		int tipo = linea.get("TipoLinea").asInt();
		if (num.equals("M1"))
			return "rgb(227,6,19)";
		if (num.equals("M2"))
			return "rgb(0,152,70)";
		if (num.equals("M3"))
			return "rgb(252,190,0)";
		if (num.equals("M5"))
			return "rgb(149,117,173)";
		if (isMetro(tipo))
			return "rgb(0,110,180)";
		switch (tipo) {
			case 4:
				return "rgb(0,118,64)";
			case 5:
				return "rgb(247,148,29)";
			default:
				return "rgb(0,90,170)";
		}
	}

	static ArrayNode lngLat(ArrayNode a, double lat, double lng) {
		a.add(lng);
		a.add(lat);
		return a;
	}

	/** The nearest address of the data set within 250 m, else the coordinates. */
	String luogo(double[] p) {
		JsonNode best = null;
		double d = 250;
		for (JsonNode ind : tabelle.get("Indirizzi")) {
			double x = distanza(p[0], p[1], ind.get("Coord").get("Lat").asDouble(), ind.get("Coord").get("Lng").asDouble());
			if (x < d) {
				d = x;
				best = ind;
			}
		}
		if (best == null)
			return String.format(Locale.US, "%.5f, %.5f", p[0], p[1]);
		String civ = best.get("NumCivico").asText();
		return best.get("Nome").asText() + (civ.length() > 0 ? " " + civ : "") + ", " + best.get("Comune").asText();
	}

	ObjectNode percorsoCalcolato(Soluzione s, double[] da, double[] a, Date partenza, int minPartenza) throws Exception {
		JsonNode lin = s.linea;
		int tipo = lin.get("TipoLinea").asInt();
		String num = lin.get("DescrizioneNumero").asText();
		String mezzo = tipoMezzo(tipo);
		String nomeSalita = s.salita.get("Titolo").asText();
		String nomeDiscesa = s.discesa.get("Titolo").asText();
		// A metro record runs both ways: the direction is the end it travels towards.
		String dest = lin.get("Dest").asText();
		if (isMetro(tipo)) {
			List<Integer> f = fermateLinea(lin.get("Id").asInt());
			int kd = f.indexOf(s.discesa.get("CodFermata").asInt());
			if (kd < s.kSalita)
				dest = fermataPerCodice(f.get(0)).get("Titolo").asText();
		}
		long m1 = Math.round(s.piedi1 / 10) * 10;
		long m2 = Math.round(s.piedi2 / 10) * 10;
		int minPiedi1 = (int) Math.ceil(s.piedi1 / PASSO);

		ObjectNode pc = mapper.createObjectNode();
		pc.put("description", num + " " + nomeSalita + " - " + nomeDiscesa);
		ObjectNode j = pc.putObject("journey");
		String dataStr = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ITALY).format(partenza);
		j.put("segments_md5", md5(lin.get("Id").asInt() + ":" + s.salita.get("CodFermata").asInt() + ":"
				+ s.discesa.get("CodFermata").asInt() + ":" + dataStr));
		j.put("datetime_start", dataStr);
		j.put("time", s.minuti + " min");
		j.put("distance", String.format(Locale.US, "%.1f km", (s.piedi1 + s.metriCorsa + s.piedi2) / 1000));
		j.put("total_walk_meters", String.valueOf(m1 + m2));
		ObjectNode big = j.putObject("ticket_info");
		big.put("description", "Biglietto ordinario urbano");
		big.put("tariff_id", "1");
		big.put("price", "2,20 \u20ac");
		big.put("duration", "90 min");
		big.put("journey_id", j.get("segments_md5").asText());
		big.put("can_buy", false);

		ObjectNode tm = j.putArray("transport_mean").addObject();
		tm.put("type", mezzo);
		tm.put("line", num);

		ArrayNode az = j.putArray("actions");
		ObjectNode x = az.addObject();
		x.put("type", "START");
		x.put("detail", luogo(da));
		lngLat(x.putArray("coordinates"), da[0], da[1]);

		x = az.addObject();
		x.put("type", "WALK");
		x.put("detail", "Cammina per " + m1 + " m fino a " + nomeSalita);

		x = az.addObject();
		x.put("type", "GO_TO_STOP");
		x.put("detail", nomeSalita);
		x.put("name", nomeSalita);
		x.put("detail_id", String.valueOf(s.salita.get("CodFermata").asInt()));
		lngLat(x.putArray("coordinates"), lat(s.salita), lng(s.salita));
		x.put("real_time", attesa(lin, s.kSalita, minPartenza + minPiedi1) + " MIN");
		x.put("line_id", num);
		x.put("line_type", mezzo);
		x.put("alert", avviso(num, partenza) ? "true" : "false");

		x = az.addObject();
		x.put("type", "TAKE_MEAN");
		x.put("detail", num + " direzione " + dest + " per " + s.nFermate + " fermate");
		x.put("line_id", num);
		x.put("line_type", mezzo);

		x = az.addObject();
		x.put("type", "GET_OFF_AT");
		x.put("detail", nomeDiscesa);
		x.put("name", nomeDiscesa);
		x.put("detail_id", String.valueOf(s.discesa.get("CodFermata").asInt()));
		lngLat(x.putArray("coordinates"), lat(s.discesa), lng(s.discesa));
		x.put("line_id", num);
		x.put("line_type", mezzo);

		x = az.addObject();
		x.put("type", "WALK");
		x.put("detail", "Cammina per " + m2 + " m fino a destinazione");

		x = az.addObject();
		x.put("type", "END");
		x.put("detail", luogo(a));
		lngLat(x.putArray("coordinates"), a[0], a[1]);

		ObjectNode geo = j.putObject("geoJson");
		geo.put("type", "FeatureCollection");
		ArrayNode feat = geo.putArray("features");
		feat.add(linea(null, "walk", "A piedi fino a " + nomeSalita, null, "rgb(128,128,128)",
				new double[]{da[0], da[1]}, new double[]{lat(s.salita), lng(s.salita)}));
		feat.add(linea(num, mezzo, num + " direzione " + dest, null, colore(lin),
				s.tracciato.toArray(new double[0][])));
		feat.add(linea(null, "walk", "A piedi fino a destinazione", null, "rgb(128,128,128)",
				new double[]{lat(s.discesa), lng(s.discesa)}, new double[]{a[0], a[1]}));
		feat.add(punto(num, "stop", nomeSalita, s.salita));
		feat.add(punto(num, "stop", nomeDiscesa, s.discesa));
		return pc;
	}

	ObjectNode linea(String lineId, String tipo, String descr, String stopId, String colore, double[]... punti) {
		ObjectNode f = mapper.createObjectNode();
		f.put("type", "Feature");
		ObjectNode p = f.putObject("properties");
		if (lineId != null)
			p.put("line_id", lineId);
		p.put("type", tipo);
		p.put("description", descr);
		if (stopId != null)
			p.put("stop_id", stopId);
		p.put("color", colore);
		ObjectNode g = f.putObject("geometry");
		g.put("type", "LineString");
		ArrayNode c = g.putArray("coordinates");
		for (double[] pt : punti)
			lngLat(c.addArray(), pt[0], pt[1]);
		return f;
	}

	ObjectNode punto(String lineId, String tipo, String descr, JsonNode fermata) {
		ObjectNode f = mapper.createObjectNode();
		f.put("type", "Feature");
		ObjectNode p = f.putObject("properties");
		p.put("line_id", lineId);
		p.put("type", tipo);
		p.put("description", descr);
		p.put("stop_id", String.valueOf(fermata.get("CodFermata").asInt()));
		ObjectNode g = f.putObject("geometry");
		g.put("type", "Point");
		lngLat(g.putArray("coordinates"), lat(fermata), lng(fermata));
		return f;
	}

	static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8));
		StringBuilder sb = new StringBuilder();
		for (byte b : d)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	//endregion

	//region Geocoding

	/**
	 * Google geocoding format over the addresses of the data set. "Name" matches every address
	 * whose name contains it; "Name, number" (or "Name number") the address with that number.
	 * Country and region names follow the language.
	 */
	Risposta geocodifica(String indirizzo, String lingua) throws IOException {
		ObjectNode r = mapper.createObjectNode();
		ArrayNode results = r.putArray("results");
		if (indirizzo == null || indirizzo.trim().length() == 0) {
			r.put("status", "INVALID_REQUEST");
			return json(r);
		}
		boolean it = lingua == null || lingua.length() == 0 || lingua.toLowerCase(Locale.ROOT).startsWith("it");
		String cerca = indirizzo.trim().toLowerCase(Locale.ITALY).replaceAll("\\s+", " ");
		String nomeCerca = cerca;
		String numCerca = "";
		Matcher m = Pattern.compile("^(.*?)[ ,]+(\\d+\\w?)$").matcher(cerca);
		if (m.matches()) {
			nomeCerca = m.group(1).trim();
			numCerca = m.group(2);
		}
		for (JsonNode ind : tabelle.get("Indirizzi")) {
			String nome = ind.get("Nome").asText();
			String civ = ind.get("NumCivico").asText();
			boolean ok;
			if (numCerca.length() > 0)
				ok = nome.toLowerCase(Locale.ITALY).contains(nomeCerca) && civ.equalsIgnoreCase(numCerca);
			else
				ok = nome.toLowerCase(Locale.ITALY).contains(nomeCerca);
			if (ok)
				results.add(risultatoGeo(ind, it));
		}
		r.put("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
		return json(r);
	}

	ObjectNode risultatoGeo(JsonNode ind, boolean it) {
		String nome = ind.get("Nome").asText();
		String civ = ind.get("NumCivico").asText();
		String comune = ind.get("Comune").asText();
		String prov = ind.get("Provincia").asText();
		String nomeProv = prov.equals("MI") ? "Milano" : prov;
		double la = ind.get("Coord").get("Lat").asDouble();
		double ln = ind.get("Coord").get("Lng").asDouble();

		ObjectNode g = mapper.createObjectNode();
		ArrayNode comp = g.putArray("address_components");
		if (civ.length() > 0)
			componente(comp, civ, civ, "street_number");
		componente(comp, nome, nome, "route");
		componente(comp, comune, comune, "locality", "political");
		componente(comp, nomeProv, prov, "administrative_area_level_2", "political");
		componente(comp, it ? "Lombardia" : "Lombardy", "Lombardia", "administrative_area_level_1", "political");
		componente(comp, it ? "Italia" : "Italy", "IT", "country", "political");
		g.put("formatted_address", nome + (civ.length() > 0 ? ", " + civ : "") + ", " + comune + " " + prov + ", "
				+ (it ? "Italia" : "Italy"));
		ObjectNode geom = g.putObject("geometry");
		ObjectNode loc = geom.putObject("location");
		loc.put("lat", la);
		loc.put("lng", ln);
		geom.put("location_type", civ.length() > 0 ? "ROOFTOP" : "GEOMETRIC_CENTER");
		ObjectNode vp = geom.putObject("viewport");
		ObjectNode ne = vp.putObject("northeast");
		ne.put("lat", la + 0.0013);
		ne.put("lng", ln + 0.0013);
		ObjectNode sw = vp.putObject("southwest");
		sw.put("lat", la - 0.0013);
		sw.put("lng", ln - 0.0013);
		g.putArray("types").add(civ.length() > 0 ? "street_address" : "route");
		return g;
	}

	static void componente(ArrayNode comp, String lungo, String corto, String... tipi) {
		ObjectNode c = comp.addObject();
		c.put("long_name", lungo);
		c.put("short_name", corto);
		ArrayNode t = c.putArray("types");
		for (String s : tipi)
			t.add(s);
	}

	//endregion
}
