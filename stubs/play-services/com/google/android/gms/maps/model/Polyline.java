// Stand-in for Google Play services (not served by any registry here; the real one needs the Play services app).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final PolylineOptions options;
    private List<LatLng> points = new ArrayList<>();

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
