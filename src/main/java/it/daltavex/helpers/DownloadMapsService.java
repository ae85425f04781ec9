/*
 * A started and bound Android service that downloads one offline map file over HTTPS into the
 * app's external files directory, resuming a partial file with an HTTP Range request.
 * onStartCommand, or a bound client through AvviaDownload, posts a message to a background
 * HandlerThread, whose ServiceHandler holds a partial wake lock while DownloadFile runs. Every
 * state change goes through SendStatusUpdate as an integer code (0 connecting, 1..100 percent, 101
 * completed, negative values for failures, pause and cancel), which updates a foreground
 * notification and an optional ResultReceiver, each throttled separately. The download loop reads
 * the static flags RequestStop and RequestCancel, so setting them from other code pauses or
 * cancels it. The expected total length is kept in the "Pref" preferences under "MapFileLenght".
 */
package it.daltavex.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.j256.ormlite.android.apptools.OrmLiteBaseService;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.Utility.Utils;
import it.daltavex.Utility.downloadUtils;
import it.daltavex.atmmilano.ActivityDownloadFile;
import it.daltavex.atmmilano.R;
import it.daltavex.gcm.GcmUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DownloadMapsService extends OrmLiteBaseService<AtmDb> {
	/**
	 * True while DownloadFile is in progress; onStartCommand checks it so a repeated start does
	 * not queue a second download.
	 */
	public static boolean DownloadRunning;
	public static boolean RequestCancel;
    /**
     * The same id is used for startForeground and every later notify, so each update replaces the
     * one notification.
     */
    static final int NOTIFICATION_ID = "it.daltavex.atmmilano.DatabaseDwnServiceNot".hashCode();
    private NotificationManager mNotificationManager;
    
    private Handler mRootHandler;
    
	/**
	 * Running is set by onStartCommand and cleared by Stop and onDestroy. RequestStop is read once
	 * per chunk; the loop clears it and reports -20, keeping the partial file.
	 */
	public static boolean Running=false;
	public static boolean RequestStop=false;
	
    /**
     * The two CanUpdate gates are closed after each send and reopened by delayed runnables on
     * mRootHandler. HasSetForeground makes the first status update call startForeground instead of
     * notify.
     */
    private boolean CanUpdateNotify;
    private boolean CanUpdateReciever;
    private boolean HasSetForeground;
    private String mName;
    private ResultReceiver Rec;
    
    private final IBinder mBinder = new LocalBinder();
    
    /**
     * Last status sent, replayed by SetReceiver to a receiver attached later.
     */
    private int lastCode=0;
    private Bundle lastBundle=null;
    
    public class LocalBinder extends Binder {
        public DownloadMapsService getService() {            
            return DownloadMapsService.this;
        }
    }
    
    /**
     * Deletes the partial file and stores -1 as the expected length. With the file gone, the next
     * DownloadFile sends no Range header and stores a fresh length from the response.
     */
    public static void AnnullaDownload(Context ctx){
    	File FileMappa = new File(ctx.getExternalFilesDir(null), "OfflineMaps.mps");
    	if(FileMappa.exists())
			FileMappa.delete();
    	SharedPreferences sharedPref = ctx.getSharedPreferences("Pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong("MapFileLenght", -1);
		editor.commit();
    }
    
    /**
     * The no-argument form is what the system uses; mName only names the worker thread.
     */
    public DownloadMapsService() {
        super();
        mName = "DownService";
    }
    
    public DownloadMapsService(String name) {
        super();
        mName = name;
    }
    
    // Handler that receives messages from the thread
	private volatile Looper mServiceLooper;
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the worker thread for each queued message, so downloads run one at a time.
         * Anything DownloadFile throws, such as a failure while closing streams in its finally
         * block, is reported through GcmUtils.
         */
        @Override
        public void handleMessage(Message msg) {
            // The lock is held for this download and released when it returns.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The field is replaced on every message, so Stop and onDestroy always see the lock of
            // the current download.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MapsWakeLock");
            wakeLock.acquire();
            
            File fileLoc = new File(getExternalFilesDir(null), "OfflineMaps.mps");
            
        	String link=it.daltavex.atmmilano.BuildConfig.URL_DOWNLOADS + "Maps/Latest.mps";
        	
        	// Reopens both throttle gates so the connecting status reaches the notification and
        	// the receiver at once.
        	CanUpdateNotify = true;
        	CanUpdateReciever = true;
        	SendStatusUpdate(0, null);
        	try {
				DownloadFile(new URL(link), fileLoc);
			} catch (Exception e) {
				e.printStackTrace();
				new GcmUtils(DownloadMapsService.this).SendError(e);
			}
            // Checked first because Stop or onDestroy may already have released the lock from the
            // main thread.
            if (wakeLock.isHeld())
                wakeLock.release();
        }
    }
    
    private volatile ServiceHandler mServiceHandler;
    private PowerManager.WakeLock wakeLock = null;

    @Override
    public void onCreate() {
        
    	HasSetForeground = false;
    	DownloadRunning=false;
        super.onCreate();
        HandlerThread thread = new HandlerThread("IntentService[" + mName + "]");
        thread.start();
        
        mServiceLooper = thread.getLooper();
        // Created on the main thread, so the throttle-reopening runnables run there.
        mRootHandler=new Handler();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    public void SendStatusUpdate(int Code, Bundle args){
    	lastCode=Code;
    	lastBundle=args;
    	
    	// Completion also records in default preferences that offline maps are available.
    	if(Code==101){
    		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    		sharedPref.edit().putBoolean("MapOffline", true).commit();
    	}
	    
    	// Progress updates are throttled; status codes outside 0..100 always pass
    	if(HasSetForeground){
	    	// The notification gets at most one progress update per 1500 ms. For example, 5% then
	    	// 6% 200 ms later: the 6% notify is skipped, but a -10 arriving next is still shown.
	    	if(CanUpdateNotify || Code < 0 || Code > 100){
		    	Notification not=CreaNotifica(args, Code);
		        mNotificationManager.notify(NOTIFICATION_ID, not);
		        CanUpdateNotify = false;
		        mRootHandler.postDelayed(new Runnable(){
		
					@Override
					public void run() {
						CanUpdateNotify = true;
					}
		        }, 1500);
	    	}
    	}else{
    		// The first call of the service's life always goes to startForeground, whatever the
    		// code, and does not close the notify gate.
    		Notification not=CreaNotifica(args, Code);
	        startForeground(NOTIFICATION_ID, not);
    		HasSetForeground = true;
    	}
	        
	    // The receiver is throttled to one progress update per 500 ms.
	    if((CanUpdateReciever || Code < 0 || Code > 100) && Rec!=null){
	    	CanUpdateReciever = false;
	    	Rec.send(Code, args);
	    	mRootHandler.postDelayed(new Runnable(){
	
				@Override
				public void run() {
					CanUpdateReciever = true;
				}
	        }, 500);
	    }
    }
    
    public void AvviaDownload(){
    	// Messages are handled in order on the worker thread, so repeated calls queue downloads
    	// one after another.
    	mServiceHandler.sendEmptyMessage(0);
    }
	
	/**
	 * Builds the notification for a status code; tapping it opens ActivityDownloadFile. Newer
	 * platforms use Notification.Builder, older ones a RemoteViews layout.
	 */
	private Notification CreaNotifica(Bundle b, int Status){
		@SuppressWarnings("deprecation")
        Intent intent = new Intent(this, ActivityDownloadFile.class);
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        
        int stringDownloadID;
        switch (Status) {
        case -10:
        case -1:
        	stringDownloadID =R.string.Download_state_failed;
            break;
        case -12:
        	stringDownloadID =R.string.Download_state_failed_sdcard_full;
            break;
        case -21:
        	stringDownloadID =R.string.Download_state_failed_cancelled;
            break;
        case -13:
        	stringDownloadID =R.string.Download_state_paused_network_unavailable;
            break;
        case -11:
        	stringDownloadID =R.string.Download_state_paused_sdcard_unavailable;
            break;
        case -20:
        	stringDownloadID =R.string.Download_state_paused;
            break;
        case 0:
        	stringDownloadID =R.string.Download_state_connecting;
            break;
        case 101:
        	stringDownloadID =R.string.Download_state_completed;
            break;
        // Covers the percent codes 1..100.
        default:
            stringDownloadID = R.string.Download_state_downloading;
        }
        
        Notification notification;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2){
	        Notification.Builder builder = new Notification.Builder(this);
	        builder.setContentTitle(getString(R.string.title_activity_download_file));
	        
	        String Dettagli = getString(stringDownloadID);
	        if (b!=null && b.containsKey("CurrentSize")) {
        		// Byte counts are shifted right by 8 (divided by 256) to fit the int progress API;
        		// for example TotalSize 51,200,000 gives a maximum of 200,000. An unknown total
        		// (<= 0) makes the bar indeterminate.
        		long mTotalKB = (b.getLong("TotalSize")>>8);
        		long mCurrentKB = (b.getLong("CurrentSize")>>8);
        		builder.setProgress((int) mTotalKB, (int) mCurrentKB, mTotalKB <= 0);
        		if (Status >= 0 && Status <= 100)
                    Dettagli+=" " +Status+"%";
                
            } else if (Status == 0) {                 
            	builder.setProgress(0, 0, true);
            } else {               
                builder.setProgress(0, 0, false);
            }
	        
	        builder.setContentText(Dettagli);
	        builder.setOngoing(true);
	        builder.setContentIntent(mPendingIntent);
	        builder.setOnlyAlertOnce(true);
	        builder.setSmallIcon(R.drawable.ic_launcher);
	        notification = builder.getNotification();
        }else{
        	// Create a Notification.
		    notification = new Notification();
		    notification.icon = R.drawable.ic_launcher;
		    notification.flags |= Notification.FLAG_ONGOING_EVENT;
		    // FLAG_ONLY_ALERT_ONCE is set only above Gingerbread MR1 here.
		    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
		    	notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		    // Setup the notification contents.
		    RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.notification_download_file);
		    expandedView.setTextViewText(R.id.DownloadNotStatus, (getString(stringDownloadID)));
	        if (b!=null && b.containsKey("CurrentSize")) {
	        	expandedView.setViewVisibility(R.id.progress_bar_frame, View.VISIBLE);
	        		long mTotalBytes = b.getLong("TotalSize");
	        		long mCurrentBytes = b.getLong("CurrentSize");
	        		expandedView.setProgressBar(R.id.DownloadNotProgressBar, (int) (mTotalBytes >> 8),
	                        (int) (mCurrentBytes >>8), mTotalBytes <= 0);
	        		if (Status >= 0 && Status <= 100)
	        			expandedView.setTextViewText(R.id.DownloadNotProgress, Status+"%");
	            
	        } else {
	        	expandedView.setViewVisibility(R.id.progress_bar_frame, View.GONE);
	        }
		    notification.contentView = expandedView;
		    notification.contentIntent = mPendingIntent;
        }
	    return notification;
	}
	
	@SuppressWarnings("resource")
	public boolean DownloadFile(URL url, File localFile) throws Exception{
		DownloadRunning=true;
		SendStatusUpdate(0, null);
		if (!Utils.isExternalStorageWritable()) {
			SendStatusUpdate(-11, null);
			DownloadRunning=false;
        	return false;
        }
        if (!Utils.isInternetConnected(this)) {
        	SendStatusUpdate(-13, null);
        	DownloadRunning=false;
        	return false;
        }

		int bytesRead;
        HttpsURLConnection urlConnection = null;
        RandomAccessFile Buff = null;
        InputStream in = null;
        boolean StopRichiesto = false;
        Bundle last = null;
        try{
            // Bytes already on disk from an interrupted run (File.length gives 0 if the file is
            // absent). Size is the stored expected total, 0 if none was ever saved.
            long existingFileSize = localFile.length();
            SharedPreferences sharedPref = getSharedPreferences("Pref", Context.MODE_PRIVATE);
            long Size = sharedPref.getLong("MapFileLenght", 0);
            
        	urlConnection = (HttpsURLConnection) url.openConnection();
        	urlConnection.setSSLSocketFactory(downloadUtils.GetDaltavexSocketFactory(this));
        	
        	urlConnection.setRequestProperty("User-Agent", "AtmMilano Maps Downloader");
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			urlConnection.setRequestMethod("GET");
			// For example, 3,000,000 bytes on disk sends "bytes=3000000-".
			if(existingFileSize > 0){
				urlConnection.setRequestProperty("Range", "bytes=" + existingFileSize + "-");
			}
			
			int status = urlConnection.getResponseCode();
			
			Log.d("", "HTTP STATUS CODE: " + status);
	        switch (status) {
	            case HttpURLConnection.HTTP_OK:
	            case HttpURLConnection.HTTP_PARTIAL:
	            	// Only a 206 answers the Range request. A 200 is the whole file, so writing
	            	// restarts at offset 0.
	            	if(status != HttpURLConnection.HTTP_PARTIAL)
	            		existingFileSize=0;
	            	// On a fresh start the total comes from Content-Length (-1 when unknown) and
	            	// is checked against free space in kB: 40,000,000 bytes needs 40,000 kB. On a
	            	// 206 the total stored by the earlier run is kept.
	            	if ( existingFileSize == 0) {
						Size=urlConnection.getContentLength();
						if(Size/1000D > Utils.kbytesAvailable(this)){
							SendStatusUpdate(-12, null);
							DownloadRunning=false;
				        	return false;
						}
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putLong("MapFileLenght", Size);
						editor.commit();
					}
	                break;
	            default:
	            	SendStatusUpdate(-1, null);
	            	DownloadRunning=false;
	            	return false;
	        }
				
			File Dir=localFile.getParentFile();
			if(!Dir.exists()){
				if(!Dir.mkdirs()){
					Bundle b=new Bundle();
					b.putString("Error", "Failed create dirs");
					SendStatusUpdate(-10, b);
					DownloadRunning=false;
					return false;
				}
			}
			// "rw" does not truncate; the seek makes writing continue after the partial bytes, or
			// overwrite from 0 after a 200.
			Buff = new RandomAccessFile(localFile, "rw");
			
			Buff.seek(existingFileSize);
			in = new BufferedInputStream(urlConnection.getInputStream());
			byte data[] = new byte[1024];
			int percentuale=0;
			// Percent is taken against the total, e.g. 500,000 of 2,000,000 gives 25. It is raised
			// to at least 1 so progress never reuses code 0 (connecting); with no known total it
			// stays 1.
			while ((bytesRead = in.read(data, 0, 1024)) > 0) {
				Buff.write(data, 0, bytesRead);
				existingFileSize+=bytesRead;
				 if (Size > 0) {
            		 percentuale = (int) (existingFileSize * 100 / Size);
                 }
                 if (percentuale == 0)
             		percentuale = 1;
                 Bundle b=new Bundle();
                 b.putLong("TotalSize", Size);
                 b.putLong("CurrentSize", existingFileSize);
                 last=b;
            	 SendStatusUpdate(percentuale, b);
				
				// Stop and cancel are checked only after a chunk is written and reported, so a
				// pause keeps everything received.
				if (RequestStop) {
					RequestStop=false;
					StopRichiesto=true;
					break;
				}
				if(RequestCancel){
					RequestCancel=false;
					DownloadRunning=false;
					// The finally block still closes the stream and file after this return.
					AnnullaDownload(this);
					SendStatusUpdate(-21, null);
					return false;
				}
			}
			if(StopRichiesto){
				SendStatusUpdate(-20, last);
				DownloadRunning=false;
				return false;
			}
			long fileSize=localFile.length();
			// An empty file, or one whose length differs from the expected total when the server
			// gave one, counts as failed.
			if(fileSize ==0 ||(Size > 0 && fileSize !=Size)){
				if(last==null)
					last=new Bundle();
				last.putString("Error", "fs!=Size");
				SendStatusUpdate(-10, last);
				DownloadRunning=false;
				return false;
			}
			// Without a length from the server, the file as received is the length to expect.
			if(Size <= 0)
				sharedPref.edit().putLong("MapFileLenght", fileSize).commit();
			
			// Code 101 also sets "MapOffline" inside SendStatusUpdate.
			SendStatusUpdate(101, last);
		} catch(Exception e){
			if(last==null)
				last=new Bundle();
			// The exception text goes to the receiver under "Error" with the last progress values.
			last.putString("Error",e.toString());
			SendStatusUpdate(-10, last);
			e.printStackTrace();
			DownloadRunning=false;
			return false;
		}
        finally {
                if (in != null)
                     in.close();
                if (Buff != null)
                     Buff.close();
                if (urlConnection != null)
                    urlConnection.disconnect();
               
        }
        DownloadRunning=false;
        return true;
    }
	
	/**
	 * A nonzero last status is replayed at once, bypassing the throttle, so a client binding
	 * mid-download sees the current state; code 0 is not replayed.
	 */
	public void SetReceiver(ResultReceiver r){
		Rec = r;
		if(lastCode != 0)
			Rec.send(lastCode, lastBundle);
	}
	
	public void ClearReceiver(){
		Rec = null;
	}
	
	public void Stop(){
		// false keeps the last notification on screen after leaving the foreground.
		if(HasSetForeground)
			stopForeground(false);		
		// May release the lock while handleMessage is still running; handleMessage's isHeld check
		// then skips its own release.
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		stopSelf();
		Running=false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Running=true;
		// A null intent means the system restarted the service with nothing to deliver, so it
		// stops; START_NOT_STICKY asks for no such restart.
		if (intent == null) 
			stopSelf();
		else{
			if(!DownloadRunning)
				AvviaDownload();
		}
		 return START_NOT_STICKY;
	}
	
	@Override
    public void onDestroy() {
		Running=false;
        if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		// Ends the worker thread's loop; messages still queued are not handled.
		mServiceLooper.quit();
		super.onDestroy();
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get LocalBinder and call SetReceiver, ClearReceiver, AvviaDownload and
		// Stop directly.
		return mBinder;
	}
}
