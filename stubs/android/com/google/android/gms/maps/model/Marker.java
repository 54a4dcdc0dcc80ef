// Stands in for the maps library's Marker: a marker placed on the map, moved by setPosition.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Marker {
    private final List<LatLng> positions;
    private final int index;
    private final View view;

    public Marker(List<LatLng> positions, int index, View view) {
        this.positions = positions;
        this.index = index;
        this.view = view;
    }

    public void setPosition(LatLng position) {
        positions.set(index, position);
        view.invalidate();
    }

    public LatLng getPosition() {
        return positions.get(index);
    }
}
