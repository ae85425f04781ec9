/*
 * Runs GCM network calls off the main thread for the commands GcmUtils sends: cmd 0 sends an
 * upstream message, and cmd 1 registers the device, reports the new id upstream and stores it.
 * Each upstream bundle carries the app version and device build fields and is addressed to
 * SENDER_ID at gcm.googleapis.com with an id from GcmUtils.getMessageId.
 */
package it.daltavex.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class GcmWorker extends IntentService {

    public GcmWorker(String name) {
        super(name);
        // With redelivery on, if the process dies before onHandleIntent returns, the system
        // restarts the service with the same intent.
        setIntentRedelivery(true);
    }


    public GcmWorker(){
        this("GcmWorkerThr");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int cmd = intent.getIntExtra("cmd",-1);
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        if(cmd==0) {
            String msg = intent.getStringExtra("Message");
            String id;
            try {
                Bundle data = new Bundle();
                data.putString("Data", msg);
                data.putString("AppVersion", String.valueOf(GcmUtils.getAppVersion(this)));
                // The timestamp uses the device's default time zone and locale.
                data.putString("Timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
                AddDeviceInfo(data);


                id = Integer.toString(GcmUtils.getMessageId(this));
                gcm.send(GcmUtils.SENDER_ID + "@gcm.googleapis.com", id, data);
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }

        }
        else if (cmd==1){
            try {
                // The id is stored only after the NewUser message is sent; if register or send
                // throws, nothing is stored and the next GcmUtils instance starts registration
                // again. Any cmd other than 0 or 1 does nothing.
                String regid = gcm.register(GcmUtils.SENDER_ID);
                String id;
                Bundle data = new Bundle();
                data.putString("NewUser", regid);
                data.putString("AppVersion", String.valueOf(GcmUtils.getAppVersion(this)));
                AddDeviceInfo(data);
                id = Integer.toString(GcmUtils.getMessageId(this));
                gcm.send(GcmUtils.SENDER_ID + "@gcm.googleapis.com", id, data);
                GcmUtils.storeRegistrationId(regid,this);
            }
            catch (IOException ex) {
                //Nothing - Graceful fail
            }
        }
    }

    private void AddDeviceInfo(Bundle data) {
        data.putString("Manufacturer", Build.MANUFACTURER);
        data.putString("model", Build.MODEL);
        data.putString("Product", Build.PRODUCT);
    }


}
