/*
 * Stand-in for the app's backend (MyGlobals.URL_Racine_Json), which can't be had here. It listens
 * on 127.0.0.1 and answers every call that the app makes, computed from a content store read at
 * start (stubs/backend/store/store.json, or one that a test writes): device cookies, the zipped
 * SQLite base of an entity, its params, its nodes, thumbnails, pages and files; it keeps the photos
 * that are posted to it and lists them, with a node's photos, in plain gallery pages.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
    /** The system property that points the app at a backend; MyGlobals reads it. */
    public static final String PROPERTY = "campdroid.backend";

    private static Backend running;

    private final HttpServer server;
    private final String root;
    private final File uploads;
    private final AtomicLong cookies = new AtomicLong(1000);
    private volatile JSONObject store;
    private volatile File storeDir;

    private Backend(File uploads) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        this.uploads = uploads;
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the one stand-in of this process, or gives it the new store, and points the app at it.
     * Call before the app's MyGlobals class is loaded.
     */
    public static synchronized Backend serve(File storeFile, File uploads) throws IOException, JSONException {
        if (running == null) running = new Backend(uploads);
        running.load(storeFile);
        System.setProperty(PROPERTY, running.root);
        return running;
    }

    public void load(File storeFile) throws IOException, JSONException {
        storeDir = storeFile.getParentFile();
        store = new JSONObject(new String(Files.readAllBytes(storeFile.toPath()), StandardCharsets.UTF_8));
    }

    public String root() {
        return root;
    }

    /** The folder where the photos posted by a device are kept. */
    public File uploadsOf(long cookie) {
        return new File(uploads, String.valueOf(cookie));
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().substring(1).split("/");
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            switch (p[0]) {
                case "ATpjF2fLg4":
                    body = json(new JSONObject().put("id", cookies.incrementAndGet()));
                    break;
                case "q7aHsk2W5y":
                    body = json(baseInfo(p[1]));
                    break;
                case "base":
                    body = zip(entity(p[1].replace(".zip", "")));
                    type = "application/zip";
                    break;
                case "u5YBvcBhuQ":
                    body = json(ok(new JSONArray().put(params(entity(p[1])))));
                    break;
                case "VsWA3rQmFB":
                    body = json(items(entity(p[1]), "children", Long.parseLong(p[3])));
                    break;
                case "SK63Uuwr5E":
                    body = json(items(entity(p[1]), "since", Long.parseLong(p[3])));
                    break;
                case "RC6HTSNgiB":
                    body = json(items(entity(p[1]), "id", Long.parseLong(p[3])));
                    break;
                case "uA83ixYTGe":
                    body = json(ids(entity(p[1])));
                    break;
                case "vignette":
                    body = file(node(Long.parseLong(p[1])).getString("vignette"));
                    type = "image/png";
                    break;
                case "PYbpdQZv2E":
                    body = node(Long.parseLong(p[1])).getString("html").getBytes(StandardCharsets.UTF_8);
                    type = "text/html; charset=utf-8";
                    break;
                case "files":
                    body = file(p[1]);
                    type = "image/png";
                    break;
                case "MparfroVb2":
                    body = receivePhoto(ex, p[2]);
                    break;
                case "show_galerie":
                    body = gallery("Galerie", node(Long.parseLong(p[1])).optJSONArray("photos"), null);
                    type = "text/html; charset=utf-8";
                    break;
                case "photos":
                    body = gallery("Vos photos", null, uploadsOf(Long.parseLong(p[1])));
                    type = "text/html; charset=utf-8";
                    break;
                default:
                    body = null;
            }
        } catch (Exception e) {
            body = null;
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    private static byte[] json(JSONObject o) {
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject ok(Object items) throws JSONException {
        return new JSONObject().put("result", true).put("items", items);
    }

    private JSONObject entity(String key) throws JSONException {
        return store.getJSONObject("entities").getJSONObject(key);
    }

    private byte[] file(String name) throws IOException {
        return Files.readAllBytes(new File(storeDir, name).toPath());
    }

    /** A node of any entity: thumbnails and pages are asked for by id alone. */
    private JSONObject node(long id) throws JSONException {
        JSONObject entities = store.getJSONObject("entities");
        for (Iterator<String> keys = entities.keys(); keys.hasNext(); ) {
            JSONArray nodes = entities.getJSONObject(keys.next()).getJSONArray("nodes");
            for (int i = 0; i < nodes.length(); i++) {
                if (nodes.getJSONObject(i).getLong("id") == id) return nodes.getJSONObject(i);
            }
        }
        throw new JSONException("no node " + id);
    }

    private JSONObject baseInfo(String key) throws JSONException {
        if (!store.getJSONObject("entities").has(key)) return new JSONObject().put("result", false);
        return new JSONObject().put("result", true).put("url", root + "base/" + key + ".zip")
                .put("last_update", store.getString("date"));
    }

    /** The entity's params, with every "{root}" in a text replaced by this server's address. */
    private JSONObject params(JSONObject entity) throws JSONException {
        JSONObject params = new JSONObject(entity.getJSONObject("params").toString());
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String k = keys.next();
            Object v = params.get(k);
            if (v instanceof String) params.put(k, ((String) v).replace("{root}", root));
        }
        return params;
    }

    private JSONObject items(JSONObject entity, String filter, long value) throws Exception {
        JSONArray nodes = entity.getJSONArray("nodes");
        JSONArray items = new JSONArray();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject n = nodes.getJSONObject(i);
            boolean keep = filter.equals("children") ? n.getLong("id_parent") == value
                    : filter.equals("id") ? n.getLong("id") == value
                    : Long.parseLong(n.getString("modified")) >= value;
            if (keep) items.put(item(n));
        }
        return ok(items);
    }

    private JSONObject ids(JSONObject entity) throws JSONException {
        JSONArray nodes = entity.getJSONArray("nodes");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < nodes.length(); i++) {
            if (i > 0) ids.append(';');
            ids.append(nodes.getJSONObject(i).getLong("id"));
        }
        return ok(ids.toString());
    }

    /** A node as the app reads it: the keys that the store leaves out stay out. */
    private JSONObject item(JSONObject n) throws Exception {
        JSONObject item = new JSONObject()
                .put("id", n.getLong("id"))
                .put("id_parent", n.getLong("id_parent"))
                .put("sequence", n.getInt("sequence"))
                .put("titre1", n.getString("titre1"))
                .put("titre2", n.optString("titre2", ""))
                .put("resume", n.opt("resume") == null ? "" : n.get("resume").toString())
                .put("is_html", String.valueOf(n.has("html")))
                .put("vignette", n.has("vignette") ? sha1(file(n.getString("vignette"))) : "false")
                .put("has_gallery", n.has("photos"));
        String[][] copies = {{"date_event", "date_event"}, {"debut_publication", "debut_publication"},
                {"fin_publication", "fin_publication"}, {"phone", "phone"}, {"address", "address"},
                {"lat", "posLat"}, {"lon", "posLon"}, {"date_notification", "date_notification"}};
        for (String[] c : copies) {
            if (n.has(c[0])) item.put(c[1], n.get(c[0]).toString());
        }
        return item;
    }

    private static String sha1(byte[] data) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) s.append(String.format("%02x", b));
        return s.toString();
    }

    /** yyyy-MM-dd or yyyy-MM-ddTHH:mm:ss as the base stores dates: 14 digits, or null. */
    private static String digits(JSONObject n, String key) {
        if (!n.has(key)) return null;
        String d = n.optString(key).replaceAll("[^0-9]", "");
        return (d + "000000").substring(0, 14);
    }

    /** The entity's base, built with the tables and column order that the app reads, zipped. */
    private byte[] zip(JSONObject entity) throws Exception {
        File db = File.createTempFile("CampDroid", ".db");
        db.delete();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath())) {
            try (Statement s = c.createStatement()) {
                s.execute("CREATE TABLE NODES (ID INTEGER PRIMARY KEY, id_parent INTEGER NOT NULL, sequence INTEGER,"
                        + " titre1 TEXT NOT NULL, titre2 TEXT, resume TEXT, cle_html BOOLEAN, cle_vignette BOOLEAN,"
                        + " debut_pub TEXT, fin_pub TEXT, date_activite TEXT, vignette_sha1 TEXT, telephone TEXT,"
                        + " adresse TEXT, lat REAL, long REAL, has_gallery BOOLEAN, html_content TEXT)");
                s.execute("CREATE TABLE IMAGES (ID TEXT, image BLOB)");
                s.execute("CREATE TABLE FAVORIS (ID INTEGER)");
                s.execute("CREATE TABLE PUB (ID INTEGER, id_information INTEGER, debut_pub TEXT, fin_pub TEXT,"
                        + " button_color TEXT, vignette BLOB)");
                s.execute("CREATE TABLE ALARMES (ID INTEGER, date TEXT)");
            }
            JSONArray nodes = entity.getJSONArray("nodes");
            List<String> images = new ArrayList<String>();
            try (PreparedStatement ins = c.prepareStatement("INSERT INTO NODES VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                 PreparedStatement img = c.prepareStatement("INSERT INTO IMAGES VALUES (?,?)")) {
                for (int i = 0; i < nodes.length(); i++) {
                    JSONObject n = nodes.getJSONObject(i);
                    JSONObject it = item(n);
                    ins.setLong(1, n.getLong("id"));
                    ins.setLong(2, n.getLong("id_parent"));
                    ins.setInt(3, n.getInt("sequence"));
                    ins.setString(4, it.getString("titre1"));
                    ins.setString(5, it.getString("titre2"));
                    ins.setString(6, it.getString("resume"));
                    ins.setInt(7, n.has("html") ? 1 : 0);
                    ins.setInt(8, n.has("vignette") ? 1 : 0);
                    ins.setString(9, digits(n, "debut_publication"));
                    ins.setString(10, digits(n, "fin_publication"));
                    ins.setString(11, digits(n, "date_event"));
                    ins.setString(12, it.getString("vignette"));
                    ins.setString(13, n.has("phone") ? n.getString("phone") : null);
                    ins.setString(14, n.has("address") ? n.getString("address") : null);
                    ins.setObject(15, n.has("lat") ? n.getDouble("lat") : null);
                    ins.setObject(16, n.has("lon") ? n.getDouble("lon") : null);
                    ins.setInt(17, n.has("photos") ? 1 : 0);
                    ins.setString(18, n.has("html") ? n.getString("html") : null);
                    ins.executeUpdate();
                    if (n.has("vignette") && !images.contains(it.getString("vignette"))) {
                        images.add(it.getString("vignette"));
                        img.setString(1, it.getString("vignette"));
                        img.setBytes(2, file(n.getString("vignette")));
                        img.executeUpdate();
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("CampDroid.db"));
            zip.write(Files.readAllBytes(db.toPath()));
            zip.closeEntry();
        }
        db.delete();
        return out.toByteArray();
    }

    /** Keeps the posted image_file and comment as <n>.jpg and <n>.txt in the device's folder. */
    private byte[] receivePhoto(HttpExchange ex, String cookie) throws Exception {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        byte[] body = ex.getRequestBody().readAllBytes();
        File dir = uploadsOf(Long.parseLong(cookie));
        dir.mkdirs();
        String n = String.valueOf(dir.list().length / 2 + 1);
        byte[] sep = boundary.getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, sep, 0);
        while (start >= 0) {
            int headersStart = start + sep.length + 2;
            int next = indexOf(body, sep, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            if (headers.contains("name=\"image_file\"")) Files.write(new File(dir, n + ".jpg").toPath(), content);
            if (headers.contains("name=\"comment\"")) Files.write(new File(dir, n + ".txt").toPath(), content);
            start = next;
        }
        return json(new JSONObject().put("result", true));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** A page listing a node's photos (store files) or a device's posted photos with comments. */
    private byte[] gallery(String title, JSONArray photos, File dir) throws Exception {
        StringBuilder html = new StringBuilder("<html><body><h1>" + title + "</h1>");
        int count = 0;
        for (int i = 0; photos != null && i < photos.length(); i++, count++) {
            html.append("<p><img src=\"").append(root).append("files/").append(photos.getString(i)).append("\"></p>");
        }
        String[] posted = dir != null && dir.isDirectory() ? dir.list((d, name) -> name.endsWith(".txt")) : new String[0];
        java.util.Arrays.sort(posted);
        for (String txt : posted) {
            count++;
            String comment = new String(Files.readAllBytes(new File(dir, txt).toPath()), StandardCharsets.UTF_8);
            html.append("<p>").append(comment.replace("<", "&lt;")).append("</p>");
        }
        html.append("<p>").append(count).append(" photo(s)</p></body></html>");
        return html.toString().getBytes(StandardCharsets.UTF_8);
    }
}
