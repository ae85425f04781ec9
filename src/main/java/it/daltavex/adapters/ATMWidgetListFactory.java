/*
 * Supplies the rows of a home-screen list widget: one row per favourite stop read from the
 * database, each showing waiting times fetched in the background. onCreate loads the favourites
 * and starts one download per stop. Each finished download stores its list or a failure flag under
 * the stop code, then asks every widget of the provider to reload, which calls onDataSetChanged
 * and then getViewAt for each row. A receiver registered at construction handles taps: command 0
 * reloads one stop, or all stops when leaving refresh mode, and command 1 drops cached results so
 * rows show a refresh button. The static NeedRefreshMode flag is shared by all instances and by
 * this class's own onReceive.
 */
package it.daltavex.adapters;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.AtmDbUtils;
import it.daltavex.ATMApi.FermataBase;
import it.daltavex.ATMApiSpk.TempoAttesaATM;
import it.daltavex.Utility.Utils;
import it.daltavex.Utility.downloadUtils;
import it.daltavex.atmmilano.ATMMilanoWidgetProvider;
import it.daltavex.atmmilano.R;
import it.daltavex.gcm.GcmUtils;
import it.daltavex.helpers.DataLoader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ATMWidgetListFactory extends BroadcastReceiver implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Shared by every instance: when true, rows with no cached times show a refresh button instead
     * of a progress indicator, and onCreate skips the initial downloads.
     */
    public static boolean NeedRefreshMode = false;
    private AtmDb db = null;
    private Context mContext;
    private ArrayList<FermataBase> Fermate;
    /**
     * Downloaded waiting times keyed by stop code; no entry means not yet loaded or cleared.
     */
    private SparseArray<ArrayList<TempoAttesaATM>> TempiAttesa = new SparseArray<>();
    /**
     * Loader per stop code, kept so Refresh can cancel an earlier download for that stop before
     * starting another.
     */
    private SparseArray<DataLoader<TempoAttesaATM>> Workers = new SparseArray<>();
    /**
     * Stop codes whose last download produced a null list.
     */
    private SparseArray<Boolean> DownFailed = new SparseArray<>();
    private int mAppWidgetId;
    private BroadcastReceiver mIntentListener;
    private IntentFilter filter;

    /**
     * Leaves mContext unset; onReceive assigns it from the delivered context.
     */
    public ATMWidgetListFactory() {
    }

    public ATMWidgetListFactory(Context applicationContext, Intent intent) {
        this();
        mContext = applicationContext;
        // Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id; the id is later
        // put into tap fill-in intents and passed to notifyAppWidgetViewDataChanged.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        setupIntentListener();
    }

    /**
     * Asks the host to call onDataSetChanged and redraw the WidgetList collection for every widget
     * instance of ATMMilanoWidgetProvider.
     */
    public static void ForceRefresh(Context mContext) {
        ComponentName ATMwidgets = new ComponentName(mContext, ATMMilanoWidgetProvider.class);
        AppWidgetManager mgr = AppWidgetManager.getInstance(mContext);
        if (mgr != null && ATMwidgets != null) {
            mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(ATMwidgets), R.id.WidgetList);
        }
    }

    public AtmDb getDb() {
        // The helper is obtained on first use and released in onDestroy, so each getHelper call
        // made here is paired with one releaseHelper.
        if (db == null) {
            db = OpenHelperManager.getHelper(mContext, AtmDb.class);
        }
        return db;
    }

    // Listens for widget update broadcasts: cmd 0 refreshes waiting times, cmd 1 switches to refresh mode
    private void setupIntentListener() {
        // The null check keeps one registration per instance; onDestroy unregisters it and nulls
        // the field.
        if (mIntentListener == null) {
            mIntentListener = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle ext = intent.getExtras();
                    int cmd = ext.getInt("cmd");
                    switch (cmd) {
                        case 0:
                            // Leaving refresh mode restarts downloads for every favourite stop,
                            // because case 1 cleared all cached times; otherwise only the tapped
                            // stop is reloaded.
                            if (ATMWidgetListFactory.NeedRefreshMode) {
                                ATMWidgetListFactory.NeedRefreshMode = false;
                                for (FermataBase f : Fermate) Refresh(f.CodFermata);
                            } else Refresh(ext.getInt("CodFermata"));
                            break;
                        case 1:
                            ATMMilanoWidgetProvider.DisableAlarmManager(mContext);
                            // Emptying both result maps sends every row to the last branch of
                            // GetTempoAttesaView, which shows the refresh button once
                            // NeedRefreshMode is set.
                            TempiAttesa.clear();
                            DownFailed.clear();
                            Workers.clear();
                            ATMWidgetListFactory.NeedRefreshMode = true;
                            AppWidgetManager.getInstance(mContext).notifyAppWidgetViewDataChanged(mAppWidgetId, R.id.WidgetList);
                            break;
                    }
                    // Stops receivers with a lower priority than this filter's 10 from getting the
                    // broadcast, which only takes effect when the broadcast is sent as an ordered
                    // one.
                    abortBroadcast();
                }
            };
            filter = new IntentFilter();
            filter.setPriority(10);
            filter.addAction("it.daltavex.WidgetUpdateBroadcast");
            mContext.registerReceiver(mIntentListener, filter);
        }
    }

    void DownloadTempiAttesa(final int CodFermata) {
        // RetrieveData does the database lookup and download, and OnDataReady receives its result;
        // a null list, from no connection or from a caught exception, is recorded as a failure.
        DataLoader.DataLoaderParam<TempoAttesaATM> Par = new DataLoader.DataLoaderParam<TempoAttesaATM>() {
            @Override
            public void OnDataReady(List<TempoAttesaATM> Data, DataLoader load) {
                if (Data != null)
                    TempiAttesa.put(CodFermata, (ArrayList<TempoAttesaATM>) Data);
                else DownFailed.put(CodFermata, true);
                // Reloads the list so getViewAt shows either the times or the error row for this
                // stop.
                ForceRefresh();
            }

            @Override
            public List<TempoAttesaATM> RetrieveData(DataLoader load) {
                ArrayList<TempoAttesaATM> list = null;
                try {
                    if (Utils.isInternetConnected(mContext)) {
                        // The stop code is mapped through the database to the identifier the
                        // download takes.
                        String cod = AtmDbUtils.getIdATMFermata(getDb(), CodFermata);
                        list = downloadUtils.DownloadTempoAttesaATM(cod);
                    }
                } catch (Exception ex) {
                    // The exception is reported and swallowed; list stays null, so the stop is
                    // then marked as failed.
                    new GcmUtils(mContext).SendError(ex);
                }
                return list;
            }
        };
        DataLoader<TempoAttesaATM> Work = new DataLoader<>(Par);
        Work.Start();
        // Stored so a later Refresh for the same stop can cancel this loader.
        Workers.put(CodFermata, Work);
        // Each download enables the alarm; command 1 in either receiver disables it.
        ATMMilanoWidgetProvider.EnableAlarmManager(mContext);
    }

    /**
     * Drops the cached result and the failure flag first, so the row shows the progress indicator
     * (outside refresh mode) until the new download completes; any running loader for the stop is
     * cancelled before a fresh one starts.
     */
    public void Refresh(int CodFermata) {
        TempiAttesa.remove(CodFermata);
        DownFailed.remove(CodFermata);
        DataLoader<TempoAttesaATM> Worker = Workers.get(CodFermata);
        if (Worker != null) Worker.cancel(true);
        DownloadTempiAttesa(CodFermata);
        ForceRefresh();
    }

    public void ForceRefresh() {
        ForceRefresh(mContext);
    }

    @Override
    public int getCount() {
        // The row count is the favourites read by the last GetPreferitiDb call, from onCreate or
        // onDataSetChanged.
        return Fermate.size();
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id; hasStableIds returns false, so ids are not expected to
        // survive a reload.
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // The WidgetTextSize preference, default 18, is applied through setTextSize(float), which
        // takes scaled pixels, to the title and to each waiting-time line.
        int textDim = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("WidgetTextSize", 18);
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.list_item_atmwidget);
        FermataBase f = Fermate.get(position);
        rv.setTextViewText(R.id.WidgetTitolo, f.Titolo);
        rv.setFloat(R.id.WidgetTitolo, "setTextSize", textDim);
        rv.setTextViewText(R.id.WidgetSottotitolo, mContext.getResources().getString(R.string.MappaFermate_CodiceFermata) + ": " + f.CodFermata);
        rv.setImageViewResource(R.id.WidgetImage, Utils.GetIcona(f.TipoFermata, f.Linee));
        ArrayList<RemoteViews> result = GetTempoAttesaView(f.CodFermata, textDim);
        // The container is emptied before addView so it holds only the views built by
        // GetTempoAttesaView.
        rv.removeAllViews(R.id.WidgetTempiContainer);
        for (RemoteViews rvs : result) rv.addView(R.id.WidgetTempiContainer, rvs);
        Bundle extras = new Bundle();
        // Both fill-in intents carry the stop code and widget id; a tap on the times container
        // sends Cmd 0 and a tap on the stop header sends Cmd 1.
        extras.putInt("CodFermata", f.CodFermata);
        extras.putInt("AppWId", mAppWidgetId);
        extras.putInt("Cmd", 0);
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        rv.setOnClickFillInIntent(R.id.WidgetTempiContainer, fillInIntent);
        // The Bundle is reused: putExtras copies its entries when called, so setting Cmd to 1
        // afterwards leaves the first intent with Cmd 0.
        Intent fillInIntent1 = new Intent();
        extras.putInt("Cmd", 1);
        fillInIntent1.putExtras(extras);
        rv.setOnClickFillInIntent(R.id.WidgetIntestazioneFermata, fillInIntent1);
        return rv;
    }

    /**
     * Builds one of three shapes: a single error line when the last download failed, one line per
     * waiting time when times are cached (none for an empty list), or a single placeholder showing
     * a progress indicator or a refresh button depending on NeedRefreshMode.
     */
    public ArrayList<RemoteViews> GetTempoAttesaView(int CodFermata, int TextDim) {
        ArrayList<RemoteViews> result = new ArrayList<>();
        ArrayList<TempoAttesaATM> LisTmp = TempiAttesa.get(CodFermata);
        // The Boolean is null-checked before unboxing because stops that never failed have no
        // entry.
        if (DownFailed.get(CodFermata) != null && DownFailed.get(CodFermata)) {
            RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.list_item_tempo_attesa_widget);
            rv.setViewVisibility(R.id.TempiAttesaRefresh, View.GONE);
            rv.setViewVisibility(R.id.TempiAttesaMinuti, View.INVISIBLE);
            rv.setViewVisibility(R.id.TempiAttesaLinea, View.VISIBLE);
            rv.setViewVisibility(R.id.TempiAttesaProgress, View.GONE);
            rv.setTextViewText(R.id.TempiAttesaLinea, mContext.getString(R.string.dialog_err_download_title));
            result.add(rv);
        } else if (LisTmp != null) {
            for (TempoAttesaATM f : LisTmp) {
                RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.list_item_tempo_attesa_widget);
                rv.setViewVisibility(R.id.TempiAttesaRefresh, View.GONE);
                rv.setViewVisibility(R.id.TempiAttesaMinuti, View.VISIBLE);
                rv.setViewVisibility(R.id.TempiAttesaLinea, View.VISIBLE);
                rv.setViewVisibility(R.id.TempiAttesaProgress, View.GONE);
                // Each hyphen in the line title is shown as an arrow, e.g. "A-B" becomes "A->B".
                rv.setTextViewText(R.id.TempiAttesaLinea, f.title.replace("-", "->"));
                rv.setTextViewText(R.id.TempiAttesaMinuti, TempoAttesaATM.getTempoAttesaLocal(f.real_time, mContext));
                rv.setFloat(R.id.TempiAttesaLinea, "setTextSize", TextDim);
                rv.setFloat(R.id.TempiAttesaMinuti, "setTextSize", TextDim);
                result.add(rv);
            }
        } else {
            RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.list_item_tempo_attesa_widget);
            if (!NeedRefreshMode) {
                rv.setViewVisibility(R.id.TempiAttesaRefresh, View.GONE);
                rv.setViewVisibility(R.id.TempiAttesaMinuti, View.INVISIBLE);
                rv.setViewVisibility(R.id.TempiAttesaLinea, View.INVISIBLE);
                rv.setViewVisibility(R.id.TempiAttesaProgress, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.TempiAttesaMinuti, View.INVISIBLE);
                rv.setViewVisibility(R.id.TempiAttesaLinea, View.INVISIBLE);
                rv.setViewVisibility(R.id.TempiAttesaProgress, View.INVISIBLE);
                rv.setViewVisibility(R.id.TempiAttesaRefresh, View.VISIBLE);
            }
            result.add(rv);
        }
        return result;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses list_item_atmwidget, so one view type covers the list.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onCreate() {
        // Favourites must be loaded before the loop, which starts one download per stop; in
        // refresh mode downloads wait for a tap.
        GetPreferitiDb();
        if (!NeedRefreshMode)
            for (FermataBase f : Fermate) DownloadTempiAttesa(f.CodFermata);
    }

    public void GetPreferitiDb() {
        List<FermataBase> prf = null;
        try {
            prf = AtmDbUtils.GetPreferiti(getDb());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // A caught SQLException or a null result gives an empty list rather than null, so getCount
        // and the loops over Fermate still run.
        if (prf == null) Fermate = new ArrayList<>();
        else Fermate = new ArrayList<>(prf);
    }

    @Override
    public void onDataSetChanged() {
        // Only the favourites are re-read; cached times and failure flags stay keyed by stop code,
        // so rows rebuilt for the same stops keep them.
        GetPreferitiDb();
    }

    @Override
    public void onDestroy() {
        // Unregisters the listener and releases the helper taken in getDb, nulling both fields so
        // a repeated call does neither again.
        if (mIntentListener != null) {
            mContext.unregisterReceiver(mIntentListener);
            mIntentListener = null;
        }
        if (db != null) {
            OpenHelperManager.releaseHelper();
            db = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The delivered context is taken because the no-argument constructor leaves mContext
        // unset, and ForceRefresh needs it.
        mContext = context;
        Bundle ext = intent.getExtras();
        int cmd = ext.getInt("cmd");
        switch (cmd) {
            case 0:
                // Unlike the registered listener, this path only sets the shared flag and asks the
                // widgets to reload; it starts no downloads and clears no caches.
                NeedRefreshMode = false;
                ForceRefresh();
                break;
            case 1:
                Log.d("it.daltavex.atmmilano", "fired");
                ATMMilanoWidgetProvider.DisableAlarmManager(context);
                NeedRefreshMode = true;
                ForceRefresh();
                break;
        }
    }
}
