// Stand-in for Google Play services (not served by any registry here; the real one needs the Play services app).
// Hands on to LocationManager's GPS provider: one registration per callback, each fix wrapped in a
// LocationResult. Every fix is handed on (no minimum time); the app throttles what it saves.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationListener> registered = new WeakHashMap<>();
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        if (registered.containsKey(callback)) return;
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        registered.put(callback, listener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = registered.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
    }
}
