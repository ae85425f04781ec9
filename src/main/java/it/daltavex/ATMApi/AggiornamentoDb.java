/*
 * Holds one incremental database update: for each kind of record, a list of changed or new rows
 * and a list of integer ids to delete. It also carries a version number and a flag.
 */
package it.daltavex.ATMApi;

import java.util.ArrayList;
import java.util.List;

public class AggiornamentoDb {
	public boolean SoloDaCancellare;
	public int Versione;

	/**
	 * The change lists start null and stay null unless assigned, so code reading an update must
	 * check them before iterating.
	 */
	public List<AggiornamentoLinea> LineeModificate;
	public List<FermataLinea> FermateLineaModificate;
	public List<Indirizzo> IndirizziModificati;
	public List<FermataBase> FermateModificate;
	public List<Poi> PoiModificati;
	public List<InfoTrafficoBase> InfotrafficoModificati;
	public List<Percorso> PercorsiModificati;
	public List<InfotrafficoLinea> InfotrafficoLineaModificati;
	public List<InfoTrafficoBase> InfotrafficoNuovi;
	public List<SegmentoLinea> SegmentiLineaModificati;
	
	/**
	 * The deletion lists start as empty ArrayLists, so they can be iterated or appended to without
	 * a null check.
	 */
	public List<Integer> InfotrafficoDaCanc = new ArrayList<Integer>();
	public List<Integer> LineeDaCanc = new ArrayList<Integer>();
	public List<Integer> FermateDaCanc = new ArrayList<Integer>();
	public List<Integer> PoiDaCanc = new ArrayList<Integer>();
	public List<Integer> IndirizziDaCanc = new ArrayList<Integer>();
	public List<Integer> PercorsiDaCanc = new ArrayList<Integer>();
	public List<Integer> FermateLineaDaCanc = new ArrayList<Integer>();
	public List<Integer> InfotrafficoLineaDaCanc = new ArrayList<Integer>();
	public List<Integer> SegmentiLineaDaCanc = new ArrayList<Integer>();
}
