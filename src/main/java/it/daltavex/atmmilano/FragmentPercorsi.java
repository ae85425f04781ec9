/*
 * Shows the routes read from the activity's database in an expandable list, and turns taps either
 * into map launches or into a multi-select mode. onCreate builds the action-mode callback once,
 * onCreateView inflates the list, and onViewCreated loads the routes and attaches the adapter, so
 * the list view must exist before the adapter is set. A long click or the select menu item starts
 * the support action mode. While that mode runs, taps add or remove line ids in LineeSelected
 * instead of opening anything. Ending the mode clears the selection, the adapter flag and every
 * child adapter's selection.
 */
package it.daltavex.atmmilano;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import cx.hell.android.pdfview.OpenFileActivity;

import it.daltavex.ATMApi.AtmDbUtils;
import it.daltavex.ATMApi.DbActivity;
import it.daltavex.ATMApi.Percorso;
import it.daltavex.Utility.Utils;
import it.daltavex.adapters.AdapterLineePercorso;
import it.daltavex.adapters.AdapterListaPercorsi;
import it.daltavex.baseclasses.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

public class FragmentPercorsi extends Fragment
{
	private AdapterListaPercorsi Adp;
	private Menu MenuApp;
	List<Percorso> LisL;
	ActionMode.Callback actionModeCallback=null;
	/**
	 * Non-null only while the selection action mode is running; both listener callbacks branch on
	 * it.
	 */
	ActionMode actionMode=null;
	/**
	 * Ids of the lines picked during the action mode; null outside it, created by AvviaActionMode
	 * and reset by onDestroyActionMode.
	 */
	ArrayList<Integer> LineeSelected=null;
	
	private ExpandableListView mListView;
	
	@Override
	public void onViewCreated(View view, Bundle _savedInstanceState)
	{
		super.onViewCreated(view, _savedInstanceState);	
		// The hosting activity must implement DbActivity, or this cast throws.
		LisL = AtmDbUtils.GetPercorsi(((DbActivity)getActivity()).getDb());
		Adp = new AdapterListaPercorsi(getActivity(), LisL);
		Adp.setListener(new AdapterListaPercorsi.LineaSelected()
		{	
			@Override
			public void OnLineaSelected(int IdLinea, int IdPercorso, View listItem)
			{				
				if (actionMode==null)
				{
					// -1 identifies the metro network map entry
					if (IdLinea==-1)
					{
						ApriPdfReteMetro();
					}
					else
					{
						Intent Int = new Intent(getActivity(), MpLs.class);
						Int.putExtra("ToDo", 1);
						Int.putExtra("idLinea", IdLinea);
						startActivity(Int);
					}
				}
				else
				{
					if (LineeSelected.contains(IdLinea))
					{
						// indexOf finds the id's position first, because passing the int IdLinea
						// straight to remove would pick the remove(int index) overload.
						LineeSelected.remove(LineeSelected.indexOf(IdLinea));
					}
					else
					{
						LineeSelected.add(IdLinea);
					}
					
					// Deselecting the last line ends the mode, which runs onDestroyActionMode and
					// clears all selection state.
					if (LineeSelected.size()==0)
					{
						actionMode.finish();
					}
					else
					{
						// The title is the count, e.g. two selected lines show "2".
						actionMode.setTitle(""+LineeSelected.size());
					}
				}
			}
			
			@Override
			public void OnLineaLongClicked(int IdLinea, View listItem)
			{
				if (actionMode==null)
				{
					// Starting the mode first makes sure LineeSelected exists before the add
					// below.
					AvviaActionMode();
				}
				LineeSelected.add(IdLinea);
				actionMode.setTitle(""+LineeSelected.size());
			}
		});
		
		mListView.setAdapter(Adp);
		mListView.mScroller.show();
	}
	
	private void ApriPdfReteMetro()
	{
		final Intent intent = new Intent();
        // The bundled PDF is copied from raw resources into the cache so the viewer activity can
        // open it by the returned path.
        intent.setDataAndType(Uri.parse(Utils.copyRawFileToCache(getActivity(), R.raw.schema_rete_metro, "SchemaReteMetro.pdf")), "application/pdf");
        intent.setClass(getActivity(), OpenFileActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // Started from the activity, so any result goes to the activity's onActivityResult.
        getActivity().startActivityForResult(intent, 0);
	}
	
	private void AvviaActionMode()
	{
		// Keeps an existing selection; otherwise starts empty, so entering from the menu shows the
		// title "0".
		if (LineeSelected==null)
		{
			LineeSelected = new ArrayList<Integer>();
		}
		
		if (actionMode==null)
		{
			actionMode=((ActionBarActivity)getActivity()).startSupportActionMode(actionModeCallback);
		}
		actionMode.setTitle(""+LineeSelected.size());
		// Puts the adapter's items into selection behaviour.
		Adp.ActionMode=true;
	}

	@Override  		
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_percorsi, menu);
		MenuApp=menu;
	}
			
     @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{ 
			boolean Hand=true;
			switch (item.getItemId())
			{				
				case R.id.PercorsiSeleziona:
					AvviaActionMode();
				break;
				case R.id.PercorsiReteNotturna:
				{
					Intent Int = new Intent(getActivity(), MpLs.class);
					Int.putExtra("ToDo", 1);
					// Passes the literal "N" under idLinee, where the selection path passes a
					// dot-separated id list.
					Int.putExtra("idLinee", "N");
					startActivity(Int);						
				}
				break;				
				default:
					Hand=super. onOptionsItemSelected(item);
				break;			
			}
			
			return Hand;
	}

	@Override  public void onCreate(Bundle savedInstanceState)
	{	
		// Without this flag, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);		  
		super.onCreate(savedInstanceState); 
	
		// Built once per fragment instance; it reads the fields at call time, so one callback
		// serves every mode.
		if (actionModeCallback==null)
		{
			actionModeCallback=new ActionMode.Callback()
			{				
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu)
				{					
					mode.getMenuInflater().inflate(R.menu.fragment_percorsi_actionmode, menu);
									
					return true;			
				}
				
				@Override
				public void onDestroyActionMode(ActionMode mode)
				{	
					// Runs however the mode ends, whether by back, by the last deselection or by
					// mode.finish(), so every piece of selection state is reset here.
					LineeSelected=null;
					actionMode=null;
					Adp.ActionMode=false;
					
					// Walks the child adapters by index with keyAt, then looks each one up by key;
					// only adapters holding a selection are cleared and redrawn.
					for(int i=0; i<Adp.LineeAdp.size(); i++)
					{
						 int key = Adp.LineeAdp.keyAt(i);
						 AdapterLineePercorso AdpLinee = Adp.LineeAdp.get(key);
						 
						 if (AdpLinee.Selezionati!=null)
						 {
							 AdpLinee.Selezionati=null;
							 AdpLinee.notifyDataSetChanged();
						 }
					}
				}
				
				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item)
				{
					boolean Hand=true;
					switch (item.getItemId())
					{
						case R.id.PercorsiMostraLinee:
						{
							String idLinee="";
							
							for(Integer v : LineeSelected)
							{
								idLinee+=v+".";
							}
							
							Intent Int = new Intent(getActivity(), MpLs.class);
							Int.putExtra("ToDo", 1);
							Int.putExtra("idLinee", idLinee);
							startActivity(Int);
							
							// Ending the mode here clears the selection through
							// onDestroyActionMode.
							mode.finish();
							
							break;
						}
						default:
							Hand=false;
							break;
					}
					
					return Hand;
				}
				
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu)
				{
					// false tells the framework the menu was left unchanged.
					return false;
				}
			};
		}
	}	
	
	@Override  
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle _savedInstanceState)
	{  
		View v = inflater.inflate(R.layout.frag_percorsi, container, false);
		mListView = (ExpandableListView)v.findViewById(android.R.id.list);
		mListView.setFastScrollEnabled(true);
		
		return v;
	}
}
