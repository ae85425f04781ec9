/*
 * Collects a start and a destination for a route search and passes them to MpLs. Each endpoint is
 * set in one of two ways. It can be an address picked in ActivityCercaIndirizzo, which returns
 * through onActivityResult with a LatLng. It can also be the current position, chosen with a
 * button that sets PosAttStart or PosAttEnd and clears that side's stored coordinate. The Vai
 * button checks that both text fields are non-empty and builds a DatiCalcoloPercorso. When a
 * current position is used, it fills that side's coordinate from LocationHelper, first warning if
 * there is no fix or updates are off. The database helper is obtained lazily and released in
 * onDestroy, and location listeners follow onResume and onPause.
 */
package it.daltavex.atmmilano;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.Location;
import it.daltavex.ATMApiSpk.DatiCalcoloPercorso;
import it.daltavex.Utility.Utils;
import it.daltavex.baseclasses.RetainDialog;
import it.daltavex.helpers.LocationHelper;

import java.util.Calendar;

public class ActivityCalcolaPercorso extends ActionBarActivity implements ActionBar.OnNavigationListener {

	/**
	 * De shows the destination text and St the start text; Vai treats an empty text as missing
	 * input.
	 */
	private TextView De, St;
    /**
     * Start and End hold the coordinates of picked addresses; they are null when unset or when
     * that side uses the current position, whose coordinate Vai fills in at submit time.
     */
    LatLng Start;
    LatLng End;
    LocationHelper LocHlp;
    
	private Spinner SpinOptions;
		
    /**
     * At most one of PosAttStart and PosAttEnd is true, because each location button clears the
     * other side before setting its own flag.
     */
    boolean PosAttStart = false;
    boolean PosAttEnd = false;

	private AtmDb db = null;

	/**
	 * The ORMLite helper is acquired on first call only; onDestroy releases it only if it was
	 * acquired, which keeps acquire and release paired.
	 */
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
    protected void onPause() {
		// Location updates stop while the screen is not in the foreground and restart in onResume.
		if (LocHlp != null) 
			LocHlp.StopListeners();    	
    	
    	super.onPause();    	
    }
    
    @Override
    protected void onResume() {
		if (LocHlp != null) 
			LocHlp.StartListeners();    	
    	
    	super.onResume();
    }	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calcola_percorso );
		
		LocHlp = new LocationHelper(this, null);
		SetUpUI();
		
		Bundle bnd = getIntent().getExtras();
		
		// Optional extras prefill an endpoint; a description is shown only when its coordinate is
		// present, so a side without coordinates stays empty and counts as missing for Vai.
		if (bnd != null) {
			Start = bnd.getParcelable("Start");
			End = bnd.getParcelable("End");
			
			if (Start != null) {
				St.setText(bnd.getString("StartDesc"));
			}
			
			if (End != null) {
				De.setText(bnd.getString("EndDesc"));
			}
		}
	}
	
    void SetUpUI() {
		Utils.ImpostaActionBar(2, this);
		
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		
		De = (TextView) findViewById(R.id.PercorsoDestinazioneIndirizzo);
		St = (TextView) findViewById(R.id.PercorsoPartenzaIndirizzo);
		Button Vai = (Button) findViewById(R.id.PercorsoVai);
	
		// Request code 2 here and 1 for the start field select the branch taken in
		// onActivityResult.
		De.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityCalcolaPercorso.this, ActivityCercaIndirizzo.class);
				startActivityForResult(i, 2);
			}
		});
		
		St.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent inte = new Intent(ActivityCalcolaPercorso.this, ActivityCercaIndirizzo.class);
				startActivityForResult(inte, 1);
			}
		});
	
		SpinOptions = (Spinner) findViewById(R.id.PercorsoOpzioni); 
		Resources res = getResources(); 
		// The entries are ordered Opt1, Opt3, Opt2, and the selected position is what gets sent,
		// not the label number; for example, choosing the second entry (Opt3) sends '1'.
		CharSequence[] ArrayTipi = new CharSequence[] {res.getString(R.string.PercorsoOpt1),
													   res.getString(R.string.PercorsoOpt3),
													   res.getString(R.string.PercorsoOpt2)};

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, ArrayTipi);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);			
		SpinOptions.setAdapter(adapter);
	
		ImageButton PtL = (ImageButton) findViewById(R.id.PercorsoPartenzaLoc);
		ImageButton DeL = (ImageButton) findViewById(R.id.PercorsoDestinazioneLoc);

		PtL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clears the destination if it was the current position, so both endpoints cannot
				// be the current location.
				if (PosAttEnd) {
					De.setText("");
					PosAttEnd = false;
				}
				St.setText(R.string.PercorsoPosizioneAttuale);
				PosAttStart = true;
				// Start is nulled so the coordinate is taken from LocHlp when Vai is pressed.
				Start = null;
			}
		});

		DeL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (PosAttStart) {
					St.setText("");
					PosAttStart = false;
				}
				De.setText(R.string.PercorsoPosizioneAttuale);
				PosAttEnd = true;
				End = null;
			}			
		});

		final CheckBox Metro = (CheckBox) findViewById(R.id.PercorsoIncludiMetro);
		Metro.setChecked(true);
	
		Vai.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				boolean ok = true;
				
				if (De.getText().length() == 0 || St.getText().length() == 0) {
					ok = false;
				}
				
				if (ok == false) {
					ShowError();
				}
				else {
					final DatiCalcoloPercorso Dat = new DatiCalcoloPercorso();
					Dat.Partenza = St.getText().toString();
					Dat.Arrivo = De.getText().toString();
					Dat.StartCoord = Start;
					Dat.EndCoord = End;
					Dat.Data = Calendar.getInstance().getTime();						 
					// Transport is '1' when metro is included and '3' otherwise.
					Dat.Transport = Metro.isChecked() ? '1' : '3';
					// Taking charAt(0) of the position works because the three positions 0 to 2
					// are single digits.
					Dat.Options = String.valueOf(SpinOptions.getSelectedItemPosition()).charAt(0);
					
        			if (PosAttStart || PosAttEnd) { 
        				// With no fix and no updates, only an error dialog appears and no search
        				// starts; with a fix but updates off, a staleness warning appears and the
        				// search starts on Ok.
        				if (!LocHlp.ReceivingLocUpdates && LocHlp.currentLoc == null) {
        					new RetainDialog(new AlertDialog.Builder(ActivityCalcolaPercorso.this)
        						.setTitle(R.string.dialog_err_location_not_found_title)
        						.setMessage(R.string.dialog_err_location_not_found)
        						.setPositiveButton("Ok", null)
        						.create()).show(getSupportFragmentManager(), "D0");
        				}
        				else {
                			// Because only one flag can be true, exactly one coordinate is
                			// replaced by the current fix.
                			if (PosAttStart)
                				Dat.StartCoord = new LatLng(LocHlp.currentLoc.getLatitude(), LocHlp.currentLoc.getLongitude());
                			else if (PosAttEnd)
                				Dat.EndCoord = new LatLng(LocHlp.currentLoc.getLatitude(), LocHlp.currentLoc.getLongitude());
                			
                			if (!LocHlp.ReceivingLocUpdates) {
        	        			new RetainDialog(new AlertDialog.Builder(ActivityCalcolaPercorso.this)
        	        				.setTitle(R.string.dialog_err_location_not_updated_title)
        	        				.setMessage(R.string.dialog_err_location_not_updated)
        	        				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        	            					public void onClick(DialogInterface dialog, int which) {
        	    				        		AvviaCalcoloPercorso(Dat);
        	            					}
        	        				})
        	        				.create()).show(getSupportFragmentManager(), "D0");
                			}
                			else {
                				AvviaCalcoloPercorso(Dat);
                			}
        				}
        			}
        			else {
        				AvviaCalcoloPercorso(Dat);
        			}
				}				
			}
		});
    }
    
    void AvviaCalcoloPercorso(DatiCalcoloPercorso dat) {
		// The data travels as an intent extra, so DatiCalcoloPercorso has to be Parcelable or
		// Serializable.
		Intent Int = new Intent(this, MpLs.class);
		Int.putExtra("ToDo", 2);
		Int.putExtra("DatiPercorso", dat);
		startActivity(Int);
    }
    
	/**
	 * The empty Ok listener only dismisses the dialog.
	 */
	protected void ShowError() {			
		new RetainDialog(new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_err_dati_insuff_title)
			.setMessage(R.string.dialog_err_dati_insuff)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).create()).show(getSupportFragmentManager(), "D0");
	} 	
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The fields keep their previous values.
		if (resultCode == RESULT_CANCELED)
			return;
		
		// A picked address replaces any current-position choice for that side, setting both the
		// label and the coordinate.
		switch (requestCode) {
		
			case 1: //Start address picked			
				
				Location locStart = data.getParcelableExtra("Location");				
				PosAttStart = false;
				St.setText(locStart.getDescrizione());
				Start = new LatLng(locStart.Lat, locStart.Lng);

			break;
			
			case 2: //Destination address picked
				
				Location locEnd = data.getParcelableExtra("Location");
				PosAttEnd = false;
				De.setText(locEnd.getDescrizione());
				End = new LatLng(locEnd.Lat, locEnd.Lng);

			break;
			
			default: 
				super.onActivityResult(requestCode, resultCode, data);		
		}
	}
	
	@Override
	public void onBackPressed() {
		HandleBack();
	}
	
	/**
	 * A value other than -1 is stored in Main.TabToShowRes before finishing; -1 means no tab is
	 * requested.
	 */
	void HandleBack(int p) {
		if (p != -1)
			Main.TabToShowRes = p;
		
		finish();
	}
	
	void HandleBack() {
		HandleBack(-1);
	}		
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {        	
            case android.R.id.home:
				HandleBack();
				return true;

            default: return super.onOptionsItemSelected(item);	
        }
    }
    
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		/* Position 2 is this screen: nothing to change */
		boolean ret = true;
		
		// Any other position leaves this screen and passes the position on as the tab to show;
		// position 2 returns false.
		if (itemPosition != 2)
			HandleBack(itemPosition);
		else
			ret = false;
		
		return ret;
	}	
}
