/*
 * Combines two position sources for one listener. startUpdates checks permission, clears any
 * earlier run, registers a LocationFilter with the present and enabled GPS and network providers
 * on the main looper, and, when Play services report success, connects a GoogleApiClient with a
 * LocationUpdater as its callbacks. Fixes come back through updateLocation or onLocationResult,
 * which pass latitude and longitude on; stopUpdates undoes both registrations, and
 * isBetterLocation is the shared rule for choosing between two fixes.
 */
package app.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * Finds the device's position for a screen: the platform providers (GPS and network) report
 * through a LocationFilter, and where Google Play services are present a LocationUpdater reads the
 * fused last location once. Each accepted fix goes to the listener as latitude and longitude.
 */
public class LocationReceiver {

    /** The screen's side: gets each accepted fix. */
    public interface Listener {
        /**
         * Fixes arrive here and go on to onLocation by default, so a screen may override either
         * one; left alone, both do nothing.
         */
        default void onLocationChanged(double lat, double lng) {
            onLocation(lat, lng);
        }

        default void onLocation(double lat, double lng) {
        }
    }

    /** Fixes closer in time than this are compared by accuracy. */
    static final int TWO_MINUTES = 1000 * 60 * 2;

    private final Context context;
    private final Listener listener;
    /**
     * Non-null only while platform updates are registered; stopUpdates needs it to unregister the
     * same listener.
     */
    private LocationFilter filter;
    private GoogleApiClient apiClient;

    public LocationReceiver(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Starts listening; does nothing without a location permission. */
    public void startUpdates() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Clearing the earlier run first means a second startUpdates leaves one filter and one
        // client, not two of each delivering fixes.
        stopUpdates();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            filter = new LocationFilter(this);
            // A provider the device lacks or has switched off is skipped; each one kept reports at
            // most every 5 seconds and only after a 10 m move, and with neither kept only the Play
            // services path can deliver.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.getAllProviders().contains(provider) && manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, 5000L, 10f, filter, Looper.getMainLooper());
                }
            }
        }
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            LocationUpdater updater = new LocationUpdater(this, context);
            updater.setMode((short) 0);
            apiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(updater)
                    .addOnConnectionFailedListener(updater)
                    .build();
            // Set after build because the builder already needed the updater as its callbacks;
            // connect comes last so the updater holds the client before any callback.
            updater.setApiClient(apiClient);
            apiClient.connect();
        }
    }

    /** Stops every update started by startUpdates. */
    public void stopUpdates() {
        if (filter != null) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                manager.removeUpdates(filter);
            }
            filter = null;
        }
        if (apiClient != null) {
            apiClient.disconnect();
            apiClient = null;
        }
    }

    /** A fix accepted by the LocationFilter. */
    public void updateLocation(Location location) {
        listener.onLocationChanged(location.getLatitude(), location.getLongitude());
    }

    /** The LocationUpdater's result; null when no location is known. */
    public void onLocationResult(Location location) {
        // A null result, no location known, is dropped rather than passed on.
        if (location != null) {
            listener.onLocationChanged(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Whether the new fix should replace the last one: any fix beats none; a fix two minutes newer
     * wins, one two minutes older loses; otherwise the more accurate one wins, and a newer one that
     * is not less accurate (or from the same provider, less accurate by at most 200 m) wins.
     */
    public static boolean isBetterLocation(Location location, Location lastLocation) {
        if (lastLocation == null) {
            return true;
        }
        // Example: a fix 3 minutes newer gives 180000 ms, at least 120000, and wins at once; one 3
        // minutes older loses whatever its accuracy. Equal times make isNewer false, so only a
        // strictly more accurate fix wins.
        long timeDelta = location.getTime() - lastLocation.getTime();
        boolean isNewer = timeDelta > 0;
        if (timeDelta >= TWO_MINUTES) {
            return true;
        } else if (timeDelta < -TWO_MINUTES) {
            return false;
        }
        // Accuracy is a radius in metres, so larger is worse; the cast truncates, e.g. 35.9
        // against 10 gives 25: less accurate, but not significantly.
        int accuracyDelta = (int) (location.getAccuracy() - lastLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        String provider = location.getProvider();
        // Two fixes without a provider count as the same provider.
        boolean isFromSameProvider = provider == null ? lastLocation.getProvider() == null : provider.equals(lastLocation.getProvider());
        return isMoreAccurate
                || (isNewer && !isLessAccurate)
                || (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
    }
}
