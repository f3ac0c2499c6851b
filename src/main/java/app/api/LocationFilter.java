package app.api;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

/**
 * Forwards a fix to the receiver only when it is judged better than the last accepted one.
 */
public class LocationFilter
implements LocationListener {

    private LocationReceiver receiver;
    private Location lastLocation;
    
    public LocationFilter(LocationReceiver receiver) {
        this.receiver = receiver;
    }
    
    /**
     * After this, the next fix is always accepted.
     */
    public void clearLastLocation() {
        this.lastLocation = null;
    }
    
    @Override
    public void onLocationChanged(Location location) {
        // Determine whether one Location Reading is better than the current Location fix.
        String locStr = "Location manager! "
                + location.getProvider() + ":"
                + location.getLatitude() + ","
                + location.getLongitude() + ","
                + location.getAccuracy();
        Log.e("", locStr);
        boolean isBetterLocation;
        if (lastLocation == null) {
            // A new location is always better than no location
            isBetterLocation = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - lastLocation.getTime();
            // The two-minute window is 1000 * 60 * 2 = 120000 ms.
            boolean isSignificantlyNewer = timeDelta >= LocationReceiver.TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -LocationReceiver.TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been two minutes or more since the current location, use the new location
            if (isSignificantlyNewer) {
                isBetterLocation = true;
            // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                isBetterLocation = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - lastLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // Worse by more than 200 m.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        lastLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    isBetterLocation = true;
                } else if (isNewer && !isLessAccurate) {
                    isBetterLocation = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetterLocation = true;
                } else {
                    isBetterLocation = false;
                }
            }
        }
        // Only accepted fixes replace lastLocation, so rejected ones never move the baseline.
        if (isBetterLocation) {
            this.lastLocation = location;
            this.receiver.updateLocation(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        
    }
    
    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
