/*
 * Receives alarm intents and, for command 1, forwards an ordered widget-update broadcast carrying
 * the same command; any other or missing "cmd" (default -1) does nothing. A partial wake lock is
 * held only while the intent is handled.
 */
package it.daltavex.atmmilano;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
	 
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    	PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "it.daltavex.atmmilano");
    	// Keeps the CPU awake until the forward is sent; the lock is released at the end of
    	// onReceive.
    	wl.acquire();
    	
    	
    	switch(intent.getIntExtra("cmd", -1))
    	{
    		case 1:
    		{
    			Intent broadcastIntent = new Intent("it.daltavex.WidgetUpdateBroadcast");
            	broadcastIntent.putExtra("cmd", 1);
            	context.sendOrderedBroadcast(broadcastIntent, null);
    			
    			break;
    		}
    	}
    	
        
        
        wl.release();
         
    }
}
