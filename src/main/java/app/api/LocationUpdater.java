/*
 * Passes device locations from the Google Play services fused provider to a LocationReceiver once
 * a GoogleApiClient connects. The caller sets the client and the mode before connecting. In mode 0
 * it reads the last known location once, reports it only if LocationReceiver.isBetterLocation
 * prefers it over the stored one, and then disconnects. In mode 1 it subscribes to updates, and
 * each update goes to the callback unfiltered. clearLocation forgets the stored location used by
 * that comparison.
 */
package app.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import java.util.Objects;

public class LocationUpdater implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private LocationReceiver callback;
    private Context context;
    private Location lastLocation;
    private GoogleApiClient apiClient;
    /**
     * 0 means a single read and 1 means continuous updates. Any other value makes onConnected do
     * nothing.
     */
    private short mode = 0;

    public LocationUpdater(LocationReceiver callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    public void clearLocation() {
        this.lastLocation = null;
    }

    public void setApiClient(GoogleApiClient client) {
        this.apiClient = client;
    }

    public void setMode(short mode) {
        this.mode = mode;
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (mode == 0) {
            // With neither permission granted it returns without a callback and without calling
            // apiClient.disconnect().
            if (
                ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }

            FusedLocationProviderApi fusedApi = LocationServices.FusedLocationApi;
            // Throws NullPointerException if fusedApi is null.
            Objects.requireNonNull(fusedApi);
            Location location = null;

            try {
                // Any exception leaves location null, which is reported to the callback as no location.
                location = fusedApi.getLastLocation(this.apiClient);
            }
            catch(Exception e) {

            }

            if (location != null) {
                Log.e("", "Google play location! " + location.getLatitude() + "," + location.getLongitude() + "," + location.getAccuracy());
                // lastLocation changes only when a fix wins this comparison, so a worse fix is
                // neither stored nor reported.
                if (LocationReceiver.isBetterLocation(location, this.lastLocation)) {
                    this.lastLocation = location;
                    this.callback.onLocationResult(location);
                }
            }
            else {
                Log.e("", "Google play location not available!");
                this.callback.onLocationResult(null);
            }

            // The disconnect runs after both the found and not-found cases, which ends the
            // one-shot session.
            this.apiClient.disconnect();
        }
        else if (mode == 1) {
            // Unlike mode 0, the client is left connected, so onLocationChanged keeps receiving
            // fixes.
            LocationServices.FusedLocationApi.requestLocationUpdates(this.apiClient, null, this);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The failure is only logged, and the callback is not told.
        Log.e("location service", "Connection failed");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e("location service", "Susspend");
    }

    @Override
    public void onLocationChanged(Location loc) {
        Log.e("", "Google play update location!");
        // Updates skip isBetterLocation and leave lastLocation unchanged.
        this.callback.onLocationResult(loc);
    }


}
