/*
 * Supplies the device location and a compass bearing to a map layer and to a
 * LocationChangedListener. Location comes from the fused provider through a GoogleApiClient.
 * StartListeners asks for updates at once when the client is connected; otherwise it connects and
 * sets StartOnReady, so onConnected asks for them. Bearing comes from two sources that share
 * currentCompass and the compassGps latch: the GPS course while moving, and a timer-driven
 * complementary filter that blends gyroscope integration with the accelerometer/magnetometer
 * orientation and posts its azimuth back through the Handler. The gyroscope callback and the
 * filter's drift reset both replace gyroMatrix, so they lock the same monitor.
 */
package it.daltavex.helpers;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;

import it.daltavex.Utility.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class LocationHelper implements LocationSource, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, SensorEventListener {
    final long ONE_MIN = 1000 * 60;
    long REFRESH_TIME = ONE_MIN * 5;
    GoogleApiClient googleApiClient;
    FusedLocationProviderApi fusedLocationProviderApi = LocationServices.FusedLocationApi;
    /**
     * Built once, from the first non-null location, and kept afterwards; it supplies the magnetic
     * declination added to bearings.
     */
    GeomagneticField geoField = null;
    long INTERVAL = 1000;
    long FASTEST_INTERVAL = 500;
    private boolean StartOnReady;
    public boolean ReceivingLocUpdates;
    public boolean ReceivingBearUpdates;
    private SensorManager mSensorManager = null;
    /**
     * Sensor event timestamps are in nanoseconds; multiplying by this gives seconds, so 20,000,000
     * ns becomes 0.02 s.
     */
    private static final float NS2S = 1.0f / 1000000000.0f;
    private long timestamp;
    private float[] gyro = new float[3];
    /**
     * Accumulated gyroscope rotation; the constructor sets it to the identity and the filter task
     * replaces it every cycle.
     */
    private float[] gyroMatrix = new float[9];
    private float[] gyroOrientation = new float[3];
    private float[] magnet = new float[3];
    private float[] accel = new float[3];
    /**
     * Azimuth, pitch and roll in radians, refreshed on accelerometer events whenever a rotation
     * matrix can be built.
     */
    private float[] accMagOrientation = new float[3];
    /**
     * Last published bearing, in degrees.
     */
    public float currentCompass;
    private float[] fusedOrientation = new float[3];
    private float[] rotationMatrix = new float[9];
    /**
     * Weight of the gyroscope term in the filter; the accelerometer/magnetometer reading gets the
     * remaining 0.02.
     */
    public static final float FILTER_COEFFICIENT = 0.98f;
    private Timer fuseTimer;
    /**
     * True until the first gyroscope event seeds gyroMatrix from the accelerometer/magnetometer
     * orientation.
     */
    private boolean initState = true;
    /**
     * Period of the filter task, in milliseconds.
     */
    public static final int TIME_CONSTANT = 30;
    private LocationRequest locationRequest;
    Handler mHandler;
    public Location currentLoc;
    Context mContext;
    LocationSource.OnLocationChangedListener gMapsLocationListener;
    LocationChangedListener locListener;
    /**
     * A moving fix with a bearing sets this latch, and only a fix slower than 4 clears it; while
     * it is set, sensor bearings are ignored.
     */
    boolean compassGps;

    public LocationHelper(Context ctx, LocationChangedListener mlocListener) {
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        mContext = ctx;
        currentLoc = null;
        gMapsLocationListener = null;
        locListener = mlocListener;
        gyroOrientation[0] = 0.0f;
        gyroOrientation[1] = 0.0f;
        gyroOrientation[2] = 0.0f;
        // A Handler built without a Looper binds to the looper of the constructing thread, so the
        // helper must be built on a thread that has one; the filter task posts bearing updates
        // there.
        mHandler = new Handler();
        // Identity, so the first multiplication in gyroFunction yields the initial orientation
        // matrix unchanged.
        gyroMatrix[0] = 1.0f;
        gyroMatrix[1] = 0.0f;
        gyroMatrix[2] = 0.0f;
        gyroMatrix[3] = 0.0f;
        gyroMatrix[4] = 1.0f;
        gyroMatrix[5] = 0.0f;
        gyroMatrix[6] = 0.0f;
        gyroMatrix[7] = 0.0f;
        gyroMatrix[8] = 1.0f;
        mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        // Connecting here lets onConnected publish the last known location even before
        // StartListeners is called.
        ConnectGoogleApi(ctx);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // getLastLocation can return null; UpdateCurrentLocation then does nothing.
        UpdateCurrentLocation(fusedLocationProviderApi.getLastLocation(googleApiClient));
        if (StartOnReady) {
            // Updates are requested here only when StartListeners or a suspension asked for them
            // while the client was disconnected.
            fusedLocationProviderApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }

    }

    @Override
    public void onConnectionSuspended(int i) {
        // Non sono piu` connesso, dunque non sto piu` ricevendo aggiornamenti,
        // spunta star on ready per riprenderli appena connesso di nuovo
        StartOnReady = true;
        ReceivingLocUpdates = false;
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // Only location updates start here; the bearing sensors need StartBearingListeners.
        StartListeners();
        gMapsLocationListener = onLocationChangedListener;
    }

    @Override
    public void deactivate() {
        // locListener keeps receiving updates; only the map layer stops.
        gMapsLocationListener = null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        ReceivingLocUpdates = true;
        UpdateCurrentLocation(location);
    }

    void UpdateCurrentLocation(Location loc) {
        if (loc != null) {
            currentLoc = loc;
            // The field model is evaluated once, at the first fix and the current time, so later
            // moves do not refresh the declination.
            if (geoField == null) {
                geoField = new GeomagneticField(
                        (float) loc.getLatitude(), (float) loc.getLongitude(),
                        (float) loc.getAltitude(),
                        System.currentTimeMillis());
            }
            // With no sensor bearing passed, only the GPS course can change the bearing from this
            // call.
            UpdateCurrentBearing(null, loc);
            if (gMapsLocationListener != null) {
                gMapsLocationListener.onLocationChanged(loc);
            }
            if (locListener != null) {
                locListener.OnLocationChanged(loc);
            }
        }
    }

    /**
     * Location updates call this with fbear null, and the filter task calls it with loc null; a
     * null result leaves currentCompass and the listener untouched.
     */
    void UpdateCurrentBearing(Float fbear, Location loc) {
        Float bear = CheckBearingUpdate(fbear, loc);
        if (bear != null) {
            currentCompass = bear.floatValue();
            if (locListener != null) {
                locListener.OnBearingChanged(bear.floatValue());
            }
        }
    }

    Float CheckBearingUpdate(Float fbear, Location loc) {
        Float bear = null;
        // Usa preferibilmente il GPS se in movimento...
        if (loc != null && loc.getSpeed() > 4 && loc.hasBearing()) {
            compassGps = true;
            // Every caller that passes a location sets geoField first, so it is non-null here.
            // Example: course 350 with declination 2 gives (350 + 2 + 360) % 360 = 352.
            bear = (loc.getBearing() + geoField.getDeclination() + 360) % 360;
        } else {
            // A speed of exactly 4 neither sets nor clears the latch, so the previous source stays
            // in charge.
            if (loc != null && loc.getSpeed() < 4) {
                compassGps = false;
            }
            if (!compassGps && fbear != null) {
                if (geoField != null) {
                    fbear = fbear + geoField.getDeclination();
                }
                // The filter azimuth arrives in -180..180 degrees and negatives are shifted: -30
                // with declination 2 gives -28, then 332.
                bear = fbear >= 0 ? fbear : (fbear + 360);
            }
        }
        return bear;
    }

    /**
     * Returns false when it first had to start a connection; updates then begin in onConnected.
     */
    public boolean StartListeners() {
        boolean richiestaInviata = true;
        if (googleApiClient.isConnected()) {
            fusedLocationProviderApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        } else {
            ConnectGoogleApi(mContext);
            StartOnReady = true;
            richiestaInviata = false;
        }
        return richiestaInviata;
    }

    public void StartBearingListeners() {
        ReceivingBearUpdates = true;
        // initialise sensor listeners
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_FASTEST);
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                SensorManager.SENSOR_DELAY_FASTEST);
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_FASTEST);

        // wait for one second until gyroscope and magnetometer/accelerometer
        // data is initialised then scedule the complementary filter task
        fuseTimer = new Timer();
        // A cancelled Timer cannot be rescheduled, so each start makes a new one; the first run
        // waits 1000 ms, and later runs follow every 30 ms.
        fuseTimer.scheduleAtFixedRate(new calculateFusedOrientationTask(),
                1000, TIME_CONSTANT);
    }

    public void StopListeners() {
        // A request still waiting for the connection is dropped as well.
        StartOnReady = false;
        if (googleApiClient.isConnected()) {
            fusedLocationProviderApi.removeLocationUpdates(googleApiClient, this);
            // After this, a later StartListeners reconnects the same client through
            // ConnectGoogleApi.
            googleApiClient.disconnect();
        }
        StopBearingListeners();
    }

    public void StopBearingListeners() {
        ReceivingBearUpdates = false;
        // Unregistering by listener alone removes all three sensors at once.
        mSensorManager.unregisterListener(this);
        if (fuseTimer != null) {
            fuseTimer.cancel();
        }
    }

    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // copy new accelerometer data into accel array
                // then calculate new orientation
                System.arraycopy(event.values, 0, accel, 0, 3);
                // getRotationMatrix returns false for readings it cannot use, and
                // accMagOrientation then keeps its previous value.
                if (SensorManager.getRotationMatrix(rotationMatrix, null, accel, magnet)) {
                    SensorManager.getOrientation(rotationMatrix, accMagOrientation);
                }
                break;
            case Sensor.TYPE_GYROSCOPE:
                // process gyro data
                gyroFunction(event);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                // copy new magnetometer data into magnet array
                System.arraycopy(event.values, 0, magnet, 0, 3);
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * The client is built only once, but connect runs on every call, which is how StartListeners
     * resumes after StopListeners.
     */
    void ConnectGoogleApi(Context ctx) {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(ctx)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        googleApiClient.connect();
    }

    /**
     * Synchronized on the helper, so the filter task's reset of gyroMatrix and gyroOrientation
     * cannot interleave with this update.
     */
    public synchronized void gyroFunction(SensorEvent event) {
        // don't start until first accelerometer/magnetometer orientation has been acquired
        if (accMagOrientation == null)
            return;

        // initialisation of the gyroscope based rotation matrix
        if (initState) {
            // Identity times the accelerometer/magnetometer rotation, so integration starts from
            // that absolute orientation rather than from zero.
            float[] initMatrix = Utils.getRotationMatrixFromOrientation(accMagOrientation);
            float[] test = new float[3];
            SensorManager.getOrientation(initMatrix, test);
            gyroMatrix = Utils.matrixMultiplication(gyroMatrix, initMatrix);
            initState = false;
        }

        // copy the new gyro values into the gyro array
        // convert the raw gyro data into a rotation vector
        float[] deltaVector = new float[4];
        // On the first event timestamp is 0, so deltaVector stays all zero;
        // getRotationMatrixFromVector turns that into the identity, leaving gyroMatrix unchanged.
        if (timestamp != 0) {
            final float dT = (event.timestamp - timestamp) * NS2S;
            System.arraycopy(event.values, 0, gyro, 0, 3);
            Utils.getRotationVectorFromGyro(gyro, deltaVector, dT / 2.0f);
        }

        // measurement done, save current time for next interval
        timestamp = event.timestamp;

        // convert rotation vector into rotation matrix
        float[] deltaMatrix = new float[9];
        SensorManager.getRotationMatrixFromVector(deltaMatrix, deltaVector);

        // apply the new rotation interval on the gyroscope based rotation matrix
        gyroMatrix = Utils.matrixMultiplication(gyroMatrix, deltaMatrix);

        // get the gyroscope based orientation from the rotation matrix
        SensorManager.getOrientation(gyroMatrix, gyroOrientation);
    }

    /**
     * Runs on the Timer thread every TIME_CONSTANT ms and is the only writer of fusedOrientation.
     */
    class calculateFusedOrientationTask
            extends TimerTask {
        public void run() {
            float oneMinusCoeff = 1.0f - FILTER_COEFFICIENT;

            // azimuth: on a jump over 60 degrees, follow the accelerometer/magnetometer reading
            if (Math.abs(accMagOrientation[0] - fusedOrientation[0]) > Math.PI / 3) {
                // Example: a jump from 0.0 to 1.5 rad exceeds pi/3 (about 1.047), so the result is
                // 0.98*1.5 + 0.02*0.0 = 1.47, close to the new reading.
                fusedOrientation[0] = FILTER_COEFFICIENT * accMagOrientation[0] + oneMinusCoeff * fusedOrientation[0];
            } else {
                // Normal case: gyro 1.00 and accMag 1.10 rad give 0.98 + 0.022 = 1.002, keeping
                // the gyro's smoothness with a slow pull toward the absolute reading.
                fusedOrientation[0] = FILTER_COEFFICIENT * gyroOrientation[0] + oneMinusCoeff * accMagOrientation[0];
            }

            // pitch
            fusedOrientation[1] = FILTER_COEFFICIENT * gyroOrientation[1] + oneMinusCoeff * accMagOrientation[1];

            // roll
            fusedOrientation[2] = FILTER_COEFFICIENT * gyroOrientation[2] + oneMinusCoeff * accMagOrientation[2];

            // The bearing is handed to the Handler's thread, not the timer thread; the azimuth in
            // radians becomes degrees in -180..180 before CheckBearingUpdate wraps it.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    UpdateCurrentBearing((float) Math.toDegrees(fusedOrientation[0]), null);
                }
            });
            // overwrite gyro matrix and orientation with fused orientation
            // to comensate gyro drift, not while a gyro reading updates them
            synchronized (LocationHelper.this) {
                // Restarting integration from the fused estimate on every cycle keeps gyroscope
                // error from accumulating.
                gyroMatrix = Utils.getRotationMatrixFromOrientation(fusedOrientation);
                System.arraycopy(fusedOrientation, 0, gyroOrientation, 0, 3);
            }
        }
    }

    /**
     * Receives each non-null location, and each bearing in degrees that passes CheckBearingUpdate.
     */
    public interface LocationChangedListener {
        void OnLocationChanged(Location loc);

        void OnBearingChanged(float bearing);
    }
}
