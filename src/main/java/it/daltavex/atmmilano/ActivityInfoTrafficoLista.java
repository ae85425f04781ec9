/*
 * Shows a list of traffic notices and, on request, a single notice, swapping two fragments in one
 * container. The list comes from one of three places, in this order of preference: the saved
 * instance state, the "ListaInfoTraffico" intent extra (sorted), or the database with the highest
 * Id first. MostraFragmentLista puts the list fragment on the back stack, and
 * MostraSingoloInfoTraffico pushes a detail fragment over it. HandleBack pops back to the list, or
 * finishes when only the list remains. The database helper is obtained lazily through getDb and
 * released in onDestroy.
 */
package it.daltavex.atmmilano;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.DbActivity;
import it.daltavex.ATMApi.InfoTrafficoBase;
import it.daltavex.Utility.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

public class ActivityInfoTrafficoLista extends ActionBarActivity implements DbActivity {
	
	/**
	 * Holds whichever list was loaded; it is passed to the list fragment and saved under "Dati"
	 * when the state is saved.
	 */
	ArrayList<? extends InfoTrafficoBase> ListaInfo;
	FragmentInfoTrafficoLista fLista;
	
	/**
	 * Stays null until getDb first runs, so onDestroy releases the helper only if one was
	 * obtained.
	 */
	private AtmDb db = null;

	
	@SuppressLint("InlinedApi")
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	public AtmDb getDb() {
		// Only the first call obtains the helper, so the activity holds at most one reference to
		// release.
		if (db == null) {
			db = OpenHelperManager.getHelper(this, AtmDb.class);
		}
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

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_infotraffico);
		
		Intent intent = getIntent();
		
		Utils.ImpostaActionBarSingleClassic(getSupportActionBar(), getString(R.string.title_activity_infotraffico));
		
		// On recreation the fragment manager restores the fragments and back stack itself, so
		// returning here avoids pushing a second list fragment.
		if (savedInstanceState != null)
		{
			ArrayList<InfoTrafficoBase> Dati = savedInstanceState.getParcelableArrayList("Dati");
			if (Dati != null)
			{
				ListaInfo=Dati;
			
				return;
			}
		}
		
		if (intent.hasExtra("ListaInfoTraffico"))
		{
			ListaInfo = intent.getParcelableArrayListExtra("ListaInfoTraffico");
			// Extras from the caller are sorted by InfoTrafficoBase's natural ordering; in the
			// database branch the query does the ordering instead.
			Collections.sort(ListaInfo);
		}
		else
		{
			try
			{
				// Passing false to orderBy sorts by Id descending, so the highest Id comes first.
				ListaInfo = (ArrayList) getDb().getInfoTrafficoDao().queryBuilder().orderBy("Id", false).query();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				
				// If the query fails, the error dialog's callback runs HandleBack to leave the
				// screen.
				Utils.ErroreGenerico(ActivityInfoTrafficoLista.this, new Utils.Callback() {
					@Override public void Call() { HandleBack(); }
					@Override public Void call() throws Exception { return null; }
				}, e);
			}
		}
		
		MostraFragmentLista();

	}
	
	private void MostraFragmentLista()
	{
		fLista = new FragmentInfoTrafficoLista();
		
		Bundle bnd = new Bundle();
		bnd.putParcelableArrayList("ListaInfoTraffico", ListaInfo);
		
		fLista.setArguments(bnd);
		
		
		// The list is added to the back stack as "FIRST", so a count of 1 in HandleBack means only
		// the list is showing.
		getSupportFragmentManager().beginTransaction().replace(R.id.ContainerInfotraffico, fLista).addToBackStack("FIRST").commit();
		
		
		
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
			{
				HandleBack();
				
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed()
	{
		HandleBack();
	}
	
	private void HandleBack()
	{
		// With only the list entry left, popping would empty the container, so the activity
		// finishes instead; otherwise the detail is popped back to the list.
		if (getSupportFragmentManager().getBackStackEntryCount() <= 1)
		{

			finish();
		}
		else 
			getSupportFragmentManager().popBackStack();
	}

	/**
	 * Pushes one notice over the list; its back stack entry is the one HandleBack pops.
	 */
	public void MostraSingoloInfoTraffico(InfoTrafficoBase Info)
	{
		FragmentInfoTraffico fInfo = new FragmentInfoTraffico();
		
		Bundle bnd = new Bundle();
		bnd.putParcelable("InfoTraffico", Info);
		
		fInfo.setArguments(bnd);
		
		getSupportFragmentManager().beginTransaction().replace(R.id.ContainerInfotraffico, fInfo).addToBackStack("SingoloInfo").commit();
	
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
		outState.putParcelableArrayList("Dati", ListaInfo);
		
		super.onSaveInstanceState(outState);
	}
}
