package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the house's home server, which these machines don't have. It answers json.php and
 * json_graph.php over HTTPS on this machine, computed on every request from a readings file whose
 * rows are "YYYY-MM-DD HH:MM,key,value" (blank lines and lines starting with # are skipped).
 *
 * json.php: the newest value of every key; daily, yearly and total get " Wh", pac " W", udc " V",
 * idc " A". json_graph.php?show=power|udc|idc|energy: the newest day's pac, udc, idc or daily rows
 * keyed "H:MM"; show=energyyear: the last daily value of each day of the newest year, keyed by day
 * of year; show=temperature&sensor=KEY: the newest day's rows of KEY, or of the 1-wire sensor
 * ("28." id) that KEY's newest value names. Rows whose value is not a number are left out of the
 * graphs. Any other show answers 404.
 */
public final class HomeServer {
    static final Map<String, String> UNITS = Map.of("daily", "Wh", "yearly", "Wh", "total", "Wh",
            "pac", "W", "udc", "V", "idc", "A");
    static final Map<String, String> SERIES = Map.of("power", "pac", "udc", "udc", "idc", "idc",
            "energy", "daily");

    record Row(String date, String time, String key, String value) {}

    public static HttpsServer start(int port, Path readings, Path keystore, char[] password)
            throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/json.php", ex -> answer(ex, json(status(read(readings)), true)));
        server.createContext("/json_graph.php", ex -> answer(ex, graph(read(readings), query(ex))));
        server.start();
        return server;
    }

    static List<Row> read(Path readings) throws IOException {
        List<Row> rows = new ArrayList<>();
        for (String line : Files.readAllLines(readings)) {
            String[] f = line.split(",", 3);
            if (f.length < 3 || line.startsWith("#") || f[0].length() < 16)
                continue;
            rows.add(new Row(f[0].substring(0, 10), f[0].substring(11, 16), f[1].trim(), f[2].trim()));
        }
        rows.sort(Comparator.comparing((Row r) -> r.date + r.time));
        return rows;
    }

    static Map<String, String> status(List<Row> rows) {
        Map<String, String> newest = new LinkedHashMap<>();
        for (Row r : rows)
            newest.put(r.key, r.value);
        newest.replaceAll((key, value) ->
                value.isEmpty() || !UNITS.containsKey(key) ? value : value + " " + UNITS.get(key));
        return newest;
    }

    static String graph(List<Row> rows, Map<String, String> query) {
        String show = query.getOrDefault("show", "");
        String today = rows.isEmpty() ? "" : rows.get(rows.size() - 1).date;
        String key = SERIES.get(show);
        boolean temperature = show.equals("temperature");
        if (temperature) {
            String sensor = query.getOrDefault("sensor", "");
            String named = status(rows).getOrDefault(sensor, "");
            key = named.startsWith("28.") ? named : sensor;
        }
        Map<String, String> points = new LinkedHashMap<>();
        if (show.equals("energyyear")) {
            for (Row r : rows)
                if (r.key.equals("daily") && r.date.startsWith(today.substring(0, 4)) && number(r.value))
                    points.put(Integer.toString(LocalDate.parse(r.date).getDayOfYear()), r.value);
            return json(points, false);
        }
        if (key == null)
            return null;
        for (Row r : rows)
            if (r.key.equals(key) && r.date.equals(today) && number(r.value))
                points.put(Integer.parseInt(r.time.substring(0, 2)) + r.time.substring(2), r.value);
        return json(points, temperature);
    }

    static boolean number(String value) {
        try {
            new BigDecimal(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Values are JSON strings, or bare numbers when quoted is false. */
    static String json(Map<String, String> values, boolean quoted) {
        StringBuilder sb = new StringBuilder("{");
        values.forEach((key, value) -> sb.append(sb.length() > 1 ? "," : "").append(quote(key))
                .append(':').append(quoted ? quote(value) : value));
        return sb.append('}').toString();
    }

    static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    public static void answer(HttpExchange ex, String body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }
}
