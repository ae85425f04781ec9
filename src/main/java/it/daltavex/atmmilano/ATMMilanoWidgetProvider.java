package it.daltavex.atmmilano;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import it.daltavex.ATMApi.AtmDb;
import it.daltavex.ATMApi.FermataBase;
import it.daltavex.adapters.ATMWidgetLayoutService;

import java.sql.SQLException;

/**
 * The home-screen widget: a list of the favourite stops filled by ATMWidgetLayoutService. Row taps
 * come back here as WIDGET_CLICK with the row's fill-in extras: Cmd 0 (the times) asks the list
 * factory to reload that stop, Cmd 1 (the stop's name) opens its details.
 */
public class ATMMilanoWidgetProvider extends AppWidgetProvider
{
	public static final String WIDGET_CLICK = "it.daltavex.atmmilano.WidgetClick";

	/**
	 * Minutes after the last download before the alarm turns the widget to refresh mode.
	 */
	private static final int MINUTI_REFRESH = 5;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		for (int WidgetId : appWidgetIds)
		{
			Intent Servizio = new Intent(context, ATMWidgetLayoutService.class);
			Servizio.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WidgetId);
			// A distinct data URI per widget, so each widget gets its own factory.
			Servizio.setData(Uri.parse(Servizio.toUri(Intent.URI_INTENT_SCHEME)));

			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.atm_widget);
			rv.setRemoteAdapter(R.id.WidgetList, Servizio);
			rv.setEmptyView(R.id.WidgetList, R.id.WidgetVuoto);

			Intent Click = new Intent(context, ATMMilanoWidgetProvider.class);
			Click.setAction(WIDGET_CLICK);
			PendingIntent ClickPending = PendingIntent.getBroadcast(context, WidgetId, Click, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setPendingIntentTemplate(R.id.WidgetList, ClickPending);

			appWidgetManager.updateAppWidget(WidgetId, rv);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (WIDGET_CLICK.equals(intent.getAction()))
		{
			int CodFermata = intent.getIntExtra("CodFermata", 0);

			switch (intent.getIntExtra("Cmd", -1))
			{
				case 0:
				{
					// Ordered, so the factory's priority listener takes it first and aborts it;
					// the manifest receiver gets it only when no factory is listening.
					Intent Aggiorna = new Intent("it.daltavex.WidgetUpdateBroadcast");
					Aggiorna.putExtra("cmd", 0);
					Aggiorna.putExtra("CodFermata", CodFermata);
					context.sendOrderedBroadcast(Aggiorna, null);
					break;
				}
				case 1:
				{
					Intent Dettagli = new Intent(context, ActivityDettagliFermata.class);
					Dettagli.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Dettagli.putExtra("IdFermata", CodFermata);

					// ActivityDettagliFermata also wants the stop's name and position.
					FermataBase Fer = null;
					try
					{
						Fer = OpenHelperManager.getHelper(context, AtmDb.class).getFermataDao().queryForId(CodFermata);
					}
					catch (SQLException e)
					{
						e.printStackTrace();
					}
					finally
					{
						OpenHelperManager.releaseHelper();
					}

					if (Fer != null)
					{
						Dettagli.putExtra("NomeFermata", Fer.Titolo);
						Dettagli.putExtra("Loc", new LatLng(Double.valueOf(Fer.Lat), Double.valueOf(Fer.Long)));
					}

					context.startActivity(Dettagli);
					break;
				}
			}
		}

		super.onReceive(context, intent);
	}

	private static PendingIntent GetAlarmIntent(Context context)
	{
		Intent Allarme = new Intent(context, AlarmManagerBroadcastReceiver.class);
		Allarme.putExtra("cmd", 1);
		return PendingIntent.getBroadcast(context, 0, Allarme, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * (Re)sets the alarm that turns the widget to refresh mode a few minutes from now; each call
	 * pushes it back. RTC does not wake the device: a sleeping device gets it when it wakes.
	 */
	public static void EnableAlarmManager(Context context)
	{
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, System.currentTimeMillis() + MINUTI_REFRESH * 60 * 1000, GetAlarmIntent(context));
	}

	public static void DisableAlarmManager(Context context)
	{
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(GetAlarmIntent(context));
	}
}
