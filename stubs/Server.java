// Stand-in for the air-quality data service that the app reads (https://air.utah.gov/phoneApp.php),
// which can't be reached here. It serves only the requests the app makes, computed from stations.txt:
//   p=station&id=ID, p=gps&lat=..&long=.. (nearest station), p=allstationlist, p=educ (legend page),
//   p=trend&id=WEBSITEID (a station's readings page).
// Run: java stubs/Server.java [port] (443 by default, as root), with the self-signed certificate for
// air.utah.gov in stubs/air.p12; the app's JVM maps the host name to this machine (stubs/hosts).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {
    static final Path DIR = Path.of(System.getProperty("stubs.dir", "stubs"));

    /** Severity categories: name, colour (r,g,b and hex), upper bound for ozone (ppm) and PM2.5 (ug/m3), action. */
    static final Object[][] CATEGORIES = {
        {"Good", "0,228,0", "00E400", 0.054, 9.0, "Unrestricted"},
        {"Moderate", "255,255,0", "FFFF00", 0.070, 35.4, "Voluntary"},
        {"Unhealthy for Sensitive Groups", "255,126,0", "FF7E00", 0.085, 55.4, "Voluntary"},
        {"Unhealthy", "255,0,0", "FF0000", 0.105, 125.4, "Mandatory"},
        {"Very Unhealthy", "143,63,151", "8F3F97", 0.200, 225.4, "Mandatory"},
        {"Hazardous", "126,0,35", "7E0023", Double.MAX_VALUE, Double.MAX_VALUE, "Mandatory"},
    };

    public static void main(String[] args) throws Exception {
        char[] password = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR.resolve("air.p12").toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(args.length > 0 ? Integer.parseInt(args[0]) : 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/phoneApp.php", Server::handle);
        server.start();
        System.out.println("air-quality stub serving on port " + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        String type = "application/json";
        String body;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            List<String[]> stations = stations();
            String page = query.getOrDefault("p", "");
            switch (page) {
                case "station" -> body = stationReply(find(stations, 0, query.get("id")), true);
                case "gps" -> body = stationReply(nearest(stations, Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("long"))), true);
                case "allstationlist" -> {
                    List<String> all = new ArrayList<>();
                    for (String[] s : stations) all.add(stationReply(s, false));
                    body = "{\"allstationlist\":[" + String.join(",", all) + "]}";
                }
                case "educ" -> { body = legend(); type = "text/html"; }
                case "trend" -> { body = trend(find(stations, 1, query.get("id"))); type = "text/html"; }
                default -> throw new IllegalArgumentException("unknown page " + page);
            }
        } catch (RuntimeException e) {
            status = 404;
            type = "text/plain";
            body = "not found: " + e.getMessage();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** Read again on every request, so a changed reading shows in the next reply. */
    static List<String[]> stations() throws java.io.IOException {
        List<String[]> stations = new ArrayList<>();
        for (String line : Files.readAllLines(DIR.resolve("stations.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) stations.add(line.split("\\|", -1));
        }
        return stations;
    }

    static String[] find(List<String[]> stations, int field, String id) {
        for (String[] s : stations) if (s[field].equals(id)) return s;
        throw new IllegalArgumentException("no station " + id);
    }

    static String[] nearest(List<String[]> stations, double lat, double lon) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] s : stations) {
            double dLat = Double.parseDouble(s[5]) - lat;
            double dLon = (Double.parseDouble(s[6]) - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) { bestDistance = distance; best = s; }
        }
        return best;
    }

    static Object[] category(double value, int bound) {
        for (Object[] c : CATEGORIES) if (value <= (double) c[bound]) return c;
        return CATEGORIES[CATEGORIES.length - 1];
    }

    static Object[] severity(String name) {
        for (Object[] c : CATEGORIES) if (c[0].equals(name)) return c;
        throw new IllegalArgumentException("no severity " + name);
    }

    static String arrow(double value, double previous) {
        return value > previous ? "up_red" : value < previous ? "down_green" : "unchange_gray";
    }

    static String reading(String value, String previous, int bound, String unit, String format) {
        double v = Double.parseDouble(value);
        Object[] c = category(v, bound);
        return "{\"value\":" + json(String.format(Locale.US, format, v)) + (unit == null ? "" : ",\"unit\":" + json(unit))
            + ",\"color\":" + json((String) c[1]) + ",\"colorHex\":" + json((String) c[2])
            + ",\"arrow\":" + json(arrow(v, Double.parseDouble(previous))) + ",\"range\":" + json((String) c[0]) + "}";
    }

    /** The station's reply; "station" is an array for p=station and p=gps, an object in the full list. */
    static String stationReply(String[] s, boolean stationArray) {
        String station = "{\"id\":" + json(s[0]) + ",\"websiteId\":" + json(s[1]) + ",\"name\":" + json(s[2])
            + ",\"label\":" + json(s[3]) + ",\"latitude\":" + json(s[5]) + ",\"longitude\":" + json(s[6])
            + ",\"region\":" + json(s[4]) + "}";
        List<String> days = new ArrayList<>();
        for (String day : s[15].isEmpty() ? new String[0] : s[15].split(";")) {
            String[] dateSeverity = day.split(" ", 2);
            LocalDate date = LocalDate.parse(dateSeverity[0]);
            days.add("{\"date\":" + json(dateSeverity[0])
                + ",\"dayOfWeek\":" + json(date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US))
                + ",\"severity\":" + json(dateSeverity[1]) + ",\"action\":" + json((String) severity(dateSeverity[1])[5])
                + ",\"message\":" + json(s[16]) + "}");
        }
        return "{\"station\":" + (stationArray ? "[" + station + "]" : station)
            + ",\"parameters\":{\"ozone\":" + reading(s[8], s[9], 3, "ppm", "%.3f")
            + ",\"pm25\":" + reading(s[10], s[11], 4, null, "%.1f")
            + ",\"temperature\":" + Integer.parseInt(s[12]) + ",\"wind_speed\":" + Double.parseDouble(s[13])
            + ",\"wind_dir\":" + json(s[14]) + "}"
            + ",\"seasonalParameter\":" + json(s[7]) + ",\"forecast\":[" + String.join(",", days) + "]}";
    }

    static String legend() {
        StringBuilder html = new StringBuilder("<html><body><h2>Air quality categories</h2><table>"
            + "<tr><th>Category</th><th>Ozone (ppm)</th><th>PM2.5 (&micro;g/m&sup3;)</th><th>Action</th></tr>");
        double ozoneLow = 0, pmLow = 0;
        for (Object[] c : CATEGORIES) {
            double ozoneHigh = (double) c[3], pmHigh = (double) c[4];
            html.append("<tr style=\"background:#").append(c[2]).append("\"><td>").append(c[0]).append("</td><td>")
                .append(ozoneHigh == Double.MAX_VALUE ? String.format(Locale.US, "above %.3f", ozoneLow - 0.001) : String.format(Locale.US, "%.3f - %.3f", ozoneLow, ozoneHigh))
                .append("</td><td>")
                .append(pmHigh == Double.MAX_VALUE ? String.format(Locale.US, "above %.1f", pmLow - 0.1) : String.format(Locale.US, "%.1f - %.1f", pmLow, pmHigh))
                .append("</td><td>").append(c[5]).append("</td></tr>");
            ozoneLow = ozoneHigh + 0.001;
            pmLow = pmHigh + 0.1;
        }
        return html.append("</table><p>Unrestricted: no limits on burning or driving. Voluntary: cut burning and driving. "
            + "Mandatory: no wood or coal burning.</p></body></html>").toString();
    }

    static String trend(String[] s) {
        return "<html><body><h2>" + s[3] + " - " + s[2] + "</h2><table><tr><th></th><th>Now</th><th>Before</th><th>Category</th></tr>"
            + "<tr><td>Ozone (ppm)</td><td>" + s[8] + "</td><td>" + s[9] + "</td><td>" + category(Double.parseDouble(s[8]), 3)[0] + "</td></tr>"
            + "<tr><td>PM2.5 (&micro;g/m&sup3;)</td><td>" + s[10] + "</td><td>" + s[11] + "</td><td>" + category(Double.parseDouble(s[10]), 4)[0] + "</td></tr>"
            + "</table><p>" + s[12] + "&deg; F, wind " + s[13] + " mph " + s[14] + "</p></body></html>";
    }

    static String json(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : text.toCharArray()) {
            if (ch == '"' || ch == '\\') out.append('\\').append(ch);
            else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
            else out.append(ch);
        }
        return out.append('"').toString();
    }
}
