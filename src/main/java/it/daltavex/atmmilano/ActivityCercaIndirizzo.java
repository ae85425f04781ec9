package it.daltavex.atmmilano;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.AtmDbUtils;
import it.daltavex.ATMApi.DbActivity;
import it.daltavex.ATMApi.Location;
import it.daltavex.Utility.Utils;
import it.daltavex.adapters.AdapterCercaIndirizzo;

import java.sql.SQLException;

/**
 * Address search. The recent addresses show at once; typing searches them again together with
 * the offline addresses, the offline points of interest and the online geocoding. The picked
 * address goes into the history and back to the caller as the "Location" extra with RESULT_OK.
 */
public class ActivityCercaIndirizzo extends ActionBarActivity implements DbActivity {

	private AdapterCercaIndirizzo Adp;
	private EditText Testo;

	private AtmDb db = null;

	@Override
	public AtmDb getDb() {
	    if (db == null) {
	        db = OpenHelperManager.getHelper(this, AtmDb.class);
	    }
	    return db;
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    if (db != null) {
	    	OpenHelperManager.releaseHelper();
	        db = null;
	    }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cerca_indirizzo);

		Utils.ImpostaActionBarSingleClassic(getSupportActionBar(), getString(R.string.CercaIndirizzo_Titolo));

		Testo = (EditText) findViewById(R.id.CercaIndirizzoTesto);
		ListView Lista = (ListView) findViewById(R.id.CercaIndirizzoLista);

		Adp = new AdapterCercaIndirizzo(this);
		Lista.setAdapter(Adp);

		Lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Headers carry no address.
				if (Adp.isSectionHeader(position))
					return;

				Location loc = (Location) Adp.getItem(position);
				if (loc == null)
					return;

				try {
					AtmDbUtils.AggiungiLocation(getDb(), loc);
				} catch (SQLException e) {
					e.printStackTrace();
				}

				Intent res = new Intent();
				res.putExtra("Location", loc);
				setResult(RESULT_OK, res);
				finish();
			}
		});

		Testo.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Cerca();
			}
		});

		// An empty text loads only the history.
		Cerca();
	}

	/**
	 * Starts the four searches on the current text; each section refreshes when its data arrives.
	 */
	private void Cerca() {
		Adp.StartDownload(Testo.getText().toString().trim());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cerca_indirizzo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			case R.id.CercaIndirizzoCancellaCronologia:
				try {
					AtmDbUtils.ClearLocationHistory(getDb());
				} catch (SQLException e) {
					e.printStackTrace();
				}
				Cerca();
				return true;

			default: return super.onOptionsItemSelected(item);
		}
	}
}
