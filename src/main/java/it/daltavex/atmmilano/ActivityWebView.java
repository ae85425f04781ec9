/*
 * Loads the page given in the "Url" extra into a WebView and shows loading progress as dots
 * appended to the action bar title, restoring the plain title at 100%. Without extras nothing is
 * loaded.
 */
package it.daltavex.atmmilano;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import it.daltavex.Utility.Utils;

public class ActivityWebView extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		
		Utils.ImpostaActionBarSingleClassic(getSupportActionBar(), "BikeMi");
		
		Bundle bnd = getIntent().getExtras();
		if (bnd != null)
		{
			// The title is captured once, so each progress update rebuilds it from scratch rather
			// than appending to the previous dots.
			final String tit = (String) getSupportActionBar().getTitle();
			WebView v = (WebView)findViewById(R.id.WebView);
			v.setWebChromeClient(new WebChromeClient() {

	            @Override
	            public void onProgressChanged(WebView view, int progress) {
	                // Loading progress is shown as dots after the title
	                
	                if (progress == 100) {
	                	getSupportActionBar().setTitle(tit);
	                } else {
	                	// The title gets two dots plus one per 5%: progress 40 gives t = 8, so 10
	                	// dots in all.
	                	int t = progress / 5;
	                	String pt = "..";
	                	
	                	for (int i = 0; i < t; i++)
	                		pt+=".";
	                	
	                	getSupportActionBar().setTitle(tit + pt);
	                }
	            }
	        });
			v.loadUrl(bnd.getString("Url"));
		}
		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                // Items other than Home are reported as unhandled without calling the superclass.
                return false;
        }
    }

}
