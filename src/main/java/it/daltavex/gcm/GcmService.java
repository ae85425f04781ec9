/*
 * Handles GCM pushes and direct update requests on the IntentService worker thread, either
 * applying an incremental database update or storing a public message in shared preferences. An
 * update downloads JSON covering changes from the current version, parses it into AggiornamentoDb
 * and waits until AtmDb.Working clears. It then broadcasts that an update is running and runs all
 * deletions and upserts inside one ORMLite transaction. Stop favourite flags are saved before the
 * transaction and written back after it, and the stored database version is raised only after both
 * succeed. The static Running flag is checked and set around each update, and the ORMLite helper
 * is opened lazily and released in onDestroy.
 */
package it.daltavex.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.misc.TransactionManager;

import it.daltavex.ATMApi.AggiornamentoDb;
import it.daltavex.ATMApi.AggiornamentoLinea;
import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.FermataBase;
import it.daltavex.ATMApi.FermataLinea;
import it.daltavex.ATMApi.Indirizzo;
import it.daltavex.ATMApi.InfoTrafficoBase;
import it.daltavex.ATMApi.InfotrafficoLinea;
import it.daltavex.ATMApi.Percorso;
import it.daltavex.ATMApi.Poi;
import it.daltavex.ATMApi.SegmentoLinea;
import it.daltavex.Utility.Utils;
import it.daltavex.Utility.downloadUtils;
import it.daltavex.atmmilano.Main;
import it.daltavex.atmmilano.R;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class GcmService extends IntentService {

    /**
     * Process-wide flag that is set while an update runs, read by both update branches of
     * onHandleIntent and cleared in onDestroy.
     */
    public static boolean Running = false;
    /**
     * Filled lazily by getDb; while it is non-null a helper reference is held that onDestroy must
     * release.
     */
    private AtmDb db=null;
    /**
     * InviaNotifica posts with the current value and then increments it, so successive
     * notifications get distinct ids starting at 10 and do not replace one another.
     */
    private int mId=10;

    public GcmService(String name){
        super(name);
    }

    public GcmService(){
        super("GcmService");
    }

    //region Ormlite
    public AtmDb getDb(){
        // Caching the helper keeps getHelper calls to one per service instance, matching the
        // single releaseHelper in onDestroy.
        if (db==null){
            db= OpenHelperManager.getHelper(this,AtmDb.class);
        }
        return db;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Cleared on destroy so the flag does not stay set after the service ends.
        GcmService.Running = false;
        if (db!=null){
            OpenHelperManager.releaseHelper();
            db=null;
        }
    }
    //endregion

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        boolean Ric;

        // An intent with no GCM message type and a non-negative DbVerAtt extra is a direct update
        // request from that version; for example, DbVerAtt=12 calls UpdateDatabase(12). Such
        // intents skip completeWakefulIntent.
        if (messageType == null && intent.getIntExtra("DbVerAtt",-1)>=0){
            if (!GcmService.Running) {
                GcmService.Running = true;
                UpdateDatabase(intent.getIntExtra("DbVerAtt",-1),this);
                GcmService.Running = false;
            }
        }
        else {
            // Only GCM intents that carry extras are inspected, and send-error and deleted notices
            // are ignored.
            if (!extras.isEmpty()) {
                if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                        .equals(messageType)  // has effect of unparcelling Bundle
                        && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                        .equals(messageType)) {

                    if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                        // A DbVersion extra marks an update notice, which runs only if the pushed
                        // version exceeds the stored one and NotifyType is DbUpdate. The update
                        // starts from the stored version: with 7 stored and 9 pushed, this calls
                        // UpdateDatabase(7).
                        if (extras.containsKey("DbVersion")) {
                            //Notifica di aggiornamento DB
                            if (GcmService.Running) return;
                            GcmService.Running = true;
                            int Ver = Integer.parseInt(extras.getString("DbVersion"));
                            int Att = Utils.GetVersioneDb(this);
                            if (Ver > Att &&
                                    extras.getString("NotifyType").equalsIgnoreCase("DbUpdate")) {
                                UpdateDatabase(Att, this);
                            }
                            GcmService.Running = false;
                        }
                        else if (extras.getString("NotifyType").equalsIgnoreCase("PublicMessage")){
                            SharedPreferences sharedPref = this.getSharedPreferences("Pref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putBoolean("MessageToShow",true);
                            String RicS=extras.getString("MessaggioRicorrente");
                            if (RicS!=null){
                                // Only the exact, case-sensitive string True makes the message
                                // recurring; a missing or different value gives false.
                                Ric="True".equals(RicS);
                            }
                            else Ric=false;
                            editor.putBoolean("MessaggioRicorrente",Ric);
                            String VerS=extras.getString("VersioneAppOff");
                            // Without VersioneAppOff, the current app version is stored as
                            // VersioneAppMsgOff.
                            editor.putInt("VersioneAppMsgOff",(VerS==null)?Utils.getAppVersion(this):Integer.parseInt(VerS));
                            editor.putString("MessaggioEn",extras.getString("MessaggioEn"));
                            editor.putString("MessaggioIt",extras.getString("MessaggioIt"));
                            // commit writes synchronously, so the preferences are saved before the
                            // wake lock is released below.
                            editor.commit();
                        }
                    }
                }
            } // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }

    }

    /**
     * Does nothing without connectivity or when Att is negative. Any exception from the download,
     * parsing, transaction or restore is logged and reported through GcmUtils.SendError, and the
     * stored version is then left unchanged.
     */
    public void UpdateDatabase(final int Att, final Context ctx){
        if (Utils.isInternetConnected(ctx) && Att>-1){
            String Update;
            final ObjectMapper mapper = new ObjectMapper();
            JsonFactory fac = new JsonFactory();
            JsonParser jp;
            try {
                Update = DownloadAggiornamento(Att,ctx);
                // A null response from a failed download, or one shorter than five characters,
                // counts as no update.
                if (Update!=null && Update.length()>=5){
                    jp=fac.createJsonParser(Update);
                    final AggiornamentoDb agg=mapper.readValue(jp, AggiornamentoDb.class);
                    // An update is applied only if it leads past Att; a response whose Versione is
                    // not greater is dropped.
                    if (agg.Versione>Att){
                        // Polls every 1.5 seconds until AtmDb.Working is false; an interrupt is
                        // only logged and the wait goes on.
                        while (AtmDb.Working){
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                Log.d("it.daltavex.atmmilano", "GCM Service Sleep interrupted");
                            }
                        }
                        // Announces the update before any row changes.
                        Intent broadcastIntent = new Intent("it.daltavex.UpdateDatabaseRunningBroadcast");
                        sendBroadcast(broadcastIntent);

                        //region Salva il flag preferito per tutte le fermate
                        HashMap<Integer,Integer> Pref = new HashMap<Integer,Integer>();
                        CloseableIterator<FermataBase> iter = getDb().getFermataDao().queryBuilder().
                                where().ge("IsPreferito",1).iterator();
                        while (iter.hasNext()) {
                            FermataBase f=iter.next();
                            Pref.put(f.CodFermata, f.IsPreferito);
                        }
                        //endregion

                        //Perform operation in a transaction
                        TransactionManager.callInTransaction(getDb().getConnectionSource(),
                                new Utils.Callback(){
                                    public Void call() throws Exception{

                                        EseguiAggiornamento(agg);
                                        return null;
                                    }

                                    @Override
                                    public void Call() {}
                                }
                        );
                        //region Ripristina il flag preferito per tutte le fermate
                        // A favourite that the update deleted has nothing left to restore.
                        for (Map.Entry<Integer, Integer> entry : Pref.entrySet()) {
                            FermataBase f=getDb().getFermataDao().queryForId(entry.getKey());
                            if (f==null) continue;
                            // Each restore runs outside the transaction as its own update.
                            f.IsPreferito=entry.getValue();
                            getDb().getFermataDao().update(f);
                        }

                        // endregion

                        Utils.SetVersioneDb(ctx, agg.Versione);
                    }
                }
            } catch (Exception e) {
                Log.d("it.daltavex.atmmilano",e.toString());
                new GcmUtils(this).SendError(e);

            }


        }
    }

    /**
     * Esegue l'aggiornamento vero e proprio del db.
     * @param agg Struttura
     * @throws SQLException
     */
    protected void EseguiAggiornamento(AggiornamentoDb agg) throws SQLException {

        // Deletions run before upserts, so an id that appears both in a deletion list and in a
        // modified list ends up present with the new data.
        CancellaVoci(agg);


        // A null list is skipped; createOrUpdate updates rows whose id exists and inserts the
        // rest.
        if (agg.LineeModificate != null) {
            for (AggiornamentoLinea f : agg.LineeModificate) {
                // Only the Dettagli of each AggiornamentoLinea is stored, and entries without
                // Dettagli are skipped.
                if(f.Dettagli!=null) {
                    getDb().getLineaDao().createOrUpdate(f.Dettagli);}
            }
        }
        if (agg.FermateModificate != null) {
            for (FermataBase f : agg.FermateModificate) {
                getDb().getFermataDao().createOrUpdate(f);
            }
        }
        if (agg.PoiModificati != null) {
            for (Poi p : agg.PoiModificati) {
                getDb().getPoiDao().createOrUpdate(p);
            }
        }
        if (agg.IndirizziModificati != null) {
            for (Indirizzo p : agg.IndirizziModificati) {
                getDb().getIndirizzoDao().createOrUpdate(p);
            }
        }
        if (agg.InfotrafficoModificati != null) {
            for (InfoTrafficoBase i : agg.InfotrafficoModificati) {
                getDb().getInfoTrafficoDao().createOrUpdate(i);
            }
        }
        // New traffic entries also go through createOrUpdate, so an id that already exists is
        // overwritten rather than rejected.
        if (agg.InfotrafficoNuovi != null) {
            for (InfoTrafficoBase i : agg.InfotrafficoNuovi) {
                getDb().getInfoTrafficoDao().createOrUpdate(i);
            }
        }

        if (agg.PercorsiModificati!=null){
            for (Percorso p : agg.PercorsiModificati) {
                getDb().getPercorsoDao().createOrUpdate(p);
            }
        }
        if (agg.FermateLineaModificate!=null){
            for (FermataLinea p : agg.FermateLineaModificate) {
                getDb().getFermataLineaDao().createOrUpdate(p);
            }
        }

        if (agg.SegmentiLineaModificati!=null){
            for (SegmentoLinea p : agg.SegmentiLineaModificati) {
                getDb().getSegmentoLineaDao().createOrUpdate(p);
            }
        }
        if (agg.InfotrafficoLineaModificati!=null){
            for (InfotrafficoLinea p : agg.InfotrafficoLineaModificati) {
                getDb().getInfotrafficoLineaDao().createOrUpdate(p);
            }

        }

    }

    /**
     * Deletes by id from each table's list, skipping null lists; each id is checked with idExists
     * first, so ids that are absent are passed over.
     */
    public void CancellaVoci(AggiornamentoDb agg) throws SQLException {
        if (agg.FermateDaCanc!=null){
            for (Integer i : agg.FermateDaCanc){
                if (getDb().getFermataDao().idExists(i)) {
                    getDb().getFermataDao().deleteById(i);
                }
            }
        }
        if (agg.InfotrafficoDaCanc!=null){
            for (Integer i : agg.InfotrafficoDaCanc){
                if (getDb().getInfoTrafficoDao().idExists(i)){
                    getDb().getInfoTrafficoDao().deleteById(i);
                }
            }
        }

        if (agg.PoiDaCanc!=null){
            for(Integer i: agg.PoiDaCanc){
                if(getDb().getPoiDao().idExists(i)){
                    getDb().getPoiDao().deleteById(i);
                }
                // An id equal to -5121 also deletes every POI row after the normal by-id attempt;
                // the same value in IndirizziDaCanc clears the address table.
                if (i==-5121){
                    getDb().getPoiDao().deleteBuilder().delete();
                }
            }
        }

        if (agg.IndirizziDaCanc!=null){
            for(Integer i: agg.IndirizziDaCanc){
                if(getDb().getIndirizzoDao().idExists(i)){
                    getDb().getIndirizzoDao().deleteById(i);
                }
                if (i==-5121){
                    getDb().getIndirizzoDao().deleteBuilder().delete();
                }
            }
        }

        // Lines are deleted by id only; routes, stop-line links and segments are removed here only
        // through their own lists.
        if (agg.LineeDaCanc!=null){
            for (Integer Id : agg.LineeDaCanc){
                if (getDb().getLineaDao().idExists(Id)){
                    getDb().getLineaDao().deleteById(Id);
                }
            }
        }
        if (agg.PercorsiDaCanc!=null){
            for (Integer Id : agg.PercorsiDaCanc){
                if (getDb().getPercorsoDao().idExists(Id)) {
                    getDb().getPercorsoDao().deleteById(Id);
                }
            }
        }
        if (agg.FermateLineaDaCanc!=null){
            for (Integer Id : agg.FermateLineaDaCanc){
                if (getDb().getFermataLineaDao().idExists(Id))
                    getDb().getFermataLineaDao().deleteById(Id);
            }
        }

        if (agg.SegmentiLineaDaCanc!=null){
            for (Integer Id : agg.SegmentiLineaDaCanc){
                if (getDb().getSegmentoLineaDao().idExists(Id)){
                    getDb().getSegmentoLineaDao().deleteById(Id);
                }
            }
        }

        if (agg.InfotrafficoLineaDaCanc!=null){
            for (Integer Id : agg.InfotrafficoLineaDaCanc){
                if (getDb().getInfotrafficoLineaDao().idExists(Id)){
                    getDb().getInfotrafficoLineaDao().deleteById(Id);
                }
            }
        }
    }

    /**
     * Posts an auto-cancelling notification with a big-text body that opens Main when tapped.
     */
    private void InviaNotifica(String Titolo, String Descrizione){
        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, Main.class), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(Titolo)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(Descrizione));
        mBuilder.setContentIntent(contentIntent);

        mNotificationManager.notify(mId++, mBuilder.build());
    }

    /**
     * Overload that takes string resource ids and resolves them through the application context.
     */
    private void InviaNotifica(int Titolo, int Descrizione){
        InviaNotifica(this.getApplicationContext().getString(Titolo),this.getApplicationContext().getString(Descrizione));
    }

    /**
     * Appends ver to the server base plus AggiornamentoV2?VersionePartenza=, so ver 7 ends in
     * VersionePartenza=7. Returns null if the request throws.
     */
    private String DownloadAggiornamento(int ver, Context ctx) {
        String base=downloadUtils.GetUrlDaltavex(ctx)+"AggiornamentoV2?VersionePartenza=";
        base=base+String.valueOf(ver);
        String upd = null;
        try {
            upd=downloadUtils.HttpsGetRequest(base, "", "", "",ctx);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return upd;
    }

}
