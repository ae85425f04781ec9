// Stand-in for Google Cloud Messaging's GoogleCloudMessaging: reads the type of a push intent,
// registers the app for pushes and sends upstream messages. With no GCM service here, register
// makes an id from the sender and the package, and send writes the message to the log.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public final class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String AZIONE_RICEZIONE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String TAG = "GCM";

    private static GoogleCloudMessaging istanza;
    private final Context contesto;

    private GoogleCloudMessaging(Context contesto) {
        this.contesto = contesto;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (istanza == null) {
            istanza = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return istanza;
    }

    /**
     * Null for an intent that is not a received push; for a push, its "message_type" extra, or
     * MESSAGE_TYPE_MESSAGE when it has none.
     */
    public String getMessageType(Intent intent) {
        if (!AZIONE_RICEZIONE.equals(intent.getAction())) {
            return null;
        }
        String tipo = intent.getStringExtra("message_type");
        return (tipo != null) ? tipo : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * The registration id: "stub-" followed by the senders, joined by commas, and the package.
     */
    public String register(String... senderIds) throws IOException {
        StringBuilder id = new StringBuilder("stub-");
        for (int i = 0; i < senderIds.length; i++) {
            if (i > 0) id.append(',');
            id.append(senderIds[i]);
        }
        id.append('-').append(contesto.getPackageName());
        Log.i(TAG, "registered " + id);
        return id.toString();
    }

    /**
     * Logs the upstream message, one line with its id, address and every data pair.
     */
    public void send(String to, String msgId, Bundle data) throws IOException {
        StringBuilder riga = new StringBuilder("upstream ").append(msgId).append(" to ").append(to);
        for (String chiave : data.keySet()) {
            riga.append("\n  ").append(chiave).append('=').append(data.get(chiave));
        }
        Log.i(TAG, riga.toString());
    }
}
