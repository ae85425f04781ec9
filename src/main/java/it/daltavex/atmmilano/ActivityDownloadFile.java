/*
 * Screen controlling the map download run by DownloadMapsService. The start/pause and cancel
 * buttons reach the service through its static flags (DownloadRunning, Running, RequestStop,
 * RequestCancel) and through the bound service instance. Status arrives as integer codes through
 * ResRic, which the service receives with SetReceiver once the bind connects. BindService binds
 * when a download starts or when resuming with the service running, and onStop unbinds. A cancel
 * tapped before the connection arrives is held in AnnullaAlCollegamento.
 */
package it.daltavex.atmmilano;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.daltavex.Utility.Utils;
import it.daltavex.helpers.DownloadMapsService;

public class ActivityDownloadFile extends ActionBarActivity {

	private Button Annulla, AvvioPausa;
	
	private ResultReceiver ResRic;
	private DaltavexServiceConnection conn;
	// A cancel tapped while the connection is on its way, passed on to the service on arrival.
	private boolean AnnullaAlCollegamento;
	
	/**
	 * Holds the bound service reference; the anonymous subclass in BindService adds registration
	 * of the status receiver.
	 */
	private static class DaltavexServiceConnection implements ServiceConnection {

		public DownloadMapsService mBoundService;
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBoundService = ((DownloadMapsService.LocalBinder)service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBoundService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_file);
		
		Utils.ImpostaActionBarSingleClassic(getSupportActionBar(), getString(R.string.title_activity_download_file));
		
		conn = null;
		
		AvvioPausa = (Button)findViewById(R.id.DownloadFileStartStop);
    	Annulla = (Button)findViewById(R.id.DownloadFileAnnulla);
		
    	// The Handler is built on the main thread, so onReceiveResult runs on the UI thread; for
    	// example, status 42 shows the downloading text, "42%" and the pause label.
    	ResRic = new ResultReceiver(new Handler()) {
    		@Override
    		protected void onReceiveResult(int Status, Bundle b) {
    			int stringDownloadID;
    			
    			// Negative codes are stopped or failed states, 0 is connecting, 101 is completed,
    			// and any other value (1 to 100) counts as a progress percentage.
    			switch (Status) {
    				case -21: stringDownloadID = R.string.Download_state_failed_cancelled; break;
    				case -20: stringDownloadID = R.string.Download_state_paused; break;
    				case -13: stringDownloadID = R.string.Download_state_paused_network_unavailable; break;
    				case -12: stringDownloadID = R.string.Download_state_failed_sdcard_full; break;
    				case -11: stringDownloadID = R.string.Download_state_paused_sdcard_unavailable; break;
    				case -10:
    				case -1: stringDownloadID = R.string.Download_state_failed; break;
    				case 0: stringDownloadID = R.string.Download_state_connecting; break;
    				case 101: stringDownloadID = R.string.Download_state_completed; break;
    				default: stringDownloadID = R.string.Download_state_downloading; break; //Progress percentage
    			}

    			String DownStatus = getString(stringDownloadID);
    			
    			TextView ProgressText; 
    			// An Error entry in the bundle is appended to the status text.
    			if (b != null)
    				if (b.containsKey("Error"))
    					DownStatus += ": " + b.getString("Error");
    			
    			ProgressText = (TextView) findViewById(R.id.DownloadFileStatus);
    			ProgressText.setText(DownStatus);
    			
    			TextView ProgressPerc = (TextView)findViewById(R.id.DownloadFileProgressPercent);
    			if (Status >= 0 && Status <= 100)
    				ProgressPerc.setText(String.valueOf(Status) + "%");
    			else
    				if (Status == 101) {
    					ProgressPerc.setText("100%");
    					// Completion disables both buttons, since there is nothing left to pause
    					// or cancel.
    					AvvioPausa.setEnabled(false);
    					Annulla.setEnabled(false);
    				}
    				else
    					ProgressPerc.setText("");
    				
    			TextView Progress = (TextView)findViewById(R.id.DownloadFileProgress);
    			ProgressBar PrBar = (ProgressBar)findViewById(R.id.DownloadFileProgressBar);
    			if (b != null && b.containsKey("CurrentSize")) {
    				final long mTotalBytes = b.getLong("TotalSize");
	            	final long mCurrentBytes = b.getLong("CurrentSize");
	            	
	            	// Update the progress bar
	            	PrBar.setIndeterminate(false);
	            	// Sizes are cast to int for the progress bar.
	            	PrBar.setMax((int) mTotalBytes);
	            	PrBar.setProgress((int) mCurrentBytes);
	            	// Sizes are shown in whole megabytes by integer division; for example,
	            	// 15,728,640 bytes shows as 15.
	            	Progress.setText(((mCurrentBytes / 1024) / 1024) + getString(R.string.Download_MB) + "/" + ((mTotalBytes / 1024) / 1024) + getString(R.string.Download_MB));
    			}
    			else {
    				if (Status == 0) //Connecting 
    					PrBar.setIndeterminate(true);
    				else
    					PrBar.setProgress(0);
    		
	            	Progress.setText("0%");
	            	Progress.setText("");
    			}
    				
    			// The button offers pause while the status is 0 to 100, connecting included, and
    			// start otherwise.
    			if (Status >= 0 && Status <= 100)
    				AvvioPausa.setText(R.string.DownloadPausa);
    			else
    				AvvioPausa.setText(R.string.DownloadAvvia);
    		}
    	};
    	
    	AvvioPausa.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A running download is stopped through the RequestStop flag, and "..." stays on
				// the button until the next status update.
				if (DownloadMapsService.DownloadRunning) {
					AvvioPausa.setText("...");
					DownloadMapsService.RequestStop = true;
				}
				else {
					boolean Start = true;
					AvvioPausa.setText("...");
					// Binds only when the service was not already running; a service that was
					// running is bound in onResume.
					if (DownloadMapsService.Running)
						Start = false;
					
					Intent i = new Intent(ActivityDownloadFile.this, DownloadMapsService.class);
					startService(i);
					if (Start) 
						BindService();
				}
			}
		});
    	
    	Annulla.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// While downloading with a connection, cancellation is requested through a flag.
				// Otherwise the download is cancelled directly and status -21 is shown, through
				// the service when bound (once connected) or straight to ResRic.
				if (DownloadMapsService.DownloadRunning && conn != null)
					DownloadMapsService.RequestCancel = true;
				else {
					DownloadMapsService.AnnullaDownload(ActivityDownloadFile.this);
					if (DownloadMapsService.Running && conn != null) {
						if (conn.mBoundService != null)
							conn.mBoundService.SendStatusUpdate(-21, null);
						else
							AnnullaAlCollegamento = true;
					}
					else
						ResRic.send(-21, null);
				}
			}
		});
	}

	@Override
    protected void onStop() {
		// On stop, an idle bound service is told to stop; a running download is left to continue
		// in the service.
		if (conn != null && conn.mBoundService != null)
			if (!DownloadMapsService.DownloadRunning)
				conn.mBoundService.Stop();
		
		// conn is cleared after unbinding, so onResume binds anew. The
		// IllegalArgumentException of a connection the system does not hold is ignored.
		if (conn != null) {
			try {
				unbindService(conn);
			}
			catch (IllegalArgumentException e) { }
			conn = null;
		}
			
		super.onStop();
    }
	
	@Override
    protected void onResume() {
		super.onResume();
		// Reattaches the status receiver when returning to a running service. A connection
		// still bound, after a pause without a stop, is kept.
		if (DownloadMapsService.Running && conn == null)
			BindService();
    }		
	
	private void BindService() {
		conn = new DaltavexServiceConnection() {
			 
		     @Override
		     public void onServiceConnected(ComponentName name, IBinder service) {
		    	 super.onServiceConnected(name, service);  
		    	 mBoundService.SetReceiver(ResRic);
		    	 // Sent after the replayed status, which the cancel overrides.
		    	 if (AnnullaAlCollegamento) {
		    		 AnnullaAlCollegamento = false;
		    		 mBoundService.SendStatusUpdate(-21, null);
		    	 }
		    }      		         
		};	
			
		// Flag 0 binds without creating the service, so the connection arrives only once the
		// service exists, as startService ensures from the start button.
		bindService(new Intent(this, DownloadMapsService.class), conn, 0);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {        	
            case android.R.id.home:
				// The home button closes the screen only; unbinding happens in onStop.
				finish();
				return true;

            default: return super.onOptionsItemSelected(item);
        }
    }
}
