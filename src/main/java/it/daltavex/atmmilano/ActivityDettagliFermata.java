/*
 * Shows a stop's details by hosting FragmentDettagliFermata, passing the intent's stop id,
 * location and name as fragment arguments. When the adapter reports the first detail view through
 * FirstDettaglioShown, the activity waits two seconds and starts a chain of one-time showcase
 * tutorials. Step 7 points at that view and step 8 at the favourite button in the toolbar. Each
 * hide calls ShowcaseAvvio again to show the next unseen step. A database helper is obtained
 * lazily and released in onDestroy.
 */
package it.daltavex.atmmilano;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.DbActivity;
import it.daltavex.Utility.Utils;
import it.daltavex.adapters.AdapterDettaglioFermata;

public class ActivityDettagliFermata extends ActionBarActivity implements AdapterDettaglioFermata.FirstShown, DbActivity {
	
	FragmentDettagliFermata fDett;
	private ShowcaseView sv;
	private View view;
	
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
	protected void onCreate(Bundle svd) {
		super.onCreate(svd);
		setContentView(R.layout.activity_dettagli_fermata);
		
		String Titolo = getString(R.string.title_activity_dettagli_fermata) + " " + getIntent().getStringExtra("NomeFermata");		
		Utils.ImpostaActionBarSingle(getSupportActionBar(), Titolo, this);
	
		fDett = new FragmentDettagliFermata();
		
		Bundle bnd = new Bundle();
		// The intent key IdFermata is passed on as CodFermata, defaulting to 0 when missing.
		bnd.putInt("CodFermata", getIntent().getIntExtra("IdFermata", 0));
		bnd.putParcelable("Location", getIntent().getParcelableExtra("Loc"));
		bnd.putString("NomeFermata", getIntent().getStringExtra("NomeFermata"));
		fDett.setArguments(bnd);
		
		// The fragment sits on the back stack, so back and home call finish() instead of popping
		// it and leaving an empty container.
		getSupportFragmentManager().beginTransaction().replace(R.id.DettagliFermataContainer, fDett).addToBackStack("FIRST").commit();			
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {        	
            case android.R.id.home:
            	finish();
				return true;

            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
    	finish();
    }

	private void ShowcaseAvvio() {
		
		// Hides any showcase still visible before deciding on the next one.
		if (sv != null && sv.isShown())
			sv.hide();
		
		// This runs from a delayed runnable, so the activity may already be finishing by then.
		if (isFinishing())
			return;
		
		sv = null;
		
		// The else-if shows one step per call; each step is marked shown as soon as it is built,
		// so it appears at most once even if dismissed early.
		if (!Utils.ShowcaseShown(this, 7) && fDett != null) {
			Target t;
			
			t = new ViewTarget(view);
		    sv = new ShowcaseView.Builder(this)
		    	.setTarget(t)
		    	.setContentTitle(R.string.Showcase_stop_details_title)
		    	.setContentText(R.string.Showcase_stop_details)
		    	.build();
			Utils.SetShowcaseShown(this, 7);
		} else if (!Utils.ShowcaseShown(this, 8) && fDett != null) {
			Target t;
			Toolbar tool = (Toolbar) findViewById(R.id.action_bar);
			
			// Reaches the favourite button through the toolbar's child at index 2.
			t = new ViewTarget(tool.getChildAt(2).findViewById(R.id.FermataAddPreferito));
		    sv = new ShowcaseView.Builder(this)
	    		.useDecorViewAsParent()
	    		.setTarget(t)
		    	.setContentTitle(R.string.Showcase_favorite_title)
		    	.setContentText(R.string.Showcase_favorite)
		    	.build();
			Utils.SetShowcaseShown(this, 8);
		}
		
		if (sv != null)  {
			// Hiding re-enters ShowcaseAvvio for the next step; once both steps are marked, sv
			// stays null and the chain ends.
			sv.setOnShowcaseEventListener(new OnShowcaseEventListener() {
				@Override public void onShowcaseViewHide(ShowcaseView showcaseView) { }
				@Override
				public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
					ShowcaseAvvio();
				}
	
				@Override
				public void onShowcaseViewShow(ShowcaseView showcaseView) { }
			});
			
			sv.show();
		}
	}
	
	@Override
	public void FirstDettaglioShown(View v) {
		view = v;
		// The Handler is created on the main thread, so the showcase runs on the UI thread 2000 ms
		// later.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				ShowcaseAvvio();
				
			}
		}, 2000);
	}
}
