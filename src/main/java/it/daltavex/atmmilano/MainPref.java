/*
 * Settings screen that loads the main_pref preference XML inside a toolbar layout and reacts to
 * four preferences. It reloads the widget list when the widget text size changes. It clears all
 * favourite stops from the database and runs a hidden debug toggle, and it prompts for an offline
 * map download. The change listener and click listeners are attached in onResume and the change
 * listener is removed in onPause, so they act only while the screen is in the foreground. The
 * ORMLite helper is fetched lazily by getDb and released in onDestroy. Clicks on AskGps start a
 * five-second window, and more than seven clicks inside it open a keyword dialog that writes
 * ServerDebug to the "Pref" preferences file.
 */
package it.daltavex.atmmilano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.CloseableIterator;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.AtmDbUtils;
import it.daltavex.ATMApi.FermataBase;
import it.daltavex.Utility.Utils;
import it.daltavex.adapters.ATMWidgetListFactory;
import it.daltavex.gcm.GcmUtils;

public class MainPref extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener
{

    private Toolbar mActionBar;

    /**
     * Every layout set on this activity is wrapped in activity_settings: the requested layout goes
     * into content_wrapper, and the toolbar's navigation button finishes the activity. onCreate
     * calls mActionBar.setTitle right after super.onCreate, so it relies on this override having
     * already run during that call.
     */
    @Override
    public void setContentView(int layoutResID) {

        // The layout is inflated against a throwaway LinearLayout so its root layout params
        // resolve, but it is not attached; the window gets it at the end.
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(this)
                .inflate(R.layout.activity_settings, new LinearLayout(this), false);

        mActionBar = (Toolbar) contentView.findViewById(R.id.action_bar);

        mActionBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ViewGroup contentWrapper = (ViewGroup) contentView.findViewById(R.id.content_wrapper);
        LayoutInflater.from(this).inflate(layoutResID, contentWrapper, true);

        getWindow().setContentView(contentView);
    }
	private AtmDb db = null;

	/**
	 * Obtains the helper on first use and caches it, so each activity instance holds at most one
	 * helper reference.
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
		// Releases the helper only if getDb was actually called, keeping each getHelper paired
		// with one releaseHelper; clearing db lets a later getDb fetch again.
		if (db != null)
        {
            OpenHelperManager.releaseHelper();
            db = null;
        }
	}

	@Override
	protected void onPause()
	{
		// Unregisters before super.onPause, mirroring the registration that onResume makes after
		// super.onResume.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// Click listeners are reattached on every resume; each call replaces the previous listener
		// on that preference.
		findPreference("ResetShowcase").setOnPreferenceClickListener(this);
		findPreference("ResetPreferiti").setOnPreferenceClickListener(this);	
		findPreference("AskGps").setOnPreferenceClickListener(this);	
		findPreference("MapOffline").setOnPreferenceClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mActionBar.setTitle(getTitle());
		addPreferencesFromResource(R.xml.main_pref);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Only the widget text size key forces a widget refresh; the key match ignores case.
		if(key.equalsIgnoreCase("WidgetTextSize"))
			ATMWidgetListFactory.ForceRefresh(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		if (preference.hasKey())
		{
			if (preference.getKey().equalsIgnoreCase("ResetShowcase"))
			{
				Utils.ResetShowcaseShown(this);

				AlertDialog.Builder builder=new AlertDialog.Builder(this).setMessage(R.string.Impostazioni_ResetShowcaseDone).setPositiveButton(R.string.ok , null);
				builder.show();	
			}
			else if(preference.getKey().equalsIgnoreCase("ResetPreferiti"))
			{

				// Declared outside the try so the catch block can close the iterator after a
				// failed query or removal.
				CloseableIterator<FermataBase> iter = null;
				try
				{
					// Each stop with IsPreferito of 1 or more is unmarked one by one. A failure is
					// reported through GcmUtils, and no confirmation shows.
					iter = getDb().getFermataDao().queryBuilder().where().ge("IsPreferito", 1).iterator();										
					// Each match is removed through AtmDbUtils by its CodFermata, using the same
					// cached helper as the query.
					while(iter.hasNext())
						AtmDbUtils.RimuoviFermataPreferito(getDb(), iter.next().CodFermata);
				}
				catch (Exception ex)
				{
					new GcmUtils(this).SendError(ex);
					if (iter != null)
						iter.closeQuietly();
					return false;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(R.string.Impostazioni_ResetPreferitiDone).setPositiveButton(R.string.ok, null);
				builder.show();
			}
			else if(preference.getKey().equalsIgnoreCase("AskGps"))
			{
				// The handler is created on the first AskGps click; being built in a click
				// callback, it posts to the UI thread.
				if(debugHandler==null)
					debugHandler=new DebugHandler();
				// Only the first click of a burst schedules the check, so the window runs five
				// seconds from that click. For example, eight clicks inside it leave Clicks at 8,
				// which passes the later test Clicks > 7.
				if(Clicks==0)
					debugHandler.sendEmptyMessageDelayed(0, 5000);
				Clicks++;		
			}
			else if(preference.getKey().equalsIgnoreCase("MapOffline"))
			{
				// For a check box the click listener runs after the box has toggled, so isChecked
				// is the new state. Ticking it while MapsFilePresent returns null asks whether to
				// download, and the box is unticked straight away whatever the answer.
				CheckBoxPreference pref=(CheckBoxPreference)findPreference("MapOffline");
				if(pref.isChecked()&&Utils.MapsFilePresent(this)==null)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.Impostazioni_MapOfflineDownloadPopupTitle).setMessage(R.string.Impostazioni_MapOfflineDownloadPopupText).setPositiveButton(R.string.dialog_resp_yes, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							try
							{
								// A failing download start is logged and reported through
								// ErroreGenerico with a callback that does nothing.
								Utils.StartOfflineMapDownload(MainPref.this);
							}
							catch(Exception e)
							{
								e.printStackTrace();
								Utils.ErroreGenerico(MainPref.this, new Utils.Callback() {
									@Override
									public void Call() {
									}
								}, e);
							}
						}						
					}).setNegativeButton(R.string.dialog_resp_no, null);
					builder.show();
					pref.setChecked(false);
				}

				
			}
		}
			
		return false;
	}


	/**
	 * Lets the inner handler and its dialog listener reach this activity for building dialogs and
	 * opening preferences.
	 */
	Activity Act=this;
	/**
	 * AskGps clicks counted since the last timer fired; the handler resets it to 0.
	 */
	private int Clicks=0;
	private Handler debugHandler=null;
	/**
	 * Receives the delayed message scheduled by the first AskGps click and decides whether the
	 * burst was long enough.
	 */
	private class DebugHandler extends Handler
	{
		public DebugHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg)
		{			
			// Unless more than seven clicks arrived, the burst is dropped; in every case the count
			// resets, so the next click starts a new window.
			if(Clicks>7)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(Act);
				alert.setTitle("Attivazione Debug");

				final EditText input = new EditText(Act);
				alert.setView(input);

				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						String value = input.getText().toString();
						// Matching is exact and case sensitive; any other text changes nothing.
						if(value.contentEquals("AttivaDebug"))
						{
							SharedPreferences sharedPref=Act.getSharedPreferences("Pref", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putInt("ServerDebug", 1);
							editor.commit();
						}
						else if(value.contentEquals("DisattivaDebug"))
						{
							SharedPreferences sharedPref=Act.getSharedPreferences("Pref", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putInt("ServerDebug", 0);
							editor.commit();
						}

					}
				});

				alert.setNegativeButton("Cancel", null);

				alert.show();
			}
			Clicks=0;
		}

	}
}
