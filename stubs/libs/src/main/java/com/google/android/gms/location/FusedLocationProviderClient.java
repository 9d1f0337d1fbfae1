// Stand-in for Google Play services' fused location provider: answers from the platform
// LocationManager's GPS and network providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last-known fix of the providers, or null. */
    @SuppressWarnings("MissingPermission")
    public Task<Location> getLastLocation() {
        Location best = null;
        for (String p : PROVIDERS) {
            Location l = manager.getLastKnownLocation(p);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return Tasks.forResult(best);
    }

    /** Delivers fixes of the first enabled provider until request's numUpdates are given. */
    @SuppressWarnings("MissingPermission")
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        for (String p : PROVIDERS) {
            if (!manager.isProviderEnabled(p)) continue;
            manager.requestLocationUpdates(p, request.getInterval(), 0f, new LocationListener() {
                int left = request.getNumUpdates();

                @Override public void onLocationChanged(Location location) {
                    if (--left <= 0) manager.removeUpdates(this);
                    callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
                }
            }, looper);
            break;
        }
        return Tasks.forResult(null);
    }
}
