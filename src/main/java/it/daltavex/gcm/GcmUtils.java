/*
 * Keeps the GCM registration id, and the app version it was saved under, in the Pref shared
 * preferences, and hands network work to GcmWorker through startService commands: cmd 1 registers
 * and cmd 0 sends an upstream message. Building an instance checks the stored id and starts a
 * registration when none is valid. SendMessage and SendError pass text such as stack traces to the
 * worker, and getMessageId hands out increasing message ids that persist across runs.
 */
package it.daltavex.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.daltavex.Utility.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class GcmUtils {
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    GoogleCloudMessaging gcm;
    private Context ctx;
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Inizializza il motore per il Google GCM.
     */
    public GcmUtils(Context context) {
        ctx = context;
        gcm = GoogleCloudMessaging.getInstance(ctx);
        String regid = getRegistrationId();
        // An empty id (missing, forced by debug or saved under another app version) starts a
        // registration each time an instance is built, until one is stored.
        if (regid.length() < 1) {
            //Aggiornare l'Id
            Intent intent = new Intent(ctx, GcmWorker.class);
            intent.putExtra("cmd", 1);
            ctx.startService(intent);
        }
    }


    private String getRegistrationId() {
        SharedPreferences prefs = ctx.getSharedPreferences("Pref",
                Context.MODE_PRIVATE);

        // GCMDebug set to true forces an empty id and so a re-registration; storeRegistrationId
        // sets it back to false.
        boolean GCMDebug = prefs.getBoolean("GCMDebug",false);

        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (GCMDebug){
            registrationId="";
        }
        else {
            if (registrationId.length()<1) {
                registrationId="";
            } else {
                // An id saved under a different app version counts as absent; for example, one
                // saved at version 41 gives an empty id under version 42.
                int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
                int currentVersion = getAppVersion(ctx);
                if (registeredVersion != currentVersion) {
                    registrationId="";
                }
            }
        }
        return registrationId;
    }

    public static int getAppVersion(Context ctx) {
        return Utils.getAppVersion(ctx);
    }

    public static void storeRegistrationId( String regId, Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("Pref",
                Context.MODE_PRIVATE);
        int appVersion = getAppVersion(ctx);
        Log.i("GCM", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("GCMDebug",false);
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Invia un messaggio al server GCM
     * @param Messaggio txt
     */
    public void SendMessage(String Messaggio) {
        // Text longer than 2000 characters is cut to its first 2000 before being sent.
        if ( Messaggio.length() > 2000) {
            //Se eccede la lungezza massima, tronco
            Messaggio=Messaggio.substring(0,2000);
        }

        Intent intent = new Intent(ctx, GcmWorker.class);
        intent.putExtra("cmd", 0);
        intent.putExtra("Message", Messaggio);
        ctx.startService(intent);
    }

    public static int getMessageId(Context ctx)
    {
        SharedPreferences prefs = ctx.getSharedPreferences("Pref",
                Context.MODE_PRIVATE);
        // Returns the stored counter and saves counter plus one, so ids start at 0 and each call
        // gets the next; the read and the write are separate steps.
        int currId = prefs.getInt("MsgId",0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("MsgId", currId + 1);
        editor.commit();
        return currId;
    }


    public void SendError(Exception ex) {
        String err = getString(ex);

        SendMessage(err);
    }

    /**
     * Returns the full printed stack trace of ex, causes included, as one string.
     */
    public static String getString(Exception ex) {
        StringWriter errors = new StringWriter();
        ex.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }

}
