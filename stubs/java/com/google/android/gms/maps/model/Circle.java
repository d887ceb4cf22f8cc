// Stand-in for Google Play services maps: a circle the map keeps until cleared.
package com.google.android.gms.maps.model;

public final class Circle {
    private final double radius;
    private boolean visible = true;

    public Circle(CircleOptions options) {
        radius = options.getRadius();
    }

    public double getRadius() {
        return radius;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
