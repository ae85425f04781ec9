/*
 * Shows the lines at one stop, read from the "CodFermata", "Location" and "NomeFermata" arguments,
 * and offers actions for each line and for the stop. Tapping a row records its position and opens
 * a popup whose three items (ids 1 to 3) lead to onClickQuickAction. These download and open a
 * timetable PDF, open the line's route map, or show the line's traffic notices. The options menu
 * toggles the stop as a favourite in the database, refreshes the adapter, and starts route
 * planning from or to the stop. Every database access casts getActivity() to DbActivity, so the
 * host activity must implement it.
 */
package it.daltavex.atmmilano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import cx.hell.android.pdfview.OpenFileActivity;

import it.daltavex.ATMApi.AtmDbUtils;
import it.daltavex.ATMApi.DbActivity;
import it.daltavex.ATMApi.InfoTrafficoBase;
import it.daltavex.ATMApi.Linea;
import it.daltavex.Utility.Utils;
import it.daltavex.Utility.downloadUtils;
import it.daltavex.adapters.ATMWidgetListFactory;
import it.daltavex.adapters.AdapterDettaglioFermata;
import it.daltavex.baseclasses.RetainDialog;
import it.daltavex.exceptions.TaskCanceledException;
import it.daltavex.helpers.LoadFragment;
import it.daltavex.other.ActionItem;
import it.daltavex.other.QuickAction;

import java.sql.SQLException;
import java.util.ArrayList;

public class FragmentDettagliFermata extends ListFragment
{
	/**
	 * A value of -1 means no stop code; the menu then skips the favourite lookup.
	 */
	private int CodFermata=-1;
	private QuickAction mQuickAction;
	/**
	 * Row position of the last tap, set in onListItemClick and read when a popup item is chosen.
	 */
	private int Selected;

	private Menu AppMenu;
	private AdapterDettaglioFermata Adapter;
	private LatLng Location;
	private String NomeFermata;
	


	@Override
	public void onStop() 
	{
		// Closes the popup when the fragment stops, so it is not left open over a stopped screen.
		mQuickAction.dismiss();

		super.onStop();
	
	} 


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.fragment_dettagli_fermata, menu);
		AppMenu = menu;
		
		// Shows exactly one of the add/remove favourite items, chosen from this stop's state in
		// the database.
		if (CodFermata != -1)
		{
			
			if (AtmDbUtils.IsFermataPreferito(((DbActivity)getActivity()).getDb(), CodFermata) == true)
			{
				AppMenu.findItem(R.id.FermataRemovePreferito).setVisible(true);
				AppMenu.findItem(R.id.FermataAddPreferito).setVisible(false);
			}
			else
			{
				AppMenu.findItem(R.id.FermataRemovePreferito).setVisible(false);
				AppMenu.findItem(R.id.FermataAddPreferito).setVisible(true);
			}
		}
		else
		{
			AppMenu.findItem(R.id.FermataRemovePreferito).setVisible(false);
			AppMenu.findItem(R.id.FermataAddPreferito).setVisible(true);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		 // The position is stored right after the popup opens; the popup's click handler reads it
		 // later through Adapter.getLinea.
		 mQuickAction.show(v);
		 Selected = position;
	     
		 super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{ 
		Bundle bnd = getArguments();
		
		CodFermata = bnd.getInt("CodFermata");
		Location = bnd.getParcelable("Location");
		NomeFermata = bnd.getString("NomeFermata");

		setHasOptionsMenu(true);
		
		super.onCreate(savedInstanceState); 

		// The instance is retained across configuration changes, so the popup, adapter and stop
		// fields built here survive rotation without being rebuilt.
		setRetainInstance(true);
		
		ActionItem OrarioItem 		= new ActionItem(1, getActivity().getString(R.string.DettFermata_TabellaOrari), getResources().getDrawable(R.drawable.device_access_time_black));
		ActionItem PercorsoItem 	= new ActionItem(2, getActivity().getString(R.string.DettFermata_PercorsoLinea), getResources().getDrawable(R.drawable.location_directions_black));
		ActionItem InfoItem 	= new ActionItem(3, getActivity().getString(R.string.MpLs_InfoTraffico), getResources().getDrawable(R.drawable.action_about_black));

		
        // The action ids given above are the values onClickQuickAction switches on.
        mQuickAction 	= new QuickAction(getActivity());
        
        //add action items into QuickAction
        mQuickAction.addActionItem(OrarioItem);
        mQuickAction.addActionItem(PercorsoItem);
        mQuickAction.addActionItem(InfoItem);

        
        //Set listener for action item clicked
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) 
			{				
				onClickQuickAction(source, pos, actionId);
			}
		});

		
		Adapter = new AdapterDettaglioFermata(getActivity(), CodFermata);
		setListAdapter(Adapter);
	}

	public void onClickQuickAction(final QuickAction source, final int pos, final int actionId)
	{					
		// A null line makes every action a no-op.
		Linea lin = Adapter.getLinea(Selected);
		


		if (lin != null)
		{
			switch(actionId)
			{
				case 1:
				{
					// Orario linea

					String NumLinea = lin.DescrizioneNumero;

					// Line names starting with "M11" get no timetable; names starting with "S" or
					// "MXP" get a dialog instead of a download.
					if (!NumLinea.startsWith("M11"))
					{
					if (NumLinea.startsWith("S") || NumLinea.startsWith("MXP"))
					{
						Utils.DialogTrenord(getActivity());
					}
					else
					{
						// The request embeds the stop code and line name; for example, stop 123
						// and line "90" fill the code and linename elements.
						final String req = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><stoprequest><code>" + CodFermata + "</code><descr>-</descr><linename>" + NumLinea + "</linename><lng>0</lng></stoprequest>";

						// LoadFragment runs downloadUtils.DownloadPdf in the background and
						// reports through the listener below; the result is a path string or null.
						LoadFragment<Void, Void, String> loader = new LoadFragment<>(getActivity().getSupportFragmentManager(), new LoadFragment.LoadFragmentToDo<Void, String> () { @Override	public String LoadData(Void Parametri, LoadFragment.LoadFragmentUtils LoaderUtils) throws Exception { return downloadUtils.DownloadPdf(getActivity(), req); } }, true);
						loader.setListener(new LoadFragment.LoadFragmentListener<String, Void>() {

							@Override
							public void OnDataReady(String Data) {
								// A null path means no PDF was produced, so the invalid-PDF
								// message is shown.
								if (Data == null)
								{
									//Errore
									Utils.PdfNotValid(getActivity());
								}
								else
								{
									Intent intent = new Intent();
									intent.setDataAndType(Uri.parse(Data), "application/pdf");
									intent.setClass(getActivity(), OpenFileActivity.class);
									intent.setAction(Intent.ACTION_VIEW);
									// The viewer is started on the activity with request code 0
									// and opens the downloaded file as application/pdf.
									getActivity().startActivityForResult(intent, 0);
								}

							}

							@Override
							public void OnLoadFailed(Exception ex) {
								// Cancelling the download is silent; any other failure shows the
								// invalid-PDF message.
								if ((ex instanceof TaskCanceledException) == false)
								{
									Utils.PdfNotValid(getActivity());
								}
							}

							@Override
							public void OnProgress(Void Data) {
							}

					});

					loader.Start(null);
					
					
					}
					}

				break;
				}

				case 2:
				{
					// Mappa percorso
					
					Intent Int = new Intent(getActivity(), MpLs.class);
					Int.putExtra("ToDo", 1);
					Int.putExtra("idLinea", lin.Id);
					startActivity(Int);
					
				break;
				}
				case 3:
				{
					//Info Traffico

					if (lin.DescrizioneNumero.startsWith("S"))
					{
						Utils.DialogTrenord(getActivity());
					}
					else
					{


						ArrayList<InfoTrafficoBase> InfoTr = null;
						
						try {
							// On a database error the generic error dialog is shown, and the break
							// leaves the switch with nothing opened.
							InfoTr = AtmDbUtils.getInfotrafficoLinea(((DbActivity)getActivity()).getDb(), lin.DescrizioneNumero);
						} catch (Exception e) {
							e.printStackTrace();
							Utils.ErroreGenerico(getActivity(), new Utils.Callback() {
								@Override
								public void Call() {
								}
							}, e);
							break;
						}

						// No notices, or a single notice with empty text, counts as nothing to
						// show; a "no traffic info" dialog appears instead, wrapped in
						// RetainDialog under tag "D0".
						if (InfoTr == null || InfoTr.size() == 0 || (InfoTr.size() == 1 && InfoTr.get(0).Testo.length() == 0))
						{
							new RetainDialog(new AlertDialog.Builder(getActivity())
							.setTitle(R.string.dialog_no_infotraffic_title)
							.setMessage(R.string.dialog_no_infotraffic)
							.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create()).show(getActivity().getSupportFragmentManager(), "D0");
						}
						else
						{
							Intent Intt = new Intent(getActivity(), ActivityInfoTrafficoLista.class);
							Intt.putExtra("Tab", -1);
							// Passing the list as an extra makes ActivityInfoTrafficoLista sort it
							// instead of reading all notices from the database.
							Intt.putParcelableArrayListExtra("ListaInfoTraffico", InfoTr);
							startActivity(Intt);
						}
					}
				}
				break;
				
				default:
					break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.frag_dettaglio_fermata, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
			case R.id.FermataAddPreferito:
				
				//Aggiungi ai preferiti
				
				try {
					// If the insert fails, the menu is left unchanged and the item still counts as
					// handled.
					AtmDbUtils.AggiungiFermataPreferito(((DbActivity)getActivity()).getDb(), CodFermata);
				} catch (SQLException e1) {
					e1.printStackTrace();
					return true;
				}
				
				// The widget refresh runs only on API 11 (Honeycomb) and later.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					ATMWidgetListFactory.ForceRefresh(getActivity());
				
				AppMenu.findItem(R.id.FermataAddPreferito).setVisible(false);
				AppMenu.findItem(R.id.FermataRemovePreferito).setVisible(true);
				
				return true;
			case R.id.FermataRemovePreferito:
				
				// Here the menu is switched before the delete, so a failed delete is only logged
				// while the menu already shows "add".
				item.setVisible(false);
				AppMenu.findItem(R.id.FermataAddPreferito).setVisible(true);
				
				try {
					AtmDbUtils.RimuoviFermataPreferito(((DbActivity)getActivity()).getDb(), CodFermata);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					ATMWidgetListFactory.ForceRefresh(getActivity());
				
				return true;
			case R.id.FermataRefresh:
			{
				Adapter.Refresh();
				return true;
			}
			case R.id.FermataCalcolaPercorsoDa:
			{
				Intent Int = new Intent(getActivity(), ActivityCalcolaPercorso.class);
				// The stop's location and name are passed as the start; the next case passes them
				// as the end.
				Int.putExtra("Start", Location);
				Int.putExtra("StartDesc", NomeFermata);
				
				startActivity(Int);
				return true;
			}
			case R.id.FermataCalcolaPercorsoA:
				
				Intent In = new Intent(getActivity(), ActivityCalcolaPercorso.class);
				In.putExtra("End", Location);
				In.putExtra("EndDesc", NomeFermata);

				startActivity(In);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	} 
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		   
		   super.onActivityResult(requestCode, resultCode, data);
		   
		   // Ritorno dalla openFileActivity
		   if (resultCode == Activity.RESULT_OK)
		   {
		      	// An OK result is treated as a failure to show the file, and the invalid-PDF
		      	// message is shown.
		      	Utils.PdfNotValid(getActivity());
		   }
    }
	

}
