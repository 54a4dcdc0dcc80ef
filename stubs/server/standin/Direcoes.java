// Stand-in for Google's directions server (XML output): a driving route along an L-shaped path between the two points.
package standin;

import java.util.Locale;

/**
 * Builds a Directions-style XML answer from straight lines, not roads. Unlike Google's service,
 * which also geocodes place names, it accepts only "lat,lng" pairs and gives INVALID_REQUEST for
 * anything else. The route is always four steps through the corner at the origin's latitude and
 * the destination's longitude, with no instructions.
 */
final class Direcoes {
    private static final double VELOCIDADE = 30 / 3.6; // m/s

    /** "lat,lng" -> {lat, lng}; IllegalArgumentException when it isn't one. */
    static double[] ponto(String s) {
        String[] p = s == null ? new String[0] : s.split(",");
        if (p.length != 2) throw new IllegalArgumentException("not lat,lng: " + s);
        double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
        if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) throw new IllegalArgumentException("out of range: " + s);
        return new double[]{lat, lng};
    }

    /** Great-circle distance in metres. */
    static double metros(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static String xml(String origin, String destination) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n");
        double[] o, d;
        try {
            o = ponto(origin);
            d = ponto(destination);
        } catch (RuntimeException e) {
            return x.append(" <status>INVALID_REQUEST</status>\n</DirectionsResponse>\n").toString();
        }
        double[] canto = {o[0], d[1]};
        double[][] pts = {o, meio(o, canto), canto, meio(canto, d), d};
        StringBuilder steps = new StringBuilder();
        double total = 0;
        for (int i = 0; i < 4; i++) {
            double m = metros(pts[i], pts[i + 1]);
            total += m;
            steps.append("   <step>\n").append(local("start_location", pts[i])).append(local("end_location", pts[i + 1]))
                    .append("    <polyline><points>").append(codificar(pts[i], meio(pts[i], pts[i + 1]), pts[i + 1]))
                    .append("</points></polyline>\n").append(medidas(m)).append("   </step>\n");
        }
        return x.append(" <status>OK</status>\n <route>\n  <leg>\n").append(steps).append(medidas(total))
                .append(local("start_location", o)).append(local("end_location", d)).append("  </leg>\n </route>\n</DirectionsResponse>\n").toString();
    }

    private static double[] meio(double[] a, double[] b) {
        return new double[]{(a[0] + b[0]) / 2, (a[1] + b[1]) / 2};
    }

    private static String local(String tag, double[] p) {
        return String.format(Locale.US, "    <%s><lat>%.7f</lat><lng>%.7f</lng></%s>\n", tag, p[0], p[1], tag);
    }

    /**
     * Times assume a steady 30 km/h rather than roads or traffic: 1500 m gives 180 s, "3 mins" and
     * "1.5 km".
     */
    private static String medidas(double m) {
        long s = Math.round(m / VELOCIDADE), min = Math.max(1, Math.round(s / 60.0));
        String km = m < 1000 ? Math.round(m) + " m" : String.format(Locale.US, "%.1f km", m / 1000);
        return "    <duration><value>" + s + "</value><text>" + min + (min == 1 ? " min" : " mins") + "</text></duration>\n"
                + "    <distance><value>" + Math.round(m) + "</value><text>" + km + "</text></distance>\n";
    }

    /** The encoded polyline algorithm format (its characters need no XML escaping). */
    static String codificar(double[]... pts) {
        StringBuilder sb = new StringBuilder();
        long lat0 = 0, lng0 = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            numero(sb, lat - lat0);
            numero(sb, lng - lng0);
            lat0 = lat;
            lng0 = lng;
        }
        return sb.toString();
    }

    private static void numero(StringBuilder sb, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
