/*
 * Hosts the main screen: a container showing either the map fragment or the routes fragment,
 * switched through action bar navigation, while the other navigation entries start separate
 * activities. On first start onResume calls Utils.TestAvvio; onTaskFinished, the TaskListener
 * callback, then puts the map into the container, starts a chain of showcase hints three seconds
 * later, and may show a developer message. The routes fragment sits on a back stack entry named
 * "First", so popping it returns to the map, and the back-stack listener keeps the selected tab,
 * the up button and TabToShowRes in step. The activity also lazily owns the ORMLite helper that
 * fragments get through getDb.
 */
package it.daltavex.atmmilano;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.MenuItem;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.DbActivity;
import it.daltavex.ATMApiSpk.PercorsoCalcolato;
import it.daltavex.Utility.Utils;
import it.daltavex.Utility.downloadUtils;
import it.daltavex.baseclasses.RetainDialog;
import it.daltavex.baseclasses.TaskListener;

import java.util.Locale;

public class Main extends ActionBarActivity implements ActionBar.OnNavigationListener, TaskListener<Void, Object>, OnShowcaseEventListener, DbActivity
{
	/**
	 * Both fragments are created once in onCreate and reused for every tab switch; FragmentAttuale
	 * compares against their classes.
	 */
	private FragmentMappa fMappa;
	private FragmentPercorsi fLinee;
	
	public Handler mHandler = new Handler();
	ShowcaseView sv=null;
	private AtmDb db=null;
	
	/**
	 * Tab to reselect in onResume: 1 while the routes fragment is up, -1 when nothing needs
	 * restoring.
	 */
	public static int TabToShowRes=-1;
	FragmentManager.OnBackStackChangedListener BackStackListener = new FragmentManager.OnBackStackChangedListener()
	{		
		@Override
		public void onBackStackChanged()
		{
			final ActionBar ac = getSupportActionBar();
			// FragmentAttuale gives 0 for the map, 1 for routes and -1 for an empty container.
			int Frag=FragmentAttuale();
			ac.setSelectedNavigationItem(Frag);
			
			if (Frag == 1)
			{
				ac.setDisplayHomeAsUpEnabled(true);
				TabToShowRes=1;
			}
			else
			{
				ac.setDisplayHomeAsUpEnabled(false);
				TabToShowRes=-1;
			}
		}
	};
	
	/**
	 * Becomes true once onTaskFinished has shown the map; it is saved in the instance state so a
	 * recreated activity skips TestAvvio.
	 */
	private Boolean TestAvvioDone=false;
	
	/**
	 * Set in onCreate and onResume and cleared in onPause, so GetInstance returns null while the
	 * activity is paused.
	 */
	public static Main Inst;
	
// Public Method
	static public FragmentActivity GetInstance()
	{
		return Main.Inst; 
	}
	
// Override
	@Override
	protected void onPause()
	{
		Utils.OnActPause();
		Main.Inst=null;
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		Main.Inst=this;
		AtmDb.Working=true;
		downloadUtils.LocalizeDownloadUtils(this);
		PercorsoCalcolato.LocalizePercorsoUtils(this);
		super.onResume();
		
		if (!TestAvvioDone)
		{
			Utils.TestAvvio();
		}
		else
		{
			Utils.ImpostaActionBar(-1, this);
			// Tab 1 stays stored because the routes fragment is still on the back stack; any other
			// value is applied once and reset to -1.
			if (TabToShowRes!=-1)
			{
				getSupportActionBar().setSelectedNavigationItem(TabToShowRes);
				if (TabToShowRes!=1)
					TabToShowRes=-1;
			}
			
			if (Utils.Wf!=null) Utils.Wf.Hide();
			
			CheckMessageToShow();
		}
	}
	
	private void CheckMessageToShow()
	{
		final SharedPreferences sharedPref = getSharedPreferences("Pref", Context.MODE_PRIVATE);
		final boolean MsgToShow = sharedPref.getBoolean("MessageToShow", false);
		final int AppVersion = Utils.getAppVersion(this);
		// Defaults to the installed version, so with no stored limit the test below fails and
		// nothing is shown.
		final int MaxAppVersion = sharedPref.getInt("VersioneAppMsgOff", AppVersion);
		
		// Shows only while the stored limit is above the installed version, e.g. a limit of 12
		// with version 10 shows the message, and a limit of 10 does not.
		if (MsgToShow && MaxAppVersion>AppVersion)
		{				
			// Picks the Italian text when the default locale string contains "it", e.g. "it_IT".
			final boolean Ita = Locale.getDefault().toString().toLowerCase(Locale.getDefault()).contains("it");
			
			if (Ita)
			{
				final String It = sharedPref.getString("MessaggioIt", "");
				// Texts of three characters or fewer are treated as no message.
				if (It.length()>3)
				{
					final AlertDialog diag = new AlertDialog.Builder(this)
	   				.setTitle(R.string.DeveloperMessage)
	       			.setMessage(It)
	       			.setPositiveButton(R.string.ok, null)
	       			.create();
					
					RetainDialog rd = new RetainDialog(diag, false);
					// Allows state loss, as onTaskFinished can run after the state has been saved.
					getSupportFragmentManager().beginTransaction().add(rd, "D3").commitAllowingStateLoss();
				}
			}
			else
			{
				final String En = sharedPref.getString("MessaggioEn", "");
				if (En.length()>3)
				{
					final AlertDialog diag = new AlertDialog.Builder(this)
	   				.setTitle(R.string.DeveloperMessage)
	       			.setMessage(En)
	       			.setPositiveButton(R.string.ok, null)
	       			.create();
					
					RetainDialog rd = new RetainDialog(diag, false);
					getSupportFragmentManager().beginTransaction().add(rd, "D3").commitAllowingStateLoss();
				}
			}
			
			final boolean Ric = sharedPref.getBoolean("MessaggioRicorrente", false);
			final SharedPreferences.Editor editor = sharedPref.edit();
			
			// A one-off message is switched off here, even when its text was too short to show.
			if (!Ric)
			{
				editor.putBoolean("MessageToShow", false);
			}
			else
			{
				if (AppVersion>=MaxAppVersion)
				{
					editor.putBoolean("MessageToShow", false);
					editor.putBoolean("MessaggioRicorrente", false);
				}
			}
			
			// commit writes synchronously, so the flag is stored before another resume can read
			// it.
			editor.commit();
		}
	}
	
	@Override
	public AtmDb getDb()
	{
		// Created on first request and kept until onDestroy.
		if (db==null)
			db = OpenHelperManager.getHelper(this, AtmDb.class);
		
		return db;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Releases only when getDb actually acquired a helper, keeping acquire and release paired.
		if (db!=null)
		{
			OpenHelperManager.releaseHelper();
			db = null;
		}
	}
	
	@Override  protected void onCreate(Bundle savedInstanceState)
	{	
		Main.Inst=this;
		super.onCreate(savedInstanceState);		
		// With false, default values are applied only when they have not been applied before.
		PreferenceManager.setDefaultValues(this, R.xml.main_pref, false);
		
		fMappa = new FragmentMappa();
		fLinee = new FragmentPercorsi();
		
		setContentView(R.layout.activity_main);		
		
		if (Utils.Wf!=null) Utils.Wf.ActivityHolderCreated(getSupportFragmentManager());
		
		// A fresh start has no saved state, so TestAvvio runs in onResume.
		TestAvvioDone = (savedInstanceState!=null && savedInstanceState.getBoolean("TestAvvioDone", false));
		
		getSupportFragmentManager().addOnBackStackChangedListener(BackStackListener);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean("TestAvvioDone", TestAvvioDone);
		super.onSaveInstanceState(outState);
	}
	// Navigation Tab
		// Scelta Tab
	
	@Override  public boolean onNavigationItemSelected(int position, long id)
	{	
		// Any tab other than the map hides a running hint; clearing Showcasing first keeps
		// onShowcaseViewHide from starting the next one.
		if(sv!=null && sv.isShown() && position!=0)
		{
			Showcasing=false;
			sv.hide();
		}
			
		return ShowFragment(position);
	}

	public boolean ShowFragment(int position)
	{
		boolean shown=false;
		
		// Without the container layout nothing switches and false is returned.
		if (findViewById(R.id.MainContainer)!=null)
		{
			FragmentTransaction fT=getSupportFragmentManager().beginTransaction();
			
			switch (position)
			{
				case 0:
				{
					if (FragmentAttuale()!=position)
					{
						getSupportActionBar().setDisplayHomeAsUpEnabled(false);
						// Popping "First" inclusively removes the routes fragment and shows the
						// map placed beneath it.
						getSupportFragmentManager().popBackStack("First", FragmentManager.POP_BACK_STACK_INCLUSIVE);
						
						TabToShowRes=-1;
					}				
				}
				break;
				case 1:
				{
					if (FragmentAttuale()!=position)
					{
						// Added to the back stack under "First" so that back, up or the map tab
						// can pop it.
						fT.replace(R.id.MainContainer, fLinee);
						fT.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						fT.addToBackStack("First");
						fT.commit();
						
						TabToShowRes=1;
					}		

					// The up button is enabled even when routes was already showing.
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				}
				break;
				case 2:
				{
					// Positions 2 to 4 start activities and leave the container as it is.
					startActivity(new Intent(this, ActivityCalcolaPercorso.class));
				}
				break;
				case 3:
				{
					Intent Int = new Intent(this, MpLs.class);
    				Int.putExtra("ToDo", 0);
					startActivity(Int);
				}
				break;		
				case 4:
				{
					startActivity(new Intent(this, ActivityInfoTrafficoLista.class));
				}
				break;
				// Unknown positions return false, so the navigation event counts as unhandled.
				default:
					return shown;
			}
			
			shown = true;
		} 
		
		return shown;
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{		
		boolean Hand=true;
			
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Up pops the routes entry and returns to the map.
				getSupportFragmentManager().popBackStack();
				break;
			
			default:
				Hand=super. onOptionsItemSelected(item);
				break;
		}
		
		return Hand;
	}
	
	/**
	 * Matches by class, so any instance of either fragment class counts; any other fragment gives
	 * -1.
	 */
	private int FragmentAttuale()
	{
		Class<?> FragClass=null;
		int i=-1;
		
		FragmentManager manager = getSupportFragmentManager();
		if (manager != null)
		{	
			Fragment f=manager.findFragmentById(R.id.MainContainer);
			
			if (f!=null)
			{
				FragClass=f.getClass();
				if (FragClass==fMappa.getClass())
				{
					i=0;
				}
				else if (FragClass==fLinee.getClass())
				{
					i=1;
				}
			}
		}
		
		return i;
	}
	
	@Override
	public void onTaskProgress(Void... o)
	{
		
	}
	
	@Override
	public void onTaskFinished(Object o)
	{		
		Utils.ImpostaActionBar(-1, this);
		
		// commitAllowingStateLoss lets the replace go through even after the state was saved;
		// executePendingTransactions applies it at once, before TestAvvioDone is set.
		getSupportFragmentManager().beginTransaction().replace(R.id.MainContainer, fMappa).commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();
		TestAvvioDone=true;
		
		// Waits 3000 ms before the first hint.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				ShowcaseAvvio();
			}
		}, 3000);

		CheckMessageToShow();
	}
	
	private boolean Showcasing;
	
	/**
	 * Shows the first hint not yet marked as seen, in the order 0, 1, 2, 9, marking it before
	 * showing it. Hiding a hint calls this method again through onShowcaseViewHide, so hints
	 * follow one another until all are seen, a target view is missing, or Showcasing is cleared.
	 */
	private void ShowcaseAvvio()
	{
		// The delayed call can arrive after the activity has begun finishing.
		if (isFinishing())
			return;
		
		sv=null;
		Showcasing=true;
		if (Utils.ShowcaseShown(this, 0)==false)
		{
			// Targets the toolbar's first child view.
			Target dropdownTarget = new ViewTarget(((Toolbar)findViewById(R.id.action_bar)).getChildAt(0));
			sv=new ShowcaseView.Builder(this).useDecorViewAsParent().setTarget(dropdownTarget).setContentTitle(R.string.Showcase_dropdown_title).setContentText(R.string.Showcase_dropdown).build();
			Utils.SetShowcaseShown(this, 0);
		}
		else if (Utils.ShowcaseShown(this, 1)==false)
		{
			final Toolbar tool = ((Toolbar)findViewById(R.id.action_bar));
			
			// If the toolbar's second child or the switch inside it is absent, the chain stops
			// without marking the hint, so it is tried again on a later start.
			if (tool.getChildAt(1)!=null && tool.getChildAt(1).findViewById(R.id.SwitchMetro)!=null)
			{
				Target switchTarget = new ViewTarget(tool.getChildAt(1).findViewById(R.id.SwitchMetro));
				sv=new ShowcaseView.Builder(this).useDecorViewAsParent().setTarget(switchTarget).setContentTitle(R.string.Showcase_switch_title).setContentText(R.string.Showcase_switch).build();
				Utils.SetShowcaseShown(this, 1);
			}
			else return;
		}
		else if (Utils.ShowcaseShown(this, 2)==false)
		{
			final Toolbar tool = ((Toolbar)findViewById(R.id.action_bar));
			
			if (tool.getChildAt(1)!=null && tool.getChildAt(1).findViewById(R.id.MapLocTop)!=null)
			{
				Target switchTarget = new ViewTarget(tool.getChildAt(1).findViewById(R.id.MapLocTop));
				sv=new ShowcaseView.Builder(this).useDecorViewAsParent().setTarget(switchTarget).setContentTitle(R.string.Showcase_gps_title).setContentText(R.string.Showcase_gps).build();
				Utils.SetShowcaseShown(this, 2);
			}
			else return;
		}
		else if (Utils.ShowcaseShown(this, 9)==false)
		{
			final Display disp = getWindowManager().getDefaultDisplay();
			// Centre of the screen, e.g. a 1080x1920 display gives the point (540, 960).
			Target mappaTarget = new PointTarget(disp.getWidth()/2, disp.getHeight()/2);
			
			sv=new ShowcaseView.Builder(this).setTarget(mappaTarget).setContentTitle(R.string.Showcase_mappamenu_rapido_title).setContentText(R.string.Showcase_mappamenu_rapido).build();
			// Unlike the earlier hints, this one is not attached to the decor view; it closes on a
			// touch outside it and blocks touches to the views beneath.
			sv.setHideOnTouchOutside(true);
			sv.setBlocksTouches(true);
			Utils.SetShowcaseShown(this, 9);
		}
		
		if (sv!=null)
		{
			sv.setOnShowcaseEventListener(this);			
			sv.show();
		}
	}

	@Override
	public void onShowcaseViewHide(ShowcaseView showcaseView)
	{
		// Showcasing is false once the user picked another tab, which ends the chain.
		if (Showcasing)
		{
			ShowcaseAvvio();
		}
	}

	@Override
	public void onShowcaseViewShow(ShowcaseView showcaseView) {}
	@Override
	public void onShowcaseViewDidHide(ShowcaseView showcaseView) {}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
