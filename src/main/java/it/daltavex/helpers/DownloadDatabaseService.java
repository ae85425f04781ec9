/*
 * Keeps the local transit database filled from server files in a background service. Each start
 * intent is queued to a handler thread, which downloads the file for every table that needs one,
 * imports their JSON into ORMLite tables and then stores the server version. Progress and outcome
 * go out as integer codes through SendStatusUpdate to a ResultReceiver that a bound client sets
 * through LocalBinder. The last code is cached so that a receiver attached later sees it at once.
 * DownloadDatabase must run before ParseDatabase, because the import reads the files the download
 * leaves in the files directory and deletes each one once it is imported.
 */
package it.daltavex.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.ResultReceiver;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.j256.ormlite.stmt.DeleteBuilder;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.Comune;
import it.daltavex.ATMApi.FermataBase;
import it.daltavex.ATMApi.FermataLinea;
import it.daltavex.ATMApi.Indirizzo;
import it.daltavex.ATMApi.InfoTrafficoBase;
import it.daltavex.ATMApi.InfotrafficoLinea;
import it.daltavex.ATMApi.Linea;
import it.daltavex.ATMApi.Percorso;
import it.daltavex.ATMApi.Poi;
import it.daltavex.ATMApi.SegmentoLinea;
import it.daltavex.Utility.Utils;
import it.daltavex.Utility.downloadUtils;

import java.io.File;
import java.io.IOException;

/**
 * Runs as a started and a bound service at once: onStartCommand queues the work, and onBind hands
 * out a LocalBinder so a client in the same process can attach a ResultReceiver and call Stop. The
 * ORMLite base class supplies getHelper, which gives the AtmDb whose DAOs both phases use.
 */
public class DownloadDatabaseService extends OrmLiteBaseService<AtmDb> {



    /**
     * Current progress listener. It is null when no client is attached, and updates are then only
     * cached in lastCode and lastBundle.
     */
    private ResultReceiver Rec;
    /**
     * Static, so it can be read without binding. It is set true when a start command arrives and
     * false in Stop and onDestroy, not when an import finishes.
     */
    public static boolean Running=false;
    /**
     * Last status code sent. 0 means none yet, which SetReceiver uses to decide whether to replay
     * it.
     */
    private int lastCode=0;
    private Bundle lastBundle= null;

    /**
     * Only used to name the worker thread, giving "IntentService[DownService]" with the
     * no-argument constructor.
     */
    private String mName;

    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;

    // Binder given to clients
    private final IBinder mBinder=new LocalBinder();


    /**
     * The system creates services through this no-argument constructor.
     */
    public DownloadDatabaseService() {
        super();

        mName = "DownService";
    }

    public DownloadDatabaseService(String name) {
        super();
        mName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // One worker thread per service instance. Its looper handles queued intents one at a time,
        // so two start requests never import at the same time.
        HandlerThread thread=new HandlerThread("IntentService[" + mName
                + "]");
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler=new ServiceHandler(mServiceLooper);


    }

    /**
     * Codes used in this class: 5 to 50 during the download, 50 to 100 during the import, 110 on
     * full success and 200 on failure. The code is cached before sending, so a receiver attached
     * later still learns the latest state.
     */
    public void SendStatusUpdate(int Code, Bundle args) {
        lastCode=Code;
        lastBundle=args;
        // Copying the field into a local means that a ClearReceiver call from another thread,
        // between the null check and send, cannot leave send running on null.
        ResultReceiver r = Rec;
        if (r != null)
            r.send(Code, args);
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // onStartCommand fills msg.obj with the intent and msg.arg1 with its start id.
            HandleIntent((Intent)msg.obj, msg.arg1);
        }
    }

    /**
     * Runs on the worker thread. The intent's extras are not read: its presence alone triggers a
     * full check, download and import cycle. The start id is not used, and nothing here stops the
     * service.
     */
    public void HandleIntent(Intent intent, int startId) {
        if (intent != null) {

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off during a long
            // import. It is released on both the success return and the failure return.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DaltavexWakeLock");
            wl.acquire();

            SharedPreferences sharedPref = getSharedPreferences("Pref", Context.MODE_PRIVATE);

            // serve a scaricare forzatamente ? Solo in caso di aggiornamento del database
            boolean ForceDownload = false;

            // controlla se la versione del db su server e' diversa da quella locale
            int ServerDb = downloadUtils.GetVersioneDbServer(this, false);
            int VerAtt = Utils.GetVersioneDb(this);
            // A forced reload needs three things: a stored local version above 0, a server version
            // that differs from it, and DbDownTried, which an earlier import sets once it gets
            // past the stops table. Example: local 3, server 4 and the flag set give a forced
            // reload. A local 0 never forces, and each table is then fetched only if it looks
            // empty.
            if (VerAtt > 0 && VerAtt != ServerDb) {
                if (sharedPref.getBoolean("DbDownTried", false)) {
                    ForceDownload = true;
                }
            }

            // The import runs only if every needed file was downloaded; code 50 marks the end of
            // the download phase.
            if (DownloadDatabase(ForceDownload, getHelper())){
                SendStatusUpdate(50, null);
                if (ParseDatabase(ForceDownload, getHelper())) {
                    // The server version is stored only once its data is in, so a run that fails
                    // leaves the old version and the next run forces the reload again.
                    Utils.SetVersioneDb(this, ServerDb);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("DbDownloaded", true);
                    editor.commit();
                    SendStatusUpdate(110, null);
                    wl.release();
                    return;
                }
            }

            // Reached when either phase fails. The stored version is left unchanged, so the next
            // start tries again.
            SendStatusUpdate(200,null);
            wl.release();
        }
    }

    /**
     * Fetches, in a fixed order, the file for each table that holds zero or one row, or every file
     * when forced. Each of the ten steps raises progress by 5, so a full pass reports 5, 10 and so
     * on up to 50. The first exception skips the remaining tables and gives false.
     */
    private boolean DownloadDatabase(boolean forceDown, AtmDb db) {
        boolean ret=false;
        // Holds the name of the table being fetched, so that the catch block knows which file to
        // clean up.
        String Nome="";
        try {
            int Compl=0;

            Nome="Fermate";
            // A count of 1 is treated like an empty table, so a table with a single row is fetched
            // again.
            if (db.getFermataDao().countOf()<=1 || forceDown)
                downloadUtils.Download(Nome, this);

            Compl++;
            SendStatusUpdate(Compl*5,null);
            Nome="Comuni";
            if (db.getComuneDao().countOf()<=1 || forceDown)
                downloadUtils.Download(Nome, this);

            Compl++;
            SendStatusUpdate(Compl*5,null);
            Nome="AllInfotraffico";
            if (db.getInfoTrafficoDao().countOf()<=1 || forceDown)
                downloadUtils.Download(Nome, this);

            Compl++;
            SendStatusUpdate(Compl*5,null);
            Nome="LineeV2";
            if (db.getLineaDao().countOf()<=1 || forceDown)
                downloadUtils.Download(Nome, this);

            Compl++;
            SendStatusUpdate(Compl*5,null);
            Nome="Percorsi";
            if (db.getPercorsoDao().countOf()<=1 || forceDown)
                downloadUtils.Download(Nome, this);

            Compl++;
            SendStatusUpdate(Compl*5,null);
            Nome="Segmenti";
            if (db.getSegmentoLineaDao().countOf()<=1 || forceDown)
                downloadUtils.Download(Nome, this);

            Compl++;
            SendStatusUpdate(Compl*5,null);
            Nome="InfotrafficoLinea";
            if (db.getInfotrafficoLineaDao().countOf()<=1 || forceDown)
                downloadUtils.Download(Nome, this);

            Compl++;
            SendStatusUpdate(Compl*5,null);
            Nome="FermateLinea";
            if (db.getFermataLineaDao().countOf()<=1 || forceDown)
                downloadUtils.Download(Nome, this);

            Compl++;
            SendStatusUpdate(Compl*5,null);
            Nome="Indirizzi";
            if (db.getIndirizzoDao().countOf()<=1 || forceDown)
                downloadUtils.Download(Nome, this);

            Compl++;
            SendStatusUpdate(Compl*5,null);
            Nome="PoisV2";
            if (db.getPoiDao().countOf()<=1 || forceDown)
                downloadUtils.Download(Nome, this);
            Compl++;
            SendStatusUpdate(Compl*5,null);
            ret=true;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Cleanup is keyed on the name: when no "<Nome>.db" file exists, deleteFile removes a
            // file named exactly Nome from the app's private files directory.
            if (!getFileStreamPath(Nome + ".db").exists()) {
                deleteFile(Nome);
            }

            ret=false;
        }
        return ret;

    }

    /**
     * Skips the tokens before the file's first array start; a file that ends before one is
     * malformed.
     */
    private static void InizioArray(JsonParser jp, File f) throws IOException {
        // At end of input nextToken returns null and hasCurrentToken is false, so the loop ends
        // with an exception instead of running forever.
        while (jp.nextToken() != JsonToken.START_ARRAY)
            if (!jp.hasCurrentToken())
                throw new JsonParseException(jp, "No array in " + f.getName());
    }

    /**
     * Imports each downloaded file into its table, in the same order as the download and with the
     * same emptiness rule. It uses createOrUpdate, so a row whose key already exists is
     * overwritten rather than duplicated. Any exception from a batch skips the remaining tables
     * and gives false.
     */
    private boolean ParseDatabase(final boolean forceDown, final AtmDb db) {
        boolean ret=false;
        try {
            final ObjectMapper mapper = new ObjectMapper();
            final JsonFactory fac = new JsonFactory();
            // parsing progress is reported between 50 and 100
            final int TotPerc = 50;
            // Progress per step is the integer TotPerc / Passi times the steps done, plus 50.
            // Unforced, 50/10 = 5, which gives 55, 60 and so on up to 100 after ten steps.
            int Passi = 10;
            int Compl = 0;


            // Static flag on AtmDb raised for the duration of the import. It is lowered only on
            // the success path below.
            AtmDb.Working=true;

            // Forced reload empties the tables first so that the countOf checks below let them be
            // imported again. Comuni, Indirizzi and the points of interest are not emptied (or not
            // wholly), so their imports also run whenever the reload is forced.
            if (forceDown) {
                // The clear counts as an extra step, so forced runs use 50/11 = 4 with integer
                // division. That gives 54 after the clear, then 58 and so on up to 94 after the
                // eleventh step, and the explicit 100 at the end closes the gap.
                Passi++;
                // The link tables are cleared first, then stops, traffic info, lines and routes.
                db.getFermataLineaDao().deleteBuilder().delete();
                db.getSegmentoLineaDao().deleteBuilder().delete();
                db.getInfotrafficoLineaDao().deleteBuilder().delete();
                db.getFermataDao().deleteBuilder().delete();
                db.getInfoTrafficoDao().deleteBuilder().delete();
                db.getLineaDao().deleteBuilder().delete();
                db.getPercorsoDao().deleteBuilder().delete();
                DeleteBuilder<Poi, Integer> del = db.getPoiDao().deleteBuilder();
                // Points of interest with TipoPoi 0 survive the forced clear. The PoisV2 import
                // afterwards runs because the reload is forced, however many of them remain.
                del.where().not().eq("TipoPoi", 0);
                del.delete();
                Compl++;
                SendStatusUpdate(TotPerc / Passi * Compl + TotPerc, null);
            }

            // Each table is imported when it holds zero or one row, or when forced for the tables
            // not emptied above, matching the rule DownloadDatabase uses to decide what to fetch.
            if (db.getFermataDao().countOf()<=1){
                // callBatchTasks runs the callback as one batch, so a whole file's rows are
                // written together rather than row by row. An exception from the callback
                // propagates to the outer catch.
                db.getFermataDao().callBatchTasks(new Utils.Callback() {
                    @Override
                    public Void call() throws Exception {
                        File f=null;
                        try {
                            f = new File(getFilesDir(), "Fermate.db");

                            // Tokens before the first array start are skipped; a file that ends
                            // before one is malformed. Records are the objects inside that array,
                            // and reading stops at the first token that is not an object start,
                            // normally the array end.
                            JsonParser jp = fac.createJsonParser(f);

                            InizioArray(jp, f);

                            // Each object is bound straight from the stream to its entity class,
                            // so memory use stays at one record rather than the whole file.
                            while (jp.nextToken() == JsonToken.START_OBJECT) {
                                FermataBase Fer = mapper.readValue(jp, FermataBase.class);
                                db.getFermataDao().createOrUpdate(Fer);

                            }

                            jp.close();
                            // A file is deleted after a complete import, and a parse error also
                            // deletes it in the catch. Either way, a later run must download it
                            // again before it can import that table.
                            f.delete();
                        } catch (JsonParseException ex) {
                            // The File is rebuilt here by name because the assignment in the try
                            // may not have been reached. The exception is rethrown so that the
                            // batch fails and ParseDatabase returns false.
                            new File(getFilesDir(), "Fermate.db").delete();
                            throw ex;
                        }

                        return null;
                    }

                    @Override
                    public void Call() {
                    }
                });

            }
            Compl++;
            SendStatusUpdate(TotPerc / Passi * Compl + TotPerc, null);

            SharedPreferences sharedPref = getSharedPreferences("Pref", Context.MODE_PRIVATE);
            // Written once the stops table is in and before the other tables are imported.
            // HandleIntent reads it to allow a forced reload on a later version change.
            sharedPref.edit().putBoolean("DbDownTried", true).commit();

            // Comuni is not cleared by a forced reload, so forceDown is checked here to import it
            // again over the existing rows.
            if (db.getComuneDao().countOf()<=1 || forceDown){
                db.getFermataLineaDao().callBatchTasks(new Utils.Callback() {
                    @Override
                    public Void call() throws Exception {
                        File f=null;
                        try {
                            f = new File(getFilesDir(), "Comuni.db");
                            JsonParser jp = fac.createJsonParser(f);
                            InizioArray(jp, f);

                            while (jp.nextToken() == JsonToken.START_OBJECT) {
                                Comune Com = mapper.readValue(jp, Comune.class);
                                db.getComuneDao().createOrUpdate(Com);
                            }
                            jp.close();
                            f.delete();

                        } catch (JsonParseException ex) {
                            new File(getFilesDir(), "Comuni.db").delete();
                            throw ex;
                        }

                        return null;
                    }

                    @Override
                    public void Call() {
                    }
                });

            }

            Compl++;
            SendStatusUpdate(TotPerc / Passi * Compl + TotPerc, null);
            // Traffic info is imported only when it is near empty; on a forced run the clear above
            // has already emptied it.
            if (db.getInfoTrafficoDao().countOf()<=1){
                db.getLineaDao().callBatchTasks(new Utils.Callback() {
                    @Override
                    public Void call() throws Exception {
                        File f=null;
                        try {
                            f = new File(getFilesDir(), "AllInfotraffico.db");
                            JsonParser jp = fac.createJsonParser(f);
                            InizioArray(jp, f);

                            while (jp.nextToken() == JsonToken.START_OBJECT) {
                                InfoTrafficoBase Info = mapper.readValue(jp, InfoTrafficoBase.class);
                                db.getInfoTrafficoDao().createOrUpdate(Info);
                            }
                            jp.close();
                            f.delete();
                        } catch (JsonParseException ex) {
                            new File(getFilesDir(), "AllInfotraffico.db").delete();
                            throw ex;
                        }
                        return null;
                    }

                    @Override
                    public void Call() {
                    }
                });

            }
            Compl++;
            SendStatusUpdate(TotPerc / Passi * Compl + TotPerc, null);
            // The lines table follows the same pattern with LineeV2.db, and its catch deletes that
            // file before rethrowing.
            if (db.getLineaDao().countOf()<=1){
                db.getSegmentoLineaDao().callBatchTasks(new Utils.Callback() {
                    @Override
                    public Void call() throws Exception {
                        File f=null;
                        try {
                            f = new File(getFilesDir(), "LineeV2.db");
                            JsonParser jp = fac.createJsonParser(f);
                            InizioArray(jp, f);

                            while (jp.nextToken() == JsonToken.START_OBJECT) {
                                Linea Lin = mapper.readValue(jp, Linea.class);
                                db.getLineaDao().createOrUpdate(Lin);
                            }
                            jp.close();
                            f.delete();
                        } catch (JsonParseException ex) {
                            new File(getFilesDir(), "LineeV2.db").delete();
                            throw ex;
                        }
                        return null;
                    }

                    @Override
                    public void Call() {
                    }
                });

            }

            Compl++;
            SendStatusUpdate(TotPerc / Passi * Compl + TotPerc, null);
            // Routes come from Percorsi.db. On a forced run the table was emptied above, so the
            // count check lets the import run.
            if (db.getPercorsoDao().countOf()<=1){
                db.getSegmentoLineaDao().callBatchTasks(new Utils.Callback() {
                    @Override
                    public Void call() throws Exception {
                        File f=null;
                        try {
                            f = new File(getFilesDir(), "Percorsi.db");
                            JsonParser jp = fac.createJsonParser(f);
                            InizioArray(jp, f);

                            while (jp.nextToken() == JsonToken.START_OBJECT) {
                                Percorso Perc = mapper.readValue(jp, Percorso.class);
                                db.getPercorsoDao().createOrUpdate(Perc);
                            }
                            jp.close();
                            f.delete();
                        } catch (JsonParseException ex) {
                            new File(getFilesDir(), "Percorsi.db").delete();
                            throw ex;
                        }
                        return null;
                    }

                    @Override
                    public void Call() {
                    }
                });

            }

            Compl++;
            SendStatusUpdate(TotPerc / Passi * Compl + TotPerc, null);
            // Segments are read from Segmenti.db and written with the segment DAO inside that same
            // DAO's batch.
            if (db.getSegmentoLineaDao().countOf()<=1){
                db.getSegmentoLineaDao().callBatchTasks(new Utils.Callback() {
                    @Override
                    public Void call() throws Exception {
                        File f=null;
                        try {
                            f = new File(getFilesDir(), "Segmenti.db");
                            JsonParser jp = fac.createJsonParser(f);
                            InizioArray(jp, f);

                            while (jp.nextToken() == JsonToken.START_OBJECT) {
                                SegmentoLinea Seg = mapper.readValue(jp, SegmentoLinea.class);
                                db.getSegmentoLineaDao().createOrUpdate(Seg);

                            }
                            jp.close();
                            f.delete();
                        } catch (JsonParseException ex) {
                            new File(getFilesDir(), "Segmenti.db").delete();
                            throw ex;
                        }
                        return null;
                    }

                    @Override
                    public void Call() {
                    }
                });

            }

            Compl++;
            SendStatusUpdate(TotPerc / Passi * Compl + TotPerc, null);
            // Stop-to-line links are imported after both stops and lines, the same order
            // DownloadDatabase fetched them in.
            if (db.getFermataLineaDao().countOf()<=1){
                db.getSegmentoLineaDao().callBatchTasks(new Utils.Callback() {
                    @Override
                    public Void call() throws Exception {
                        File f=null;
                        try {
                            f = new File(getFilesDir(), "FermateLinea.db");
                            JsonParser jp = fac.createJsonParser(f);
                            InizioArray(jp, f);

                            while (jp.nextToken() == JsonToken.START_OBJECT) {
                                FermataLinea FerLin = mapper.readValue(jp, FermataLinea.class);
                                db.getFermataLineaDao().createOrUpdate(FerLin);
                            }
                            jp.close();
                            f.delete();
                        } catch (JsonParseException ex) {
                            new File(getFilesDir(), "FermateLinea.db").delete();
                            throw ex;
                        }
                        return null;
                    }

                    @Override
                    public void Call() {
                    }
                });

            }

            Compl++;
            SendStatusUpdate(TotPerc / Passi * Compl + TotPerc, null);
            // Line traffic links from InfotrafficoLinea.db are the last table emptied by a forced
            // reload.
            if (db.getInfotrafficoLineaDao().countOf()<=1){
                db.getSegmentoLineaDao().callBatchTasks(new Utils.Callback() {
                    @Override
                    public Void call() throws Exception {
                        File f=null;
                        try {
                            f = new File(getFilesDir(), "InfotrafficoLinea.db");
                            JsonParser jp = fac.createJsonParser(f);
                            InizioArray(jp, f);

                            while (jp.nextToken() == JsonToken.START_OBJECT) {
                                InfotrafficoLinea InfoLin = mapper.readValue(jp, InfotrafficoLinea.class);
                                db.getInfotrafficoLineaDao().createOrUpdate(InfoLin);
                            }
                            jp.close();
                            f.delete();
                        } catch (JsonParseException ex) {
                            new File(getFilesDir(), "InfotrafficoLinea.db").delete();
                            throw ex;
                        }
                        return null;
                    }

                    @Override
                    public void Call() {
                    }
                });

            }

            Compl++;
            SendStatusUpdate(TotPerc / Passi * Compl + TotPerc, null);
            // Indirizzi is not cleared, so, like Comuni, it is imported again when forced.
            if (db.getIndirizzoDao().countOf()<=1 || forceDown){
                db.getSegmentoLineaDao().callBatchTasks(new Utils.Callback() {
                    @Override
                    public Void call() throws Exception {
                        File f=null;
                        try {
                            f = new File(getFilesDir(), "Indirizzi.db");
                            JsonParser jp = fac.createJsonParser(f);
                            InizioArray(jp, f);

                            while (jp.nextToken() == JsonToken.START_OBJECT) {
                                Indirizzo Ind = mapper.readValue(jp, Indirizzo.class);
                                db.getIndirizzoDao().createOrUpdate(Ind);
                            }
                            jp.close();
                            f.delete();
                        } catch (JsonParseException ex) {
                            new File(getFilesDir(), "Indirizzi.db").delete();
                            throw ex;
                        }
                        return null;
                    }

                    @Override
                    public void Call() {
                    }
                });

            }
            Compl++;
            SendStatusUpdate(TotPerc / Passi * Compl + TotPerc, null);
            // On a forced run the TipoPoi 0 rows kept by the clear remain, and the file's rows are
            // merged over them by key.
            if (db.getPoiDao().countOf()<=1 || forceDown){
                db.getPoiDao().callBatchTasks(new Utils.Callback() {
                    @Override
                    public Void call() throws Exception {
                        File f=null;
                        try {
                            f = new File(getFilesDir(), "PoisV2.db");
                            JsonParser jp = fac.createJsonParser(f);
                            InizioArray(jp, f);

                            while (jp.nextToken() == JsonToken.START_OBJECT) {
                                Poi Punto = mapper.readValue(jp, Poi.class);
                                db.getPoiDao().createOrUpdate(Punto);
                            }
                            jp.close();
                            f.delete();
                        } catch (JsonParseException ex) {
                            new File(getFilesDir(), "PoisV2.db").delete();
                            throw ex;
                        }
                        return null;
                    }

                    @Override
                    public void Call() {
                    }
                });

            }


            // This is the tenth step when unforced, reporting 100, and the eleventh when forced,
            // reporting 94.
            Compl++;
            SendStatusUpdate(TotPerc / Passi * Compl + TotPerc, null);

            AtmDb.Working = false;
            // Sent after lowering the flag. HandleIntent follows it with 110 once the version and
            // DbDownloaded are stored.
            SendStatusUpdate(100, null);
            ret=true;
        } catch (Exception ex) {
            ex.printStackTrace();

            ret=false;
        }
        return  ret;
    }


    /**
     * Replays the last cached status to the new receiver at once, so a client that binds during an
     * import, or after it ended, sees where it stands. r must not be null once a status has been
     * sent, since it is used directly.
     */
    public void SetReceiver(ResultReceiver r) {
        Rec=r;
        if (lastCode != 0)
            Rec.send(lastCode, lastBundle);
    }

    /**
     * Later updates are then only cached, to be replayed by the next SetReceiver.
     */
    public void ClearReceiver() {
        Rec=null;
    }

    /**
     * stopSelf without a start id ends the service, and onDestroy then quits the worker looper.
     * Running is also lowered here, so it reads false even before onDestroy runs.
     */
    public void Stop() {
        stopSelf();
        Running=false;
    }

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        /**
         * Clients reach Stop, SetReceiver and ClearReceiver through the instance returned here.
         */
        public DownloadDatabaseService getService() {
            // Return this service instance so clients can call public methods
            return DownloadDatabaseService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Raised even for a null intent; stopSelf then leads to onDestroy, which lowers it.
        Running=true;
        if (intent == null) {
            stopSelf();
        } else {
            // The intent is handed to the worker looper, so onStartCommand, which runs on the main
            // thread, returns at once.
            Message msg=mServiceHandler.obtainMessage();
            msg.arg1=startId;
            msg.obj=intent;
            mServiceHandler.sendMessage(msg);

        }

        // With START_NOT_STICKY, the system does not restart the service with a null intent if the
        // process is killed.
        return START_NOT_STICKY;

    }

    @Override
    public void onDestroy() {
        Running=false;
        // Quitting the looper ends the worker thread, and messages still queued are dropped.
        mServiceLooper.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Every bind returns the same LocalBinder. It exposes this instance directly, so it only
        // works for clients in the same process.
        return mBinder;
    }
}
