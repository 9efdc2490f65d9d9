/*
 * Runs as a sticky background service that sends device locations to PartnerManager. onCreate
 * builds a Google Play services client with the location API, connects it and arms a five-minute
 * watchdog. Once the client is connected, the stored error code is cleared and fused location
 * updates are requested every 20 seconds. Each location resets the watchdog and is forwarded
 * through updateLocation. A suspended or failed connection, missing permission or watchdog timeout
 * is reported through updateAvailability. onDestroy cancels the watchdog, removes updates and
 * disconnects.
 */
package ar.com.solbedor.partner.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import ar.com.solbedor.partner.api.PartnerManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class TrackerService extends Service {

    /**
     * Built in onCreate, which Android runs before onBind and onStartCommand, so later callbacks
     * use it directly.
     */
    private GoogleApiClient apiClient;
    /**
     * Set on every startLocationUpdates call, so a non-null value means an earlier listener
     * registration must be removed first.
     */
    private LocationRequest locationRequest;
    private Handler handler;
    /**
     * Holds the pending watchdog so it can be cancelled when a location arrives or the service is
     * destroyed.
     */
    private Runnable restartRunnable;

    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks(){
        @Override
        public void onConnectionSuspended(int cause) {
            // Reports unavailable, passing the suspension cause as the error code, the same shape
            // a connection failure uses.
            reportStatus(false, cause, true);
            Log.e("TRACKER", "No conecto");
        }

        @Override
        public void onConnected(Bundle bundle) {
            Log.i("TRACKER", "GoogleApiConectado");
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("SolbedorPreferences",Context.MODE_PRIVATE);
            // A value of 0 marks a healthy connection and overwrites any code stored under the
            // same key by onConnectionFailed.
            prefs.edit().putInt("GoogleApiError",0).apply();
            startLocationUpdates();
        }


    };

    private LocationListener locationCallback = new LocationListener() {
        @Override
        public void onLocationChanged(Location locationResult) {
            // Each fix moves the watchdog deadline to five minutes after this fix.
            scheduleRestart();
            PartnerManager pm = PartnerManager.getInstance(getApplicationContext());
            pm.updateLocation(locationResult);
        }
    };

    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener(){

        @Override
        public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {
            int errorCode = result.getErrorCode();
            Log.e("TRACKER","Fallo la conexion a google: "+errorCode+": "+result.getErrorMessage());
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("SolbedorPreferences",Context.MODE_PRIVATE);
            // Keeps the last Google API error code in SolbedorPreferences until onConnected resets
            // it to 0.
            prefs.edit().putInt("GoogleApiError",errorCode).apply();
            reportStatus(false,errorCode,true);
        }

    };

    // Restarts tracking when no location arrives within five minutes.
    private void scheduleRestart() {
        // The pending watchdog is cancelled before a new one is armed, so at most one stays
        // outstanding.
        if(handler != null){
            if(restartRunnable != null){
                handler.removeCallbacks(restartRunnable);
            }
        }
        restartRunnable = null;
        // The delay of 5*60*1000 is 300000 ms, five minutes, and the runnable is stored in
        // restartRunnable as it is posted.
        handler.postDelayed(restartRunnable = new Runnable() {
            @Override
            public void run() {
                reportStatus(false, 0, true);
                // Tracking starts over: the client connects again, so onConnected requests
                // updates anew, and the next watchdog is armed.
                apiClient.reconnect();
                scheduleRestart();
                // Exceptions from startService are ignored, so the watchdog can't crash the
                // service. The service is running here, so this only reaches onStartCommand.
                try {
                    startService(new Intent(getApplicationContext(), TrackerService.class));
                }
                catch (Exception e) {

                }
            }
        }, 5*60*1000);
    }
    /**
     * Forwards to PartnerManager.updateAvailability: a timeout sends (false, 0, true), and missing
     * permission sends (true, 0, false).
     */
    private void reportStatus(boolean disponible, int error, boolean error_humano) {
        PartnerManager pm = PartnerManager.getInstance(getApplicationContext());
        pm.updateAvailability(disponible, error, error_humano);
    }

    private void startLocationUpdates() {
        if (locationRequest != null){
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationCallback);
        }

        // A new request is built each time, asking for a fix about every 20000 ms at balanced
        // power accuracy.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(20000L);
        int locationCoarsePermision = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int locationFinePermision = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        // Either coarse or fine permission is enough, and tracking is skipped only when both are
        // denied.
        if ((locationFinePermision != PackageManager.PERMISSION_GRANTED) && (locationCoarsePermision != PackageManager.PERMISSION_GRANTED)) {
            Log.w("TRACKER", "NoTeniaPermisos");
            reportStatus(true, 0, false);
            return;
        }

        // The same locationCallback object is passed here and to both removeLocationUpdates calls,
        // so removal matches this registration.
        LocationServices.FusedLocationApi.requestLocationUpdates(this.apiClient, this.locationRequest, this.locationCallback);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding also starts a connection, and since null is returned, no binder is handed out.
        apiClient.connect();
        Log.i("TRACKER","BINDER");
        return null;
    }


    @Override
    public void onCreate() {
        handler = new Handler();
        Log.i("TRACKER","CREATE");
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(connectionCallbacks);
        builder.addOnConnectionFailedListener(connectionFailedListener);
        builder.addApi(LocationServices.API);
        this.apiClient = builder.build();
        // connect is asynchronous, so updates start only later in onConnected, or a failure
        // arrives in onConnectionFailed.
        this.apiClient.connect();

        // Arms the first watchdog, so a client that never connects or never delivers a location is
        // still reported after five minutes.
        scheduleRestart();
    }



    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.e("TRACKER","ON DESTROY");
        // Releases what onCreate and onConnected set up, so no update or watchdog outlives the
        // service.
        handler.removeCallbacks(restartRunnable);
        // FusedLocationApi calls need a connected client, so updates are removed only while
        // connected.
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationCallback);
        }
        apiClient.disconnect();

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i("TRACKER","ON START");
        // START_STICKY asks the system to recreate the service after it is killed, without
        // redelivering the intent.
        return START_STICKY;
    }
}
