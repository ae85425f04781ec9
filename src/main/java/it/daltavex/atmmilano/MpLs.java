package it.daltavex.atmmilano;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.AtmDbUtils;
import it.daltavex.ATMApi.DbActivity;
import it.daltavex.ATMApi.FermataBase;
import it.daltavex.ATMApi.InfoTrafficoBase;
import it.daltavex.ATMApi.Linea;
import it.daltavex.ATMApi.SegmentColor;
import it.daltavex.ATMApiSpk.DatiCalcoloPercorso;
import it.daltavex.ATMApiSpk.PercorsoCalcolato;
import it.daltavex.Utility.Utils;
import it.daltavex.Utility.downloadUtils;
import it.daltavex.baseclasses.RetainDialog;
import it.daltavex.exceptions.TaskCanceledException;
import it.daltavex.exceptions.database.NoNearStopsException;
import it.daltavex.helpers.LoadFragment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Mappa e lista: the same stops shown as FragmentListaFermate and as FragmentMappa, one at a time,
 * switched from the menu. The intent extra "ToDo" says what to load: 0 favourites, 1 one or more
 * lines ("idLinea", or "idLinee" as "id.id." or "N" for the night lines), 2 a planned route
 * ("DatiPercorso"), 3 a stop search ("TestoDaCercare"), 4 the lines near "Posizione", 5 the stops
 * near "Posizione". The data is loaded once through LoadFragment; both fragments stay in the
 * container and the hidden one is detached, so they come back by themselves after a restart.
 */
public class MpLs extends ActionBarActivity implements DbActivity, FragmentListaFermate.FermataSelezionata, ActionBar.OnNavigationListener
{
	/** Metri: the same radius as the circle FragmentMappa draws around a placeholder. */
	private static final int RAGGIO_VICINE = 500;
	
	private AtmDb db = null;
	private int ToDo;
	private String Titolo;
	
	private FragmentListaFermate fLista;
	private FragmentMappa fMappa;
	private boolean MappaVisibile = false;
	
	/**
	 * What a load hands back: the stops for both fragments, the paths for the map, and for a route
	 * the journey itself.
	 */
	private static class DatiMpLs
	{
		ArrayList<FermataBase> Fermate = new ArrayList<FermataBase>();
		ArrayList<SegmentColor> Segmenti = new ArrayList<SegmentColor>();
		PercorsoCalcolato.Percorso Percorso;
		LatLng Centro;
		String Titolo;
		boolean ShowFermate = true;
	}
	
	@Override
	public AtmDb getDb()
	{
		if (db == null)
			db = OpenHelperManager.getHelper(this, AtmDb.class);
		
		return db;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (db != null)
		{
			OpenHelperManager.releaseHelper();
			db = null;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mpls);
		
		ToDo = getIntent().getIntExtra("ToDo", 0);
		
		// The route's step texts come from these strings, which are otherwise set only by Main.
		if (ToDo == 2)
			PercorsoCalcolato.LocalizePercorsoUtils(this);
		
		if (ToDo == 0)
		{
			Utils.ImpostaActionBar(3, this);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		else
		{
			if (savedInstanceState != null)
				Titolo = savedInstanceState.getString("Titolo");
			
			if (Titolo == null)
				Titolo = TitoloIniziale();
			
			Utils.ImpostaActionBarSingleClassic(getSupportActionBar(), Titolo);
		}
		
		FragmentManager fm = getSupportFragmentManager();
		fLista = (FragmentListaFermate) fm.findFragmentByTag("Lista");
		fMappa = (FragmentMappa) fm.findFragmentByTag("Mappa");
		
		if (fLista != null && fMappa != null)
		{
			// Recreated after the data was shown: the fragment manager has put both back.
			MappaVisibile = !fMappa.isDetached();
		}
		else
		{
			fLista = null;
			fMappa = null;
			
			// A load still running from before the restart has lost its listener with its view.
			LoadFragment<Void, Void, DatiMpLs> loader = (LoadFragment<Void, Void, DatiMpLs>) fm.findFragmentByTag("TaskFrag");
			
			if (loader != null)
				loader.setListener(ListenerCaricamento());
			else
				AvviaCaricamento();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString("Titolo", Titolo);
		super.onSaveInstanceState(outState);
	}
	
	private String TitoloIniziale()
	{
		String Tit;
		
		switch (ToDo)
		{
			case 1:
				if ("N".equals(getIntent().getStringExtra("idLinee")))
					Tit = getString(R.string.MpLs_TitoloReteNotturna);
				else
					Tit = getString(R.string.MpLs_TitoloLineeGenerico);
				break;
			case 2:
				Tit = getString(R.string.MpLs_TitoloPercorso);
				break;
			case 3:
				Tit = getString(R.string.MpLs_TitoloRicerca, getIntent().getStringExtra("TestoDaCercare"));
				break;
			case 4:
				Tit = getString(R.string.MpLs_TitoloLineeVicine);
				break;
			case 5:
				Tit = getString(R.string.MpLs_TitoloFermateVicine);
				break;
			default:
				Tit = getString(R.string.app_name);
				break;
		}
		
		return Tit;
	}
	
// Caricamento
	
	private void AvviaCaricamento()
	{
		LoadFragment<Void, Void, DatiMpLs> loader = new LoadFragment<>(getSupportFragmentManager(), new LoadFragment.LoadFragmentToDo<Void, DatiMpLs>()
		{
			@Override
			public DatiMpLs LoadData(Void Parametri, LoadFragment.LoadFragmentUtils LoaderUtils) throws Exception
			{
				return CaricaDati(LoaderUtils);
			}
		}, true);
		
		// The listener must be set before Start, or the task is never run.
		loader.setListener(ListenerCaricamento());
		loader.Start(null);
	}
	
	private LoadFragment.LoadFragmentListener<DatiMpLs, Void> ListenerCaricamento()
	{
		return new LoadFragment.LoadFragmentListener<DatiMpLs, Void>()
		{
			@Override
			public void OnDataReady(DatiMpLs Dati)
			{
				MostraDati(Dati);
			}
			
			@Override
			public void OnLoadFailed(Exception ex)
			{
				ex.printStackTrace();
				
				// The user closed the wait dialog: there is nothing to show.
				if (ex instanceof TaskCanceledException)
					finish();
				else if (ex instanceof NoNearStopsException)
					Messaggio(R.string.MpLs_NessunRisultato_title, getString(R.string.MpLs_NessunaFermataVicina));
				else if (ToDo == 2)
					Messaggio(R.string.MpLs_Errore_title, getString(R.string.MpLs_ErroreCalcoloPercorso));
				else
					Messaggio(R.string.MpLs_Errore_title, getString(R.string.MpLs_ErroreCaricamento));
			}
			
			@Override
			public void OnProgress(Void Prog)
			{
			}
		};
	}
	
	/**
	 * Runs on the loader's background thread.
	 */
	private DatiMpLs CaricaDati(LoadFragment.LoadFragmentUtils LoaderUtils) throws Exception
	{
		AtmDb Db = getDb();
		Intent In = getIntent();
		DatiMpLs Dati = new DatiMpLs();
		
		switch (ToDo)
		{
			case 0:
			{
				// GetPreferiti gives null while the database is being downloaded.
				List<FermataBase> Pref = AtmDbUtils.GetPreferiti(Db);
				if (Pref != null)
					Dati.Fermate.addAll(Pref);
			}
			break;
			case 1:
				CaricaLinee(Db, In, Dati);
			break;
			case 2:
			{
				LoaderUtils.setDialogText(getString(R.string.MpLs_CalcoloPercorso));
				
				DatiCalcoloPercorso DatiPerc = In.getParcelableExtra("DatiPercorso");
				ArrayList<PercorsoCalcolato> Percorsi = downloadUtils.CalcolaPercorso(DatiPerc);
				
				// The planner's first answer is the one shown. Without one Percorso stays null.
				if (Percorsi != null && Percorsi.size() > 0 && Percorsi.get(0).journey != null)
				{
					Dati.Percorso = Percorsi.get(0).journey;
					Dati.Fermate = Dati.Percorso.AzioniPercorso;
					Dati.Segmenti = Dati.Percorso.Segmenti;
				}
			}
			break;
			case 3:
			{
				String Testo = In.getStringExtra("TestoDaCercare");
				if (Testo != null)
					Dati.Fermate.addAll(AtmDbUtils.Cerca(Db, Testo.trim()));
			}
			break;
			case 4:
			{
				LatLng Pos = In.getParcelableExtra("Posizione");
				Dati.Fermate = FermateVicine(Db, Pos);
				Dati.Centro = Pos;
				
				// The lines of the nearest stops first, each line once.
				LinkedHashMap<Integer, Linea> Linee = new LinkedHashMap<Integer, Linea>();
				for (FermataBase f : Dati.Fermate)
				{
					for (Linea l : AtmDbUtils.GetLineeFermata(Db, f.CodFermata))
					{
						if (!Linee.containsKey(l.Id))
							Linee.put(l.Id, l);
					}
				}
				
				AggiungiLinee(Db, new ArrayList<Linea>(Linee.values()), Dati, false);
			}
			break;
			case 5:
			{
				LatLng Pos = In.getParcelableExtra("Posizione");
				Dati.Fermate = FermateVicine(Db, Pos);
			}
			break;
			default:
			break;
		}
		
		return Dati;
	}
	
	/**
	 * "idLinea" is one line; "idLinee" is either the ids picked in the lines list, each followed by
	 * a dot, or "N" for every night line (only the main variants unless ShowAllLines is set, as
	 * in the lines list).
	 */
	private void CaricaLinee(AtmDb Db, Intent In, DatiMpLs Dati) throws SQLException
	{
		List<Linea> Linee = new ArrayList<Linea>();
		String idLinee = In.getStringExtra("idLinee");
		
		if (idLinee == null)
		{
			Linea l = Db.getLineaDao().queryForId(In.getIntExtra("idLinea", -1));
			
			if (l != null)
			{
				Linee.add(l);
				Dati.Titolo = getString(R.string.MpLs_TitoloLineaDir, l.DescrizioneNumero, l.getDescrizioneMpLs());
			}
		}
		else if (idLinee.contentEquals("N"))
		{
			boolean Tutte = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ShowAllLines", false);
			
			for (Linea l : AtmDbUtils.GetLinee(Db))
			{
				if (l.Nott && (Tutte || l.Main == 1))
					Linee.add(l);
			}
			
			Dati.Titolo = getString(R.string.MpLs_TitoloReteNotturna);
			// The whole night network has too many stops to draw: the paths only, the stops
			// come with the map's own menu item.
			Dati.ShowFermate = false;
		}
		else
		{
			ArrayList<String> Numeri = new ArrayList<String>();
			
			for (String id : idLinee.split("\\."))
			{
				if (id.length() > 0)
				{
					Linea l = Db.getLineaDao().queryForId(Integer.valueOf(id));
					
					if (l != null)
					{
						Linee.add(l);
						Numeri.add(l.DescrizioneNumero);
					}
				}
			}
			
			Dati.Titolo = getString(R.string.MpLs_TitoloLinee, TextUtils.join(", ", Numeri));
		}
		
		AggiungiLinee(Db, Linee, Dati, true);
	}
	
	/**
	 * Adds each line's path with its title marker (FragmentMappa opens the line again from it)
	 * and, with ConFermate, its stops in order. With more than one line a stop is listed once.
	 */
	private void AggiungiLinee(AtmDb Db, List<Linea> Linee, DatiMpLs Dati, boolean ConFermate) throws SQLException
	{
		HashSet<Integer> Codici = new HashSet<Integer>();
		
		for (Linea l : Linee)
		{
			if (ConFermate)
			{
				for (FermataBase f : AtmDbUtils.GetFermateLinea(Db, l.Id))
				{
					if (Linee.size() == 1 || Codici.add(f.CodFermata))
						Dati.Fermate.add(f);
				}
			}
			
			SegmentColor Seg = AtmDbUtils.getSegmentiLinea(Db, l.Id);
			Seg.Titolo = getString(R.string.MpLs_TitoloLinea, l.DescrizioneNumero);
			Seg.Descrizione = l.getDescrizioneMpLs();
			Seg.IdLinea = l.Id;
			Dati.Segmenti.add(Seg);
		}
	}
	
	/**
	 * The stops within RAGGIO_VICINE metres of Pos, nearest first.
	 * @throws NoNearStopsException when there are none
	 */
	private static ArrayList<FermataBase> FermateVicine(AtmDb Db, final LatLng Pos) throws SQLException
	{
		// A degree of latitude is about 111 km; a degree of longitude shrinks with the cosine of
		// the latitude.
		double dLat = RAGGIO_VICINE / 111000.0;
		double dLng = RAGGIO_VICINE / (111000.0 * Math.cos(Math.toRadians(Pos.latitude)));
		
		// Lat and Long are text columns, compared here as text the way MarkerClustererDiretto
		// does; the box only narrows the rows, the distance below decides.
		QueryBuilder<FermataBase, Integer> query = Db.getFermataDao().queryBuilder();
		Where<FermataBase, Integer> wh = query.where();
		wh.ge("Lat", new SelectArg(String.valueOf(Pos.latitude - dLat)));
		wh.le("Lat", new SelectArg(String.valueOf(Pos.latitude + dLat)));
		wh.ge("Long", new SelectArg(String.valueOf(Pos.longitude - dLng)));
		wh.le("Long", new SelectArg(String.valueOf(Pos.longitude + dLng)));
		wh.and(4);
		
		ArrayList<FermataBase> Vicine = new ArrayList<FermataBase>();
		
		for (FermataBase f : query.query())
		{
			if (Distanza(Pos, f) <= RAGGIO_VICINE)
				Vicine.add(f);
		}
		
		if (Vicine.size() == 0)
			throw new NoNearStopsException("Nessuna fermata entro " + RAGGIO_VICINE + " m");
		
		Collections.sort(Vicine, new Comparator<FermataBase>()
		{
			@Override
			public int compare(FermataBase f1, FermataBase f2)
			{
				return Float.compare(Distanza(Pos, f1), Distanza(Pos, f2));
			}
		});
		
		return Vicine;
	}
	
	/** Metri tra Pos e la fermata. */
	private static float Distanza(LatLng Pos, FermataBase f)
	{
		float[] Ris = new float[1];
		android.location.Location.distanceBetween(Pos.latitude, Pos.longitude, Double.parseDouble(f.Lat), Double.parseDouble(f.Long), Ris);
		return Ris[0];
	}
	
// Visualizzazione
	
	private void MostraDati(DatiMpLs Dati)
	{
		// Nothing to show: a message, and the screen closes with it.
		if (ToDo == 2 && Dati.Percorso == null)
		{
			Messaggio(R.string.MpLs_NessunRisultato_title, getString(R.string.MpLs_NessunPercorso));
			return;
		}
		
		if (ToDo == 3 && Dati.Fermate.size() == 0)
		{
			Messaggio(R.string.MpLs_NessunRisultato_title, getString(R.string.MpLs_NessunaFermataTrovata, getIntent().getStringExtra("TestoDaCercare")));
			return;
		}
		
		if (ToDo == 1 && Dati.Fermate.size() == 0 && Dati.Segmenti.size() == 0)
		{
			Messaggio(R.string.MpLs_NessunRisultato_title, getString(R.string.MpLs_NessunaLinea));
			return;
		}
		
		// No favourites yet: the empty screen stays, with its navigation.
		if (ToDo == 0 && Dati.Fermate.size() == 0)
			Toast.makeText(this, R.string.MpLs_NessunPreferito, Toast.LENGTH_LONG).show();
		
		if (ToDo != 0 && Dati.Titolo != null)
		{
			Titolo = Dati.Titolo;
			Utils.ImpostaActionBarSingleClassic(getSupportActionBar(), Titolo);
		}
		
		Bundle ArgsLista = new Bundle();
		ArgsLista.putParcelableArrayList("ListaFermate", Dati.Fermate);
		ArgsLista.putBoolean("IsPercorso", ToDo == 2);
		ArgsLista.putBoolean("IsPreferiti", ToDo == 0);
		ArgsLista.putBoolean("DefOpened", ToDo == 0);
		
		Bundle ArgsMappa = new Bundle();
		ArgsMappa.putParcelableArrayList("ListaFermate", Dati.Fermate);
		ArgsMappa.putBoolean("ShowFermate", Dati.ShowFermate);
		
		if (Dati.Segmenti.size() > 0)
			ArgsMappa.putParcelableArrayList("ListaSegments", Dati.Segmenti);
		
		if (Dati.Centro != null)
			ArgsMappa.putParcelable("LineeVicineCenter", Dati.Centro);
		
		if (Dati.Percorso != null)
		{
			PercorsoCalcolato.Percorso Perc = Dati.Percorso;
			
			ArgsMappa.putParcelable("Percorso", Perc);
			
			// The footer has its own labels: these are the planner's values as they come.
			ArgsLista.putCharSequence("Durata", Perc.time);
			ArgsLista.putCharSequence("Lung", Perc.distance);
			
			if (Perc.ticket_info != null)
				ArgsLista.putCharSequence("Biglietto", getString(R.string.MpLs_Biglietto, Perc.ticket_info.description, Perc.ticket_info.price));
			else
				ArgsLista.putCharSequence("Biglietto", "-");
		}
		
		fLista = new FragmentListaFermate();
		fLista.setArguments(ArgsLista);
		fMappa = new FragmentMappa();
		fMappa.setArguments(ArgsMappa);
		
		// Lines open on the map, everything else on the list.
		MappaVisibile = (ToDo == 1 || ToDo == 4);
		
		FragmentTransaction fT = getSupportFragmentManager().beginTransaction();
		fT.add(R.id.MpLsContainer, fLista, "Lista");
		fT.add(R.id.MpLsContainer, fMappa, "Mappa");
		fT.detach(MappaVisibile ? fLista : fMappa);
		fT.commit();
		
		supportInvalidateOptionsMenu();
	}
	
	private void MostraVista(boolean Mappa)
	{
		FragmentTransaction fT = getSupportFragmentManager().beginTransaction();
		
		if (Mappa)
		{
			fT.detach(fLista);
			fT.attach(fMappa);
		}
		else
		{
			fT.detach(fMappa);
			fT.attach(fLista);
		}
		
		fT.commit();
		MappaVisibile = Mappa;
		
		supportInvalidateOptionsMenu();
	}
	
	/**
	 * A stop tapped in the list: the map opens on it. FragmentMappa reads VaiAFer each time it
	 * resumes, after placing the camera.
	 */
	@Override
	public void OnFermataSelezionata(int CodFermata)
	{
		if (fMappa != null)
		{
			fMappa.getArguments().putInt("VaiAFer", CodFermata);
			
			if (!MappaVisibile)
				MostraVista(true);
		}
	}
	
	/**
	 * Shows the message and closes the screen when it is dismissed.
	 */
	private void Messaggio(int TitoloRes, String Testo)
	{
		new RetainDialog(new AlertDialog.Builder(this)
			.setTitle(TitoloRes)
			.setMessage(Testo)
			.setPositiveButton(R.string.ok, null)
			.create(), true, this, true).show(getSupportFragmentManager(), "D0");
	}
	
	/**
	 * The traffic news of the route's lines, each notice once.
	 */
	private void MostraInfoTraffico()
	{
		PercorsoCalcolato.Percorso Perc = fMappa.getArguments().getParcelable("Percorso");
		
		if (Perc == null)
			return;
		
		// CaricaInfotraffico appends, so it runs only once for this route.
		if (Perc.Infotr == null)
			Perc.CaricaInfotraffico(getDb());
		
		ArrayList<InfoTrafficoBase> InfoTr = new ArrayList<InfoTrafficoBase>();
		HashSet<Integer> Ids = new HashSet<Integer>();
		
		for (InfoTrafficoBase i : Perc.Infotr)
		{
			if (Ids.add(i.Id))
				InfoTr.add(i);
		}
		
		// No entries, or a single entry with empty text, counts as no traffic information.
		if (InfoTr.size() == 0 || (InfoTr.size() == 1 && TextUtils.isEmpty(InfoTr.get(0).Testo)))
		{
			new RetainDialog(new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_no_infotraffic_title)
			.setMessage(R.string.dialog_no_infotraffic)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create()).show(getSupportFragmentManager(), "D0");
		}
		else
		{
			Intent Intt = new Intent(this, ActivityInfoTrafficoLista.class);
			Intt.putExtra("Tab", -1);
			Intt.putParcelableArrayListExtra("ListaInfoTraffico", InfoTr);
			startActivity(Intt);
		}
	}
	
// Menu
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.mpls, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean Pronto = (fLista != null && fMappa != null);
		
		MenuItem Cambia = menu.findItem(R.id.MpLsCambiaVista);
		Cambia.setVisible(Pronto);
		Cambia.setTitle(MappaVisibile ? R.string.MpLs_MostraLista : R.string.MpLs_MostraMappa);
		
		menu.findItem(R.id.MpLsInfoTraffico).setVisible(Pronto && ToDo == 2);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean Hand = true;
		
		switch (item.getItemId())
		{
			case android.R.id.home:
				HandleBack();
				break;
			case R.id.MpLsCambiaVista:
				if (MappaVisibile)
				{
					MostraVista(false);
				}
				else
				{
					// Opened from the menu the map keeps its own camera, not the last picked stop.
					fMappa.getArguments().putInt("VaiAFer", 0);
					MostraVista(true);
				}
				break;
			case R.id.MpLsInfoTraffico:
				MostraInfoTraffico();
				break;
			default:
				Hand = super.onOptionsItemSelected(item);
				break;
		}
		
		return Hand;
	}
	
// Navigation (favourites only)
	
	/**
	 * -1 leaves Main.TabToShowRes unchanged. Any other value is the tab Main shows once this
	 * screen closes.
	 */
	void HandleBack(int p)
	{
		if (p != -1)
			Main.TabToShowRes = p;
		
		finish();
	}
	
	void HandleBack()
	{
		HandleBack(-1);
	}
	
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId)
	{
		/* Position 3 is this screen: nothing to change */
		boolean ret = true;
		
		// Any other entry closes this screen and lets Main open it.
		if (itemPosition != 3)
			HandleBack(itemPosition);
		else
			ret = false;
		
		return ret;
	}
}
