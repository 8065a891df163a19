/*
 * Reads the device location once, at construction, through LocationManager. getLocation checks
 * provider status and permission, registers this object for network and/or GPS updates, and caches
 * the last known fix in lastLocation, latitude and longitude. The listener callbacks are empty, so
 * the cached values only change when getLocation runs again. getLatitude and getLongitude re-read
 * lastLocation, and stopUsingGPS unregisters the listener. The object is created with new and a
 * caller-supplied Context, even though it extends Service.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class GPSTracker extends Service implements LocationListener {

    /**
     * All system-service and permission calls go through this context rather than through the
     * Service itself.
     */
    public final Context mContext;
    // Minimum milliseconds between location update.
    public static final long MIN_TIME_BW_UPDATES = 1000 * 60;
    // Minimum meters between location update.
    public static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
    // Flag for GPS status
    public boolean gpsEnabled = false;
    // Flag for network status
    public boolean networkEnabled = false;
    // Location status
    public boolean locationAvailable = false;
    // Location
    public Location lastLocation;
    // Latitude
    public double latitude;
    // Longitude
    public double longitude;
    // Declaring a Location Manager
    public LocationManager locationManager;

    /**
     * Fetches a location immediately. Without permission, lastLocation stays null and the
     * coordinates stay 0.0.
     */
    public GPSTracker(Context context) {
        this.mContext = context;
        getLocation();
    }

    /**
     * Determine if location services are available
     *
     * @return True if the device has location services
     */
    public boolean canGetLocation() {
        return this.locationAvailable;
    }

    /**
     * Get the current latitude
     *
     * @return The device's current latitude
     */
    public double getLatitude() {
        // Falls back to the last cached latitude, which is 0.0 if no fix was ever read.
        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
        }

        // return latitude
        return latitude;
    }

    /**
     * Get the current location
     *
     * @return The device's current location
     */
    public Location getLocation() {
        try {
            locationManager = (LocationManager) this.mContext
                    .getSystemService(LOCATION_SERVICE);

            // Get GPS status
            gpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // Get network status
            networkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Returns null only when both permissions are missing, so either permission on its own
            // is enough to continue. locationAvailable keeps its previous value in this case.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // No location permission granted
                return null;
            }
            // With neither provider enabled, nothing is registered and the method returns whatever
            // lastLocation already held.
            if (!gpsEnabled && !networkEnabled) {
                // No network provider is enabled
            } else {
                this.locationAvailable = true;
                // The network provider is tried first, and its last known fix takes precedence
                // over GPS.
                if (networkEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Log.d("Network", "Network");
                    if (locationManager != null) {
                        lastLocation = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (lastLocation != null) {
                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                        }
                    }
                }
                // If GPS enabled, get latitude/longitude using GPS Services
                if (gpsEnabled) {
                    // GPS is registered and queried only when the network step left lastLocation
                    // null. So with both providers enabled and a network fix, no GPS listener is
                    // added.
                    if (lastLocation == null) {
                        {
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                    MIN_TIME_BW_UPDATES,
                                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                            Log.d("GPS Enabled", "GPS Enabled");
                            if (locationManager != null) {
                                lastLocation = locationManager
                                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (lastLocation != null) {
                                    latitude = lastLocation.getLatitude();
                                    longitude = lastLocation.getLongitude();
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception, such as a SecurityException from the location calls, is printed, and
            // the cached lastLocation is returned.
            e.printStackTrace();
        }

        // May be null if no provider had a last known fix.
        return lastLocation;
    }

    /**
     * Get the current longitude
     *
     * @return The device's current longitude
     */
    public double getLongitude() {
        if (lastLocation != null) {
            longitude = lastLocation.getLongitude();
        }
        return longitude;
    }

    /**
     * Stop listening for updates
     */
    public void stopUsingGPS() {
        // Without location permission the listener is left registered, because removeUpdates is
        // skipped.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // No location permission granted
            return;
        }
        if (locationManager != null)
            locationManager.removeUpdates(GPSTracker.this);
    }

    /**
     * Updates are delivered here but discarded, so the cached coordinates do not follow movement.
     */
    @Override
    public void onLocationChanged(Location location) {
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

    /**
     * Returns null, so the service cannot be bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
