// Stand-in for Google Play services (not served by any registry here; the real one needs the Play services app).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
