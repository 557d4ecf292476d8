// Stand-in for Google Play services (not served by any registry here; the real one needs the Play services app).
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }
}
