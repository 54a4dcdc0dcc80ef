/*
 * Fetches a driving route from the directions web service as XML and flattens it into a list of
 * map points. getDocument makes the blocking HTTP call and DOM parse. getDirection walks each step
 * of the returned document and uses decodePoly to expand the step's encoded polyline. The helpers
 * read the text of the first matching descendant, so the code relies on the element layout the
 * service returns.
 */
package com.veltaren.motolive.utils;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Driving route between two points from the directions server. Blocking: call it off the main thread.
 */
public class GMapV2Direction {

    public static final String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/xml";

    /**
     * Returns null when the route can't be fetched or read.
     */
    public Document getDocument(LatLng start, LatLng end) {
        // Coordinates are concatenated as plain doubles; units=metric and mode=driving fix the
        // kind of route requested.
        String url = DIRECTIONS_URL + "?origin=" + start.latitude + "," + start.longitude
                + "&destination=" + end.latitude + "," + end.longitude
                + "&sensor=false&units=metric&mode=driving";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // getInputStream throws for an HTTP error status, which lands in the catch below and
            // yields null.
            InputStream in = connection.getInputStream();
            try {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(">> DIRECTIONS", "erro ao buscar rota: " + e.getMessage());
            return null;
        } finally {
            // Runs on success and failure alike, after the stream has been closed.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Each step's start, its decoded polyline and its end, in order; empty without a document.
     */
    public ArrayList<LatLng> getDirection(Document doc) {
        ArrayList<LatLng> points = new ArrayList<>();
        if (doc == null) {
            return points;
        }
        NodeList steps = doc.getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            Element step = (Element) steps.item(i);
            points.add(getLocation(step, "start_location"));
            Element polyline = (Element) step.getElementsByTagName("polyline").item(0);
            points.addAll(decodePoly(getText(polyline, "points")));
            points.add(getLocation(step, "end_location"));
        }
        return points;
    }

    private LatLng getLocation(Element parent, String tag) {
        Element location = (Element) parent.getElementsByTagName(tag).item(0);
        return new LatLng(Double.parseDouble(getText(location, "lat")), Double.parseDouble(getText(location, "lng")));
    }

    private String getText(Element parent, String tag) {
        return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    private ArrayList<LatLng> decodePoly(String encoded) {
        ArrayList<LatLng> poly = new ArrayList<>();
        // lat and lng accumulate across the whole string because each encoded pair is a difference
        // from the previous point; they restart at 0 on every call, and there is one call per
        // step.
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int b, shift = 0, result = 0;
                do {
                    // Each character minus 63 is a 6-bit chunk: the low 5 bits are data, added
                    // least significant first, and 0x20 marks that another chunk follows.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Undoes the zigzag sign folding: an even value v means v/2 and an odd one means
                // -(v+1)/2. E.g. "A@" gives chunks 2 and 1, so deltas +1 and -1 and the point
                // (0.00001, -0.00001).
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            // The values are in units of 1e-5 degrees, hence the division.
            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }
}
