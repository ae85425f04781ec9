/*
 * Static query helpers over an AtmDb: favourite stops, text search over stops, addresses, POIs and
 * location history, and lookups through the link tables. The link tables are FermataLinea and
 * InfotrafficoLinea, and they are joined by hand with a second query per row. Favourites live in
 * FermataBase.IsPreferito as a rank, where any value below 1 means not a favourite and 1 and up
 * gives the display order. Most methods pass SQLException up, but some catch errors and return
 * false or null instead.
 */
package it.daltavex.ATMApi;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.QueryBuilder;

import it.daltavex.ATMApiSpk.TempoAttesaATM;
import it.daltavex.Utility.Utils;
import it.daltavex.baseclasses.LineeComparator;
import it.daltavex.baseclasses.PercorsiComparator;
import it.daltavex.helpers.DownloadDatabaseService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class AtmDbUtils {

	public static boolean IsFermataPreferito(AtmDb db, int CodFermata) {

		boolean res = false;

		try {

			// If the stop id does not exist, the resulting null dereference is caught like any
			// query error, and the method returns false.
			FermataBase f =	db.getFermataDao().queryForId(CodFermata);
			
			if (f.IsPreferito < 1)
				res = false;
			else
				res = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public static void AggiungiFermataPreferito(AtmDb db, int CodFermata) throws SQLException {
		FermataBase f = db.getFermataDao().queryForId(CodFermata);
		// Finds the highest current rank by sorting descending and taking the first row with
		// IsPreferito >= 0. The new favourite gets max+1: with existing ranks 1, 2 and 3 it gets
		// 4, and with none it gets 1.
		FermataBase last = db.getFermataDao().queryBuilder().orderBy("IsPreferito", false).where().ge("IsPreferito", 0).queryForFirst();
		int max = 0;
		if (last!=null)
			max = last.IsPreferito;
		max++;
		f.IsPreferito = max;
		
		db.getFermataDao().update(f);
	}
	
	public static void RimuoviFermataPreferito(AtmDb db, int CodFermata) throws SQLException {
		FermataBase f = db.getFermataDao().queryForId(CodFermata);
		// Other favourites keep their ranks, so gaps can appear. Removing rank 2 from ranks 1, 2
		// and 3 leaves 1 and 3, which still sort correctly.
		f.IsPreferito = -1;
		db.getFermataDao().update(f);
	}
	
	public static List<FermataBase> GetPreferiti(AtmDb db) throws SQLException {
		List<FermataBase> res = null;
		
		// Returns null rather than an empty list while the download service runs, so callers must
		// handle null.
		if (DownloadDatabaseService.Running)
		{
			return res;
		}
		
		// Saving and restoring the previous value keeps the flag true for a caller that had
		// already set it.
		boolean wasWorking = AtmDb.Working; 
		AtmDb.Working = true;
		
		try
		{
			// Any query error is swallowed here, so res stays null.
			res = db.getFermataDao().queryBuilder().orderBy("IsPreferito", true).where().ge("IsPreferito", 1).query();
		}catch(Exception ex)
		{
		}
		
		AtmDb.Working = wasWorking;
			
		return res;
	}
	
	public static List<FermataBase> Cerca(AtmDb db, String ricerca) throws SQLException {
		List<FermataBase> res;
		Integer id;
		
		try {
			
			// Input that parses as an integer is treated as a stop code: "123" gives a list with
			// stop 123, or an empty list if there is none. Input that does not parse, such as
			// "Duomo", throws NumberFormatException and falls through to a Titolo LIKE '%Duomo%'
			// search.
			id = Integer.valueOf(ricerca);
			res = new ArrayList<FermataBase>();
			FermataBase f = db.getFermataDao().queryForId(id);
			
			if (f != null)
				res.add(f);

		} catch (Exception e) {
			res = db.getFermataDao().queryBuilder().where().like("Titolo", "%"+ricerca+"%").query();
		}

		return res;
	}
	
	public static List<Linea> GetLinee(AtmDb db) {
		List<Linea> res;
		try {
			
			res = db.getLineaDao().queryForAll();
			
			// A query failure returns null instead of throwing.
			Collections.sort(res, new LineeComparator());
			
		} catch (SQLException e) {
			res = null;
			e.printStackTrace();
		}
		
		return res;		
	}
	

	public static List<Percorso> GetPercorsi(AtmDb db) {
		List<Percorso> res;
		try {
			
			res = db.getPercorsoDao().queryForAll();
			
			//aggiungo la mappa metro. Ho usato id = -1, Tipo di linea 9
			Percorso MappaMetro = new Percorso();
			MappaMetro.Id = -1;
			MappaMetro.TipoLinea = 9;
			MappaMetro.DescrizioneNumero = "@";
			res.add(MappaMetro);
			
			// The pseudo-entry is sorted together with the real routes, so its position is decided
			// by PercorsiComparator.
			Collections.sort(res, new PercorsiComparator());
			
		} catch (SQLException e) {
			res = null;
			e.printStackTrace();
		}
		
		return res;		
	}

	public static List<Linea> GetLineePercorso(int idPercorso, AtmDb db, boolean All) throws SQLException {
		
		QueryBuilder<Linea, Integer> query = db.getLineaDao().queryBuilder();
		
		// With All set to false, only lines with Main = 1 are kept. Both branches are ordered by
		// Dir.
		if (All)
		{
			query.where().eq("IdPercorso", idPercorso);
		
		}
		else
		{
			query.where().eq("IdPercorso", idPercorso).and().eq("Main", 1);
		}
		
		query.orderBy("Dir", true);
		
		return query.query();
	}
	
	public static List<Linea> GetLineeFermata(AtmDb db, int CodFermata) throws SQLException {
		// Runs two queries: first the link rows for the stop, then the Main = 1 lines whose Id
		// appears among those links.
		List<FermataLinea> ferlin = db.getFermataLineaDao().queryBuilder().where().eq("CodFermata", CodFermata).query();
		List<Integer> IdLinee = new ArrayList<Integer>();
		for (FermataLinea fer : ferlin)
		{
			IdLinee.add(fer.IDLinea);
		}
		return db.getLineaDao().queryBuilder().where().eq("Main", 1).and().in("Id",IdLinee).query();
	}
	
	public static ArrayList<FermataBase> GetFermateLinea(AtmDb db, int Id) throws SQLException
	{
		QueryBuilder<FermataLinea, Integer> query = db.getFermataLineaDao().queryBuilder();
		query.where().eq("IDLinea", Id);
		query.orderBy("NumeroFermata", true);
			
		// Stops come back in NumeroFermata order. A link row whose stop is absent from the stop
		// table is skipped.
		CloseableIterator<FermataLinea> iterator = query.iterator();
		ArrayList<FermataBase> Fermate = new ArrayList<FermataBase>();
		
		while (iterator.hasNext())
		{
			FermataLinea fer = iterator.next();
			FermataBase f =	db.getFermataDao().queryForId(fer.CodFermata);
			
			if (f != null)
				Fermate.add(f);
		}
		
		return Fermate;
	}

	public static int GetIdLinea(AtmDb db, String DescrNumero) throws SQLException
	{
		int res = -1;
		
		if (DescrNumero != null)
		{
			List<Linea> linee = db.getLineaDao().queryForEq("DescrizioneNumero", DescrNumero);
			
			// Returns -1 both when nothing matches and when several rows share the same
			// DescrizioneNumero.
			if (linee.size() == 1)
				res = linee.get(0).Id;
		}
		
		return res;
	}

	public static int GetIdLinea(AtmDb db, int IdAppATM) throws SQLException
	{
		int res = -1;
		
		// Ids of zero or less are never queried and give -1.
		if (IdAppATM > 0)
		{
			List<Linea> linee = db.getLineaDao().queryForEq("IdATMApp", IdAppATM);
			
			if (linee.size() == 1)
				res = linee.get(0).Id;
		}
		
		return res;
	}
	
	public static SegmentColor getSegmentiLinea(AtmDb db, int id) throws SQLException
	{
		// Collects the line's points, ordered by Numero, into one list. The colour comes from the
		// line's type and number.
		SegmentColor segmentColor = new SegmentColor();
		QueryBuilder<SegmentoLinea, Integer> query = db.getSegmentoLineaDao().queryBuilder();
		query.where().eq("IDLinea", id);
		query.orderBy("Numero", true);
			
		CloseableIterator<SegmentoLinea> iterator = query.iterator();
		ArrayList<LatLng> seg = new ArrayList<LatLng>();
		
		while (iterator.hasNext())
		{
			SegmentoLinea segmento = iterator.next();
			seg.add(new LatLng(segmento.Lat, segmento.Lng));
		}
		
		segmentColor.Points = seg;
		
		// Only line types 1, 2 and 3 change SegmentoContinuo. Every other type keeps the value
		// that SegmentColor starts with.
		Linea linea = db.getLineaDao().queryForId(id);
		segmentColor.Colore = Utils.GetColore(linea.TipoLinea, linea.DescrizioneNumero);
		
		//segmento non continuo per i tipi di linea 1, 2 e 3
		if (linea.TipoLinea == 1 || linea.TipoLinea == 2 || linea.TipoLinea == 3 ) 
			segmentColor.SegmentoContinuo = false;
		
		return segmentColor;	
	}
		
	public static ArrayList<InfoTrafficoBase> getInfotrafficoLinea(AtmDb db, String req) throws Exception
	{
		QueryBuilder<InfotrafficoLinea, Integer> query = db.getInfotrafficoLineaDao().queryBuilder();
		// Notices are matched by the line's description text, not by its id. Link rows whose
		// notice is no longer stored are dropped.
		query.where().eq("DescrNumLinea", req);
		
		List<InfotrafficoLinea> Info = query.query();
		ArrayList<InfoTrafficoBase> res = new ArrayList<InfoTrafficoBase>();
		
		for (InfotrafficoLinea infoLinea : Info)
		{
			InfoTrafficoBase info = db.getInfoTrafficoDao().queryForId(infoLinea.IdInfotraffico);
			if (info != null)
				res.add(info);
		}
		
		return res;
	}
	
	public static String getIdATMFermata(AtmDb db, int codFer) throws SQLException
	{
		// Filters on the CodFermata column and returns the stop's IdATMApp as a string.
		return String.valueOf(db.getFermataDao().queryBuilder().where().eq("CodFermata", codFer).queryForFirst().IdATMApp);
	}
	
	public static ArrayList<Linea> GetLineeBackup(ArrayList<TempoAttesaATM> tempiAttesaSPK, AtmDb db) throws SQLException {
		
		ArrayList<Linea> lin = new ArrayList<Linea>();
		for (TempoAttesaATM t : tempiAttesaSPK)
		{
			// Maps each waiting-time entry to a local line through IdATMApp, keeping only unique
			// matches. The result follows the input order, and a line appears again if two entries
			// share it.
			if (t.line > 0)
			{
				List<Linea> linee = db.getLineaDao().queryForEq("IdATMApp", t.line);
				if (linee.size() == 1)
				{
					lin.add(linee.get(0));
				}
			}
		
		}
		return lin;
	}

	public static ArrayList<Location> GetLocationHistory(AtmDb db, String SearchString) throws SQLException
	{
		// An empty search returns the 20 most recent locations.
		if (SearchString == null || TextUtils.isEmpty(SearchString))
			return (ArrayList<Location>) db.getLocationDao().queryBuilder().limit(20).orderBy("TimestampInsert", false).query();
		
		// Single quotes are doubled because the text is concatenated into raw SQL. Text after the
		// first comma is dropped, and spaces become % wildcards. For example, "Via Roma, 5"
		// becomes Nome LIKE '%Via%Roma%'.
		String Ind = SearchString.trim().replace("'","''");
		
		if (SearchString.indexOf(",")>0)
			Ind = Ind.substring(0,Ind.indexOf(",")).trim();
		
		Ind =  Ind.replace(" ", "%");
			
		QueryBuilder<Location, Integer> query=db.getLocationDao().queryBuilder();
		
		// The limit uses the length of the raw input: 20 rows under 4 characters, otherwise 100.
		if (SearchString.length()<4)
			query.limit(20);
		else
			query.limit(100);
		
		query.where().raw("Nome LIKE '%"+Ind+"%' COLLATE NOCASE");
		query.orderBy("TimestampInsert", false);
		
		return (ArrayList<Location>) query.query();
	}
	
	public static ArrayList<Indirizzo> GetIndirizzi(AtmDb db, String ricerca) throws SQLException {
		
		String Ind = ricerca.trim().replace("'","''");
		String NumCivico = "";
		
		// Splits "Via Roma, 12" into the name pattern "Via%Roma" and the house number "12". A
		// number that does not parse as an integer is cleared to "".
		if (ricerca.indexOf(",")>0)
		{
			Ind = Ind.substring(0,Ind.indexOf(",")).trim();
			NumCivico = ricerca.substring(ricerca.indexOf(",")+1).trim();
			try
			{
				Integer.valueOf(NumCivico);
			}
			catch(NumberFormatException ne)
			{
				NumCivico = "";
			}
		}

		Ind =  Ind.replace(" ", "%");
		
		QueryBuilder<Indirizzo, Integer> query = db.getIndirizzoDao().queryBuilder();
		// The limit uses the length of the processed name, not the raw input.
		if (Ind.length()<4)
			query.limit(20);		
		else
			query.limit(50);
		
		List<Indirizzo> res = query.where().raw("Nome LIKE '%"+Ind+"%' COLLATE NOCASE").query();
		
		//prima cerco quelli con NumCivico impostato
		ArrayList<Indirizzo> list = new ArrayList<Indirizzo>();
		// Rows whose house number matches case-insensitively are returned first. Without a comma
		// NumCivico is "", so this pass keeps the rows that have no house number.
		for (Indirizzo indirizzo : res)
		{
			if (indirizzo.NumCivico.equalsIgnoreCase(NumCivico))
				list.add(indirizzo);
		}
		
		if (list.size()>0)
			return list;
		
		// When no row matches the house number, a second query returns only rows with an empty
		// NumCivico, under the same limit.
		return new ArrayList<Indirizzo>(query.where().raw("Nome LIKE '%"+Ind+"%' COLLATE NOCASE AND NumCivico = ''").query());
	}
	
	public static ArrayList<Poi> GetPoi(AtmDb db, String Indirizzo) throws SQLException {
		
		String Ind = Indirizzo.trim().replace("'","''");
		
		if (Indirizzo.indexOf(",")>0)
			Ind = Ind.substring(0,Ind.indexOf(",")).trim();
		
		Ind =  Ind.replace(" ", "%");
			
		QueryBuilder<Poi, Integer> query=db.getPoiDao().queryBuilder();
		
		// As in GetIndirizzi, the limit depends on the processed name length.
		if (Ind.length()<4)
			query.limit(20);
		else
			query.limit(100);
		
		// (TipoPoi = 0 OR 7 OR 30) AND Comune IS NOT NULL AND Titolo LIKE ...
		query.where().eq("TipoPoi", 0).eq("TipoPoi", 7).eq("TipoPoi", 30).or(3).isNotNull("Comune").raw("Titolo LIKE '%"+Ind+"%' COLLATE NOCASE").and(2).and(2);
		
		return (ArrayList<Poi>) query.query();
	}
	
	public static void ClearLocationHistory(AtmDb db) throws SQLException
	{
		// Deletes every row in the Location table.
		db.getLocationDao().deleteBuilder().delete();
	}
	
	public static void AggiungiLocation(AtmDb db, Location loc) throws SQLException
	{
		//aggiungo solo se non esiste già una location con le stesse coordinate
		List<Location> esistenti = db.getLocationDao().queryBuilder().where().eq("Lat", loc.Lat).and().eq("Lng", loc.Lng).query();
		
		// Duplicates are detected by exact Lat and Lng equality. An existing entry keeps its old
		// TimestampInsert, so its place in the history order does not change.
		if (esistenti.size()<1)
		{
			loc.TimestampInsert = Calendar.getInstance().getTimeInMillis();
			db.getLocationDao().create(loc);
		}
	}
}
