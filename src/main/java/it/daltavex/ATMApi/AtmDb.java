/*
 * An OrmLite SQLite helper that creates the app's local database, migrates it between schema
 * versions and hands out one cached DAO per entity table. On a fresh install onCreate builds every
 * table. On an older database onUpgrade runs version-gated steps in ascending order. Each DAO
 * getter stores its result in a field until close clears it. The static Working flag is shared
 * with AtmDbUtils, which sets it while querying favourites.
 */
package it.daltavex.ATMApi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import it.daltavex.Utility.Utils;
import it.daltavex.atmmilano.R;

import java.sql.SQLException;

public class AtmDb extends OrmLiteSqliteOpenHelper {
	
	/**
	 * Process-wide, because it is static. AtmDbUtils.GetPreferiti sets it to true for the length
	 * of its query and then restores the previous value.
	 */
	public static boolean Working = false;

	/**
	 * Kept so that onUpgrade can reset the stored data version through Utils.SetVersioneDb.
	 */
	private Context Ctx;
	
	private static final String DATABASE_NAME = "AtmMilanoDb.db";
	/**
	 * Raising this value makes the helper call onUpgrade with the old version. Each step in
	 * onUpgrade is keyed to versions below it, so a schema change needs a new step there as well
	 * as a higher number.
	 */
	private static final int DATABASE_VERSION = 7;

	/**
	 * Each DAO field is null until its getter first runs, and close sets it back to null.
	 */
	private Dao<Comune, Integer> ComuneDao = null;
	private Dao<FermataBase, Integer> FermataDao = null;
	private Dao<FermataLinea, Integer> FermataLDao = null;
	private Dao<Indirizzo, Integer> IndirizzoDao = null;
	private Dao<InfoTrafficoBase, Integer> InfotrafficoDao = null;
	private Dao<InfotrafficoLinea, Integer> InfotrafficoLineaDao = null;
	private Dao<Linea, Integer> LineaDao = null;
	private Dao<Poi, Integer> PoiDao = null;
	private Dao<SegmentoLinea, Integer> SegmentoLineaDao = null;
	private Dao<Percorso, Integer> PercorsoDao = null;
	private Dao<Location, Integer> LocationDao = null;
	
	public AtmDb(Context context) {
		// Passes the raw resource holding the OrmLite table configuration, the kind of file
		// DatabaseConfigUtil writes.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
		Ctx = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Creates all eleven entity tables. A failure is rethrown as RuntimeException because this
		// override cannot throw the checked SQLException.
		try {
			Log.i("AtmDb", "onCreate");
			TableUtils.createTable(connectionSource, Comune.class);
			TableUtils.createTable(connectionSource, FermataBase.class);
			TableUtils.createTable(connectionSource, FermataLinea.class);
			TableUtils.createTable(connectionSource, Indirizzo.class);
			TableUtils.createTable(connectionSource, InfoTrafficoBase.class);
			TableUtils.createTable(connectionSource, InfotrafficoLinea.class);
			TableUtils.createTable(connectionSource, Linea.class);
			TableUtils.createTable(connectionSource, Poi.class);
			TableUtils.createTable(connectionSource, SegmentoLinea.class);
			TableUtils.createTable(connectionSource, Percorso.class);
			TableUtils.createTable(connectionSource, Location.class);		
		} catch (SQLException e) {
			Log.e("AtmDb", "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVer, int newVer) {
		// The steps are separate ifs, not else-ifs, so an old database runs every later step that
		// matches. For example, oldVer 2 runs the <=2, <=5 and <=6 blocks, while oldVer 3 runs the
		// ==3, <=5 and <=6 blocks.
		try {
			// in case we need to upgrade some database
			Log.i("AtmDb", "onUpgrade");
			
			if (oldVer <= 1)
			{
				getPoiDao().executeRaw("ALTER TABLE `Pois` ADD COLUMN Sottotitolo TEXT;");
				getPoiDao().executeRaw("ALTER TABLE `Pois` ADD COLUMN Dettaglio1 TEXT;");
				getPoiDao().executeRaw("ALTER TABLE `Pois` ADD COLUMN Dettaglio2 TEXT;");
				getLineaDao().executeRaw("ALTER TABLE `Linee` ADD COLUMN Percorso INTEGER;");
				getLineaDao().executeRaw("ALTER TABLE `Linee` ADD COLUMN IdAltroPercorso INTEGER;");
	    	}
			
			if (oldVer <= 2)
			{
				// non si aggiorna la versione ma si scarica direttamente il nuovo database
				TableUtils.dropTable(connectionSource, FermataBase.class, true);
				TableUtils.dropTable(connectionSource, FermataLinea.class, true);
				TableUtils.dropTable(connectionSource, InfotrafficoLinea.class, true);
				TableUtils.dropTable(connectionSource, InfoTrafficoBase.class, true);
				TableUtils.dropTable(connectionSource, SegmentoLinea.class, true);
				TableUtils.dropTable(connectionSource, Linea.class, true);
				TableUtils.dropTable(connectionSource, Poi.class, true);
				
				TableUtils.createTable(connectionSource, FermataBase.class);
				TableUtils.createTable(connectionSource, Poi.class);
				TableUtils.createTable(connectionSource, FermataLinea.class);
				TableUtils.createTable(connectionSource, Linea.class);
				TableUtils.createTable(connectionSource, InfotrafficoLinea.class);
				TableUtils.createTable(connectionSource, InfoTrafficoBase.class);
				TableUtils.createTable(connectionSource, SegmentoLinea.class);
				TableUtils.createTable(connectionSource, Percorso.class);
				// Records data version 0 through Utils, matching the now empty tables.
				Utils.SetVersioneDb(this.Ctx, 0);
			}
			
			// This block and the next use equality, so databases at versions 1 and 2 skip them.
			// Their Linee table is instead rebuilt from the current class by the version 5 block.
			if (oldVer == 3)
			{
				getLineaDao().executeRaw("ALTER TABLE `Linee` ADD COLUMN Dest TEXT;");
			}
			
			if (oldVer == 4)
			{
				getLineaDao().executeRaw("ALTER TABLE `Linee` ADD COLUMN Main INTEGER;");
			}
			
			//ricrea le tabelle principali
			if (oldVer <= 5)
			{
				// Drops and recreates the four main tables from the current entity classes, so
				// every database up to version 5 ends with the current columns for them. The data
				// version is reset to 0 again.
				TableUtils.dropTable(connectionSource, FermataBase.class, true);
				TableUtils.dropTable(connectionSource, InfoTrafficoBase.class, true);
				TableUtils.dropTable(connectionSource, Poi.class, true);
				TableUtils.dropTable(connectionSource, Linea.class, true);
				TableUtils.createTable(connectionSource, FermataBase.class);
				TableUtils.createTable(connectionSource, Poi.class);
				TableUtils.createTable(connectionSource, Linea.class);
				TableUtils.createTable(connectionSource, InfoTrafficoBase.class);
				Utils.SetVersioneDb(this.Ctx, 0);
			}
			
			if (oldVer <= 6)
			{
				// Location is the only table added at version 7, so every older database creates
				// it here.
				TableUtils.createTable(connectionSource, Location.class);
			}				

		} catch (SQLException e) {
			// Rethrown unchecked for the same reason as in onCreate.
			Log.e(AtmDb.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * On the first call this asks OrmLite's getDao for the DAO and stores it. Later calls return
	 * the stored one. Every getter below follows the same pattern.
	 */
	public Dao<Comune, Integer> getComuneDao() throws SQLException {
		if (this.ComuneDao == null)
			this.ComuneDao = this.getDao(Comune.class);
		
		return this.ComuneDao;
	}
	
	public Dao<FermataBase, Integer> getFermataDao() throws SQLException {
		if (this.FermataDao == null)
			this.FermataDao = this.getDao(FermataBase.class);
		
		return this.FermataDao;
	}
	
	public Dao<FermataLinea, Integer> getFermataLineaDao() throws SQLException {
		if (this.FermataLDao == null)
			this.FermataLDao = this.getDao(FermataLinea.class);
		
		return this.FermataLDao;
	}
	
	public Dao<Indirizzo, Integer> getIndirizzoDao() throws SQLException {
		if (this.IndirizzoDao == null)
			this.IndirizzoDao = this.getDao(Indirizzo.class);
		
		return this.IndirizzoDao;
	}
	
	public Dao<InfoTrafficoBase, Integer> getInfoTrafficoDao() throws SQLException {
		if (this.InfotrafficoDao == null)
			this.InfotrafficoDao = this.getDao(InfoTrafficoBase.class);
		
		return this.InfotrafficoDao;
	}

	public Dao<InfotrafficoLinea, Integer> getInfotrafficoLineaDao() throws SQLException {
		if (this.InfotrafficoLineaDao == null)
			this.InfotrafficoLineaDao = this.getDao(InfotrafficoLinea.class);
		
		return this.InfotrafficoLineaDao;
	}
	
	public Dao<Linea, Integer> getLineaDao() throws SQLException {
		if (this.LineaDao == null)
			this.LineaDao = this.getDao(Linea.class);
		
		return this.LineaDao;
	}
	
	public Dao<Poi, Integer> getPoiDao() throws SQLException {
		if (this.PoiDao == null)
			this.PoiDao = this.getDao(Poi.class);
		
		return this.PoiDao;
	}
	
	public Dao<SegmentoLinea, Integer> getSegmentoLineaDao() throws SQLException {
		if (this.SegmentoLineaDao == null)
			this.SegmentoLineaDao = this.getDao(SegmentoLinea.class);
		
		return this.SegmentoLineaDao;
	}
	
	public Dao<Percorso, Integer> getPercorsoDao() throws SQLException {
		if (this.PercorsoDao == null)
			this.PercorsoDao = this.getDao(Percorso.class);
		
		return this.PercorsoDao;
	}
	
	public Dao<Location, Integer> getLocationDao() throws SQLException {
		if (this.LocationDao == null)
			this.LocationDao = this.getDao(Location.class);
		
		return this.LocationDao;
	}
	
	/**
	 * Clears every cached DAO, so the getters call getDao again after the helper is reopened.
	 */
	@Override
	public void close() {
		super.close();
		ComuneDao = null;
		FermataDao = null;
		FermataLDao = null;
		IndirizzoDao = null;
		InfotrafficoDao = null;
		InfotrafficoLineaDao = null;
		LineaDao = null;
		PoiDao = null;
		SegmentoLineaDao = null;
		PercorsoDao = null;
		LocationDao = null;
	}
}
