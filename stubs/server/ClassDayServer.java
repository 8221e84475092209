/*
 * Stand-in for the Class Day server, which can't be had here. It serves the one call the app makes,
 * GET https://classday.example/api/widget, on 127.0.0.1:443 (the test JVM's hosts file points
 * classday.example there), with the certificate in the trust store that the tests name. The
 * payload is computed from stubs/classday-data.json, against the current time in Asia/Kolkata: a
 * missing or unknown sid cookie gets 401.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClassDayServer {
    private static final ZoneId IST = ZoneId.of("Asia/Kolkata");
    private static final String[] EMOJI = {"", "\u26a0\ufe0f", "\u26d4", "\u274c"};
    private static HttpsServer server;

    private ClassDayServer() {}

    /** Starts the stand-in once per JVM; the key store is the trust store the JVM is given. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/widget", ClassDayServer::widget);
        server.start();
    }

    private static void widget(HttpExchange exchange) throws IOException {
        JSONObject student = null;
        byte[] body;
        try {
            JSONObject data = new JSONObject(Files.readString(Paths.get("stubs/classday-data.json")));
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            for (String part : cookie == null ? new String[0] : cookie.split(";")) {
                part = part.trim();
                if (part.startsWith("sid=")) student = data.optJSONObject(part.substring(4));
            }
            body = student == null ? new byte[0] : payload(student).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(student == null ? 401 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The section, each course's standing, and the coming week's classes in start order. */
    private static JSONObject payload(JSONObject student) throws JSONException {
        JSONObject standing = new JSONObject();
        JSONArray courses = new JSONArray();
        JSONArray records = student.getJSONArray("courses");
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            JSONObject course = new JSONObject(record, new String[] {"code", "name", "prof"})
                    .put("known", record.has("allowed"));
            if (record.has("allowed")) {
                int allowed = record.getInt("allowed"), missed = record.getInt("missed");
                int level = Math.min(3, Math.max(0, missed - allowed));
                course.put("allowed", allowed).put("left", Math.max(0, allowed - missed))
                        .put("level", level).put("emoji", EMOJI[level]);
            }
            courses.put(new JSONObject(course, new String[] {"code", "known", "allowed", "left", "level", "emoji"}));
            standing.put(record.getString("code"), course);
        }

        long now = System.currentTimeMillis();
        LocalDate today = LocalDate.now(IST);
        List<JSONObject> upcoming = new ArrayList<>();
        JSONArray timetable = student.getJSONArray("timetable");
        for (int day = 0; day < 7; day++) {
            LocalDate date = today.plusDays(day);
            for (int i = 0; i < timetable.length(); i++) {
                JSONObject slot = timetable.getJSONObject(i);
                if (DayOfWeek.valueOf(slot.getString("day")) != date.getDayOfWeek()) continue;
                long start = millis(date, slot.getString("start")), end = millis(date, slot.getString("end"));
                if (end <= now) continue;
                JSONObject course = standing.getJSONObject(slot.getString("code"));
                upcoming.add(new JSONObject(course, new String[] {"prof", "known", "allowed", "left", "level", "emoji"})
                        .put("start", start).put("end", end).put("course", course.getString("name"))
                        .put("status", slot.getString("status")));
            }
        }
        upcoming.sort(Comparator.comparingLong(s -> s.optLong("start")));
        return new JSONObject().put("section", student.getString("section"))
                .put("courses", courses).put("upcoming", new JSONArray(upcoming));
    }

    private static long millis(LocalDate date, String time) {
        return date.atTime(LocalTime.parse(time)).atZone(IST).toInstant().toEpochMilli();
    }
}
