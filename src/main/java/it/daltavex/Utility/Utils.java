package it.daltavex.Utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import it.daltavex.ATMApi.Linea;
import it.daltavex.adapters.AdapterListaMenuNav;
import it.daltavex.atmmilano.ActivityDownloadFile;
import it.daltavex.atmmilano.Main;
import it.daltavex.atmmilano.R;
import it.daltavex.baseclasses.RetainDialog;
import it.daltavex.baseclasses.TaskListener;
import it.daltavex.baseclasses.WaitingFragment;
import it.daltavex.gcm.GcmService;
import it.daltavex.gcm.GcmUtils;
import it.daltavex.helpers.DownloadDatabaseService;
import it.daltavex.helpers.DownloadMapsService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

/**
 * Shared helpers: action bar set-up, icons and colours of the lines, stored flags, dialogs, files,
 * the sensor-fusion math and the start-up download of the database.
 */
public class Utils
{
	/**
	 * Waiting dialog of the start-up download; null when no download is shown. Main hands it the
	 * new fragment manager when it is recreated.
	 */
	public static WaitingFragment Wf = null;

	/**
	 * Connection to DownloadDatabaseService while Main is resumed and the download runs; null
	 * otherwise.
	 */
	private static ConnessioneDownload ConnDownload = null;

	/**
	 * Runs Call() as the Callable's call(). Callers that pass it to ORMLite override call(); callers
	 * of ErroreGenerico get Call() run when the dialog is closed.
	 */
	public static abstract class Callback implements Callable<Void>
	{
		public abstract void Call();

		@Override
		public Void call() throws Exception
		{
			Call();
			return null;
		}
	}

//region Action bar

	/**
	 * List navigation over the five sections: 0 map, 1 lines, 2 route planner, 3 favourites,
	 * 4 traffic news. The activity, an OnNavigationListener, receives the choices.
	 * fixed is the section the activity stands for: the collapsed bar always shows it and it is
	 * selected now. With -1 the bar shows the selected entry and the selection starts from the
	 * first one; the caller selects another afterwards when needed.
	 */
	public static void ImpostaActionBar(int fixed, ActionBarActivity act)
	{
		final ActionBar ab = act.getSupportActionBar();

		final ArrayList<String> Voci = new ArrayList<>();
		Voci.add(act.getString(R.string.MenuNav_Mappa));
		Voci.add(act.getString(R.string.MenuNav_Linee));
		Voci.add(act.getString(R.string.MenuNav_CalcolaPercorso));
		Voci.add(act.getString(R.string.MenuNav_Preferiti));
		Voci.add(act.getString(R.string.MenuNav_InfoTraffico));

		final AdapterListaMenuNav Adp = new AdapterListaMenuNav(act, Voci, fixed, (fixed == -1) ? null : Voci.get(fixed));
		final ActionBar.OnNavigationListener Ascoltatore = (ActionBar.OnNavigationListener) act;

		// The spinner takes the place of the title, so it is the toolbar's first child.
		ab.setDisplayShowTitleEnabled(false);
		ab.setListNavigationCallbacks(Adp, new ActionBar.OnNavigationListener()
		{
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId)
			{
				// The drop-down shows the chosen entry in bold.
				Adp.CurrentSelected = itemPosition;
				return Ascoltatore.onNavigationItemSelected(itemPosition, itemId);
			}
		});
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		if (fixed != -1)
		{
			Adp.CurrentSelected = fixed;
			ab.setSelectedNavigationItem(fixed);
		}
	}

	/**
	 * Plain title with the Up button, also given to the activity as its title. The toolbar then
	 * holds the title, the Up button and, once the menu is built, the menu, in that order.
	 */
	public static void ImpostaActionBarSingle(ActionBar ab, String Titolo, Activity act)
	{
		ImpostaActionBarSingleClassic(ab, Titolo);
		act.setTitle(Titolo);
	}

	/**
	 * Plain title with the Up button.
	 */
	public static void ImpostaActionBarSingleClassic(ActionBar ab, String Titolo)
	{
		ab.setDisplayShowTitleEnabled(true);
		ab.setTitle(Titolo);
		ab.setDisplayHomeAsUpEnabled(true);
	}

//endregion

//region Linee: icone e colori

	/**
	 * Metro for the types Linea.getStrResTipo labels as metro (1 and 11 to 15).
	 */
	private static boolean IsMetro(int Tipo)
	{
		return Linea.getStrResTipo(Tipo) == R.string.fermate_metro_short;
	}

	/**
	 * The metro line named by a line number ("M1") or by a stop's list of lines
	 * ("M1, M3, 54"): 1, 2, 3 or 5. 0 when none of them is named, or when several are, as at an
	 * interchange.
	 */
	private static int NumeroMetro(String Testo)
	{
		if (Testo == null)
			return 0;

		final String t = Testo.trim().toUpperCase(Locale.US);

		int Trovato = 0;
		for (String Parola : t.split("[^A-Z0-9]+"))
		{
			if (Parola.length() == 2 && Parola.charAt(0) == 'M' && "1235".indexOf(Parola.charAt(1)) >= 0)
			{
				int n = Parola.charAt(1) - '0';
				if (Trovato != 0 && Trovato != n)
					return 0;
				Trovato = n;
			}
		}

		return Trovato;
	}

	/**
	 * Icon of a stop or line type: one per metro line when the number or the list of lines names a
	 * single one, the generic metro icon otherwise (and for the metro map entry, type 9), train
	 * (4), tram (5), bus for every other type.
	 */
	public static int GetIcona(int Tipo, String Linee)
	{
		int Icona;

		if (IsMetro(Tipo))
		{
			switch (NumeroMetro(Linee))
			{
				case 1:
					Icona = R.drawable.ic_tipo_m1;
					break;
				case 2:
					Icona = R.drawable.ic_tipo_m2;
					break;
				case 3:
					Icona = R.drawable.ic_tipo_m3;
					break;
				case 5:
					Icona = R.drawable.ic_tipo_m5;
					break;
				default:
					Icona = R.drawable.ic_tipo_metro;
					break;
			}
		}
		else
		{
			switch (Tipo)
			{
				case 9:
					Icona = R.drawable.ic_tipo_metro;
					break;
				case 4:
					Icona = R.drawable.ic_tipo_treno;
					break;
				case 5:
					Icona = R.drawable.ic_tipo_tram;
					break;
				default:
					Icona = R.drawable.ic_tipo_bus;
					break;
			}
		}

		return Icona;
	}

	/**
	 * Opaque colour of a line, used for its path on the map: each metro line its own colour (red
	 * when the number is not known), tram orange, train dark green, every other type blue.
	 */
	public static int GetColore(int Tipo, String Numero)
	{
		int Colore;

		if (IsMetro(Tipo))
		{
			switch (NumeroMetro(Numero))
			{
				case 2:
					Colore = 0xFF009A3E;
					break;
				case 3:
					Colore = 0xFFF9BE00;
					break;
				case 5:
					Colore = 0xFF9A4EAE;
					break;
				default:
					Colore = 0xFFE2001A;
					break;
			}
		}
		else
		{
			switch (Tipo)
			{
				case 4:
					Colore = 0xFF006B3F;
					break;
				case 5:
					Colore = 0xFFF39200;
					break;
				default:
					Colore = 0xFF005CA9;
					break;
			}
		}

		return Colore;
	}

	/**
	 * Half of each colour, channel by channel, alpha included.
	 */
	public static int BlendArgb(int Colore1, int Colore2)
	{
		return Color.argb((Color.alpha(Colore1) + Color.alpha(Colore2)) / 2,
				(Color.red(Colore1) + Color.red(Colore2)) / 2,
				(Color.green(Colore1) + Color.green(Colore2)) / 2,
				(Color.blue(Colore1) + Color.blue(Colore2)) / 2);
	}

//endregion

//region Coordinate

	/**
	 * Great-circle distance in km (haversine, mean Earth radius 6371 km).
	 */
	public static double DistanzaLatLon(LatLng a, LatLng b)
	{
		final double RaggioTerra = 6371.0;
		double dLat = Math.toRadians(b.latitude - a.latitude);
		double dLon = Math.toRadians(b.longitude - a.longitude);
		double s = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);

		return 2 * RaggioTerra * Math.atan2(Math.sqrt(s), Math.sqrt(1 - s));
	}

	/**
	 * Six decimals (about 0.1 m), so the same place found twice is stored with equal coordinates.
	 */
	public static double RoundCoord(double Coord)
	{
		return Math.round(Coord * 1e6) / 1e6;
	}

//endregion

//region Preferenze

	public static boolean ShowcaseShown(Context ctx, int n)
	{
		return ctx.getSharedPreferences("Pref", Context.MODE_PRIVATE).getBoolean("Showcase" + n, false);
	}

	public static void SetShowcaseShown(Context ctx, int n)
	{
		ctx.getSharedPreferences("Pref", Context.MODE_PRIVATE).edit().putBoolean("Showcase" + n, true).commit();
	}

	/**
	 * Clears every tutorial flag, so each step shows again.
	 */
	public static void ResetShowcaseShown(Context ctx)
	{
		SharedPreferences sharedPref = ctx.getSharedPreferences("Pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		for (String Chiave : sharedPref.getAll().keySet())
		{
			if (Chiave.startsWith("Showcase"))
				editor.remove(Chiave);
		}

		editor.commit();
	}

	/**
	 * Version of the local database; 0 when none was stored.
	 */
	public static int GetVersioneDb(Context ctx)
	{
		return ctx.getSharedPreferences("Pref", Context.MODE_PRIVATE).getInt("DbVer", 0);
	}

	public static void SetVersioneDb(Context ctx, int Versione)
	{
		ctx.getSharedPreferences("Pref", Context.MODE_PRIVATE).edit().putInt("DbVer", Versione).commit();
	}

	public static int getAppVersion(Context ctx)
	{
		try
		{
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// The app's own package is always installed.
			throw new RuntimeException(e);
		}
	}

//endregion

//region Dialoghi e messaggi

	/**
	 * Shown through RetainDialog when the activity has a support fragment manager, so it outlives a
	 * rotation.
	 */
	private static void MostraDialog(Activity act, AlertDialog diag, String Tag)
	{
		if (act instanceof FragmentActivity)
			new RetainDialog(diag, false).show(((FragmentActivity) act).getSupportFragmentManager(), Tag);
		else
			diag.show();
	}

	/**
	 * Logs the exception and shows a generic error. Closing the dialog runs Call() of the callback.
	 */
	public static void ErroreGenerico(Activity act, final Callback cb, Exception e)
	{
		StampaErroreEsteso(e.toString());

		AlertDialog diag = new AlertDialog.Builder(act)
			.setTitle(R.string.Utils_ErroreTitolo)
			.setMessage(R.string.Utils_ErroreGenerico)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					cb.Call();
				}
			})
			.create();

		MostraDialog(act, diag, "DErrore");
	}

	public static void StampaErroreEsteso(String Errore)
	{
		Log.e("it.daltavex.atmmilano", Errore);
	}

	/**
	 * Timetables and news of the suburban and airport trains come from the rail operator.
	 */
	public static void DialogTrenord(Activity act)
	{
		AlertDialog diag = new AlertDialog.Builder(act)
			.setTitle(R.string.Utils_TrenordTitolo)
			.setMessage(R.string.Utils_TrenordTesto)
			.setPositiveButton(R.string.ok, null)
			.create();

		MostraDialog(act, diag, "DTrenord");
	}

	/**
	 * The timetable of the line could not be had.
	 */
	public static void PdfNotValid(Activity act)
	{
		if (act != null)
			Toast.makeText(act, R.string.Utils_PdfNonValido, Toast.LENGTH_LONG).show();
	}

	/**
	 * When Chiedi is set, the GPS is off and the "AskGps" setting allows it, asks whether to open
	 * the location settings.
	 */
	public static void CheckGpsEnabled(final Activity act, boolean Chiedi)
	{
		if (!Chiedi)
			return;

		LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
			return;

		if (!PreferenceManager.getDefaultSharedPreferences(act).getBoolean("AskGps", true))
			return;

		// One question at a time: a resume while it is still shown does not add another.
		if (act instanceof FragmentActivity && ((FragmentActivity) act).getSupportFragmentManager().findFragmentByTag("DGps") != null)
			return;

		AlertDialog diag = new AlertDialog.Builder(act)
			.setTitle(R.string.Utils_GpsTitolo)
			.setMessage(R.string.Utils_GpsTesto)
			.setPositiveButton(R.string.Utils_GpsImpostazioni, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					act.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			})
			.setNegativeButton(R.string.dialog_resp_no, null)
			.create();

		MostraDialog(act, diag, "DGps");
	}

//endregion

//region Rete e file

	public static boolean isInternetConnected(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	public static boolean isExternalStorageWritable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Free space, in kB of 1000 bytes, where the offline map is stored.
	 */
	public static long kbytesAvailable(Context ctx)
	{
		return ctx.getExternalFilesDir(null).getUsableSpace() / 1000;
	}

	/**
	 * The file DownloadMapsService writes the offline map to.
	 */
	private static File FileMappe(Context ctx)
	{
		return new File(ctx.getExternalFilesDir(null), "OfflineMaps.mps");
	}

	/**
	 * The offline map file when its download is complete, that is when it is as long as the
	 * length DownloadMapsService stored for it; null otherwise.
	 */
	public static File MapsFilePresent(Context ctx)
	{
		File f = FileMappe(ctx);
		long Attesa = ctx.getSharedPreferences("Pref", Context.MODE_PRIVATE).getLong("MapFileLenght", 0);

		if (f.exists() && f.length() > 0 && f.length() == Attesa)
			return f;

		return null;
	}

	/**
	 * Opens the offline map (a zip of tiles).
	 */
	public static ZipFile getMapsFile(Context ctx) throws IOException
	{
		return new ZipFile(FileMappe(ctx));
	}

	/**
	 * Starts the map download and opens the screen that follows it.
	 */
	public static void StartOfflineMapDownload(Activity act)
	{
		act.startService(new Intent(act, DownloadMapsService.class));
		act.startActivity(new Intent(act, ActivityDownloadFile.class));
	}

	/**
	 * Copies a raw resource into the cache directory under Nome and returns its file:// URI.
	 */
	public static String copyRawFileToCache(Context ctx, int IdRaw, String Nome)
	{
		File f = new File(ctx.getCacheDir(), Nome);
		InputStream in = null;
		OutputStream out = null;

		try
		{
			in = ctx.getResources().openRawResource(IdRaw);
			out = new FileOutputStream(f);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		}
		catch (IOException e)
		{
			StampaErroreEsteso(e.toString());
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			}
			catch (IOException e)
			{
				StampaErroreEsteso(e.toString());
			}
		}

		return Uri.fromFile(f).toString();
	}

//endregion

//region Sensori

	/**
	 * Rotation matrix (3x3, row-major) of an orientation {azimuth, pitch, roll} in radians, the
	 * inverse of SensorManager.getOrientation: Rz(azimuth) * Rx(pitch) * Ry(roll).
	 */
	public static float[] getRotationMatrixFromOrientation(float[] o)
	{
		float[] xM = new float[9];
		float[] yM = new float[9];
		float[] zM = new float[9];

		float sinX = (float) Math.sin(o[1]);
		float cosX = (float) Math.cos(o[1]);
		float sinY = (float) Math.sin(o[2]);
		float cosY = (float) Math.cos(o[2]);
		float sinZ = (float) Math.sin(o[0]);
		float cosZ = (float) Math.cos(o[0]);

		// about the x axis, by pitch
		xM[0] = 1.0f; xM[1] = 0.0f; xM[2] = 0.0f;
		xM[3] = 0.0f; xM[4] = cosX; xM[5] = sinX;
		xM[6] = 0.0f; xM[7] = -sinX; xM[8] = cosX;

		// about the y axis, by roll
		yM[0] = cosY; yM[1] = 0.0f; yM[2] = sinY;
		yM[3] = 0.0f; yM[4] = 1.0f; yM[5] = 0.0f;
		yM[6] = -sinY; yM[7] = 0.0f; yM[8] = cosY;

		// about the z axis, by azimuth
		zM[0] = cosZ; zM[1] = sinZ; zM[2] = 0.0f;
		zM[3] = -sinZ; zM[4] = cosZ; zM[5] = 0.0f;
		zM[6] = 0.0f; zM[7] = 0.0f; zM[8] = 1.0f;

		return matrixMultiplication(zM, matrixMultiplication(xM, yM));
	}

	/**
	 * Product A * B of two 3x3 row-major matrices.
	 */
	public static float[] matrixMultiplication(float[] A, float[] B)
	{
		float[] Ris = new float[9];

		for (int r = 0; r < 3; r++)
		{
			for (int c = 0; c < 3; c++)
			{
				Ris[r * 3 + c] = A[r * 3] * B[c] + A[r * 3 + 1] * B[3 + c] + A[r * 3 + 2] * B[6 + c];
			}
		}

		return Ris;
	}

	/**
	 * Turns the angular speeds (rad/s about x, y, z) over an interval into the rotation
	 * quaternion {x, y, z, w} written into deltaRotationVector. timeFactor is half the interval in
	 * seconds, so omega * timeFactor is half the angle turned.
	 */
	public static void getRotationVectorFromGyro(float[] gyroValues, float[] deltaRotationVector, float timeFactor)
	{
		float[] Asse = new float[3];

		float omegaMagnitude = (float) Math.sqrt(gyroValues[0] * gyroValues[0] + gyroValues[1] * gyroValues[1] + gyroValues[2] * gyroValues[2]);

		// The axis is the unit vector of the speeds; with no rotation it stays zero.
		if (omegaMagnitude > 1e-9f)
		{
			Asse[0] = gyroValues[0] / omegaMagnitude;
			Asse[1] = gyroValues[1] / omegaMagnitude;
			Asse[2] = gyroValues[2] / omegaMagnitude;
		}

		float thetaOverTwo = omegaMagnitude * timeFactor;
		float sinThetaOverTwo = (float) Math.sin(thetaOverTwo);
		float cosThetaOverTwo = (float) Math.cos(thetaOverTwo);

		deltaRotationVector[0] = sinThetaOverTwo * Asse[0];
		deltaRotationVector[1] = sinThetaOverTwo * Asse[1];
		deltaRotationVector[2] = sinThetaOverTwo * Asse[2];
		deltaRotationVector[3] = cosThetaOverTwo;
	}

//endregion

//region Avvio

	/**
	 * Binds DownloadDatabaseService and follows its status through a receiver on the main thread.
	 */
	private static class ConnessioneDownload implements ServiceConnection
	{
		DownloadDatabaseService Servizio;

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			if (!(service instanceof DownloadDatabaseService.LocalBinder))
				return;

			Servizio = ((DownloadDatabaseService.LocalBinder) service).getService();
			// The service replays its last status at once, so a client that binds late still
			// learns where the download is.
			Servizio.SetReceiver(new ResultReceiver(new Handler(Looper.getMainLooper()))
			{
				@Override
				protected void onReceiveResult(int Codice, Bundle b)
				{
					StatoDownloadDb(Codice);
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Servizio = null;
		}
	}

	/**
	 * Start-up check run by Main.onResume. While the database has never been downloaded, starts
	 * DownloadDatabaseService (unless it runs already), binds it and shows Wf with its progress.
	 * Once downloaded, asks GcmService for an update from the stored version and lets Main go on.
	 */
	public static void TestAvvio()
	{
		final FragmentActivity act = Main.GetInstance();
		if (act == null)
			return;

		// Registers for push messages when this app version has no registration yet.
		new GcmUtils(act);

		SharedPreferences sharedPref = act.getSharedPreferences("Pref", Context.MODE_PRIVATE);

		if (!sharedPref.getBoolean("DbDownloaded", false))
		{
			// A retained Wf comes back with a recreated Main; one left by a finished Main is
			// replaced.
			if (Wf == null || !Wf.isAdded())
			{
				Wf = new WaitingFragment(act.getSupportFragmentManager());
				Wf.Show();
			}

			if (ConnDownload == null)
			{
				Intent in = new Intent(act, DownloadDatabaseService.class);
				if (!DownloadDatabaseService.Running)
					act.startService(in);

				ConnDownload = new ConnessioneDownload();
				act.getApplicationContext().bindService(in, ConnDownload, Context.BIND_AUTO_CREATE);
			}
		}
		else
		{
			// The download may have ended while Main was paused.
			if (Wf != null)
			{
				Wf.Hide();
				Wf = null;
			}
			if (DownloadDatabaseService.Running)
				act.stopService(new Intent(act, DownloadDatabaseService.class));

			// Opening the database first runs AtmDb.onUpgrade, which may reset the stored version.
			((Main) act).getDb().getWritableDatabase();
			Intent in = new Intent(act, GcmService.class);
			in.putExtra("DbVerAtt", GetVersioneDb(act));
			act.startService(in);

			FineAvvio(act);
		}
	}

	/**
	 * Codes of DownloadDatabaseService: 5 to 100 progress, 110 done, 200 failed. Ignored while
	 * Main is paused: the replay on the next bind reports them again.
	 */
	private static void StatoDownloadDb(int Codice)
	{
		final FragmentActivity act = Main.GetInstance();
		if (act == null || ConnDownload == null)
			return;

		if (Codice == 110 || Codice == 200)
		{
			// The service never stops by itself.
			if (ConnDownload.Servizio != null)
				ConnDownload.Servizio.Stop();
			SganciaServizio(act);

			if (Wf != null)
			{
				Wf.Hide();
				Wf = null;
			}

			if (Codice == 110)
				FineAvvio(act);
			else
				ErroreAvvio(act);
		}
		else if (Wf != null)
		{
			Wf.updateProgress(act.getString(R.string.Avvio_DownloadProgresso, Codice));
		}
	}

	@SuppressWarnings("unchecked")
	private static void FineAvvio(FragmentActivity act)
	{
		((TaskListener<Void, Object>) act).onTaskFinished(null);
	}

	/**
	 * The download failed: retry runs the start-up check again, exit closes Main.
	 */
	private static void ErroreAvvio(FragmentActivity act)
	{
		AlertDialog diag = new AlertDialog.Builder(act)
			.setTitle(R.string.Avvio_ErroreTitolo)
			.setMessage(R.string.Avvio_ErroreTesto)
			.setPositiveButton(R.string.Avvio_Riprova, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					TestAvvio();
				}
			})
			.setNegativeButton(R.string.Avvio_Esci, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Activity a = Main.GetInstance();
					if (a != null)
						a.finish();
				}
			})
			.create();

		new RetainDialog(diag, false).show(act.getSupportFragmentManager(), "DErroreAvvio");
	}

	private static void SganciaServizio(Context ctx)
	{
		if (ConnDownload.Servizio != null)
			ConnDownload.Servizio.ClearReceiver();

		ctx.getApplicationContext().unbindService(ConnDownload);
		ConnDownload = null;
	}

	/**
	 * Called from Main.onPause: unbinds the download service, which goes on with a started
	 * download. The next TestAvvio binds again and gets the status replayed.
	 */
	public static void OnActPause()
	{
		final FragmentActivity act = Main.GetInstance();

		if (ConnDownload != null && act != null)
			SganciaServizio(act);
	}

//endregion
}
