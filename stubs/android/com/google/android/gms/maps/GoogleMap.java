// Stands in for the maps library's GoogleMap: keeps the added lines and markers and draws them
// as plain lines and images in its fragment's view, scaled to the camera's bounds.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    private final View view;
    private final List<LatLng[]> lines = new ArrayList<>();
    private final List<float[]> lineStyles = new ArrayList<>();
    private final List<LatLng> markers = new ArrayList<>();
    private final List<Integer> markerIcons = new ArrayList<>();
    private CameraUpdate camera;

    GoogleMap(View view) {
        this.view = view;
    }

    public void addPolyline(PolylineOptions options) {
        lines.add(options.getPoints().toArray(new LatLng[0]));
        lineStyles.add(new float[]{options.getWidth(), options.getColor()});
        view.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        markers.add(options.getPosition());
        markerIcons.add(options.getIcon() == null ? 0 : options.getIcon().resourceId);
        view.invalidate();
        return new Marker(markers, markers.size() - 1, view);
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
        view.invalidate();
    }

    void draw(Canvas canvas) {
        canvas.drawColor(0xffe8e4d8);
        double s = 90, n = -90, w = 180, e = -180;
        int pad = 0;
        List<LatLng> all = new ArrayList<>(markers);
        for (LatLng[] line : lines) Collections.addAll(all, line);
        if (camera != null) {
            all.clear();
            all.add(camera.bounds.southwest);
            all.add(camera.bounds.northeast);
            pad = camera.padding;
        }
        if (all.isEmpty()) return;
        for (LatLng p : all) {
            s = Math.min(s, p.latitude);
            n = Math.max(n, p.latitude);
            w = Math.min(w, p.longitude);
            e = Math.max(e, p.longitude);
        }
        float cx = canvas.getWidth() / 2f, cy = canvas.getHeight() / 2f;
        double scale = Math.min(Math.max(canvas.getWidth() - 2 * pad, 1) / Math.max(e - w, 1e-9),
                Math.max(canvas.getHeight() - 2 * pad, 1) / Math.max(n - s, 1e-9));
        double midLat = (s + n) / 2, midLng = (w + e) / 2;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < lines.size(); i++) {
            LatLng[] line = lines.get(i);
            paint.setStrokeWidth(lineStyles.get(i)[0]);
            paint.setColor((int) lineStyles.get(i)[1]);
            for (int j = 1; j < line.length; j++) {
                canvas.drawLine(x(line[j - 1], cx, midLng, scale), y(line[j - 1], cy, midLat, scale),
                        x(line[j], cx, midLng, scale), y(line[j], cy, midLat, scale), paint);
            }
        }
        for (int i = 0; i < markers.size(); i++) {
            float x = x(markers.get(i), cx, midLng, scale), y = y(markers.get(i), cy, midLat, scale);
            int icon = markerIcons.get(i);
            Bitmap bitmap = icon == 0 ? null : BitmapFactory.decodeResource(view.getResources(), icon);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, y - bitmap.getHeight(), null);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(x, y, 12, paint);
            }
        }
    }

    private static float x(LatLng p, float cx, double midLng, double scale) {
        return (float) (cx + (p.longitude - midLng) * scale);
    }

    private static float y(LatLng p, float cy, double midLat, double scale) {
        return (float) (cy - (p.latitude - midLat) * scale);
    }
}
