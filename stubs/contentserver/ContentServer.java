/*
 * Stand-in for the organisation's content server, which can't be reached from here: a small working
 * replacement that answers every request the app makes, from data files, on this machine.
 *
 * Data format: dataDir/<type>.json is a JSON array of items (a missing file is an empty list). Keys
 * starting with "_" are for filtering and are never sent; every other key is sent as it is.
 *   _lang   "fr" or "en" (an item without it is in every language)
 *   _theme  theme code (the taxonomy's tid, or field_theme_1 for events)
 *   _date   yyyy-MM-dd; lists are sent newest first
 *   _list   the page nid, document list (536, 755), node_id, rate endpoint or web page id it is in
 * Types: communiques_presses, evenements, interventions_du_gouverneur, appels_offres_encours,
 * appels_offres_clos, appels_offres_resultat, publications, reglementations, documents, banniere,
 * page_publications, page_reglementations, indicateur, taux, etat_membres, taxonomy_<node_type>,
 * cours (one item per currency and date: iso, label, vente/achat or fcfa), pagemobile (title, body).
 * Any other path is a file under dataDir (e.g. sites/default/files/doc1.pdf), sent with its length.
 *
 * URLs ("api" and a leading language segment are skipped; repeated slashes mean one):
 *   export_<type>[_home]/{lang}[/args]?page=N   args by type in ARGS, "all" = no filter; 10 a page,
 *                                               the whole list without ?page
 *   export_<type>_detail/{lang}/{nid}           the item in <type>.json or <type>_*.json
 *   mobile-api/get_taxonomy_by_type_page?node_type=&node_id=&langue=
 *   mobile-api/post_save_api_mobile             POST form (reg_id, mobile), kept in registrations()
 *   cours/<endpoint>?dateJour=yyyy-MM-dd        {"current_devise":[...]}, the latest table on or before
 *   pagemobile/{id}/{lang}                      an HTML page
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContentServer {

    private static final int PAGE_SIZE = 10;
    /** The path segments after the language, by type ("q" is the search text). */
    private static final Map<String, String[]> ARGS = new HashMap<>();
    static {
        ARGS.put("communiques_presses", new String[]{"theme", "date", "q"});
        ARGS.put("evenements", new String[]{"theme", "date", "q"});
        ARGS.put("interventions_du_gouverneur", new String[]{"date"});
        ARGS.put("publications", new String[]{"list", "theme", "date", "q"});
        ARGS.put("reglementations", new String[]{"list", "theme", "date", "q"});
        ARGS.put("documents", new String[]{"list"});
    }

    private final File dataDir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Map<String, String>> registrations = new ArrayList<>();

    private ContentServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static ContentServer start(int port, File dataDir) throws IOException {
        return new ContentServer(port, dataDir);
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    public List<Map<String, String>> registrations() {
        synchronized (registrations) {
            return new ArrayList<>(registrations);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("content server on http://localhost:" + args[0] + "/ serving " + args[1]);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // The request target as sent: getPath() would read "//fr/x" as host "fr" and path "/x".
            String raw = ex.getRequestURI().toString();
            int q = raw.indexOf('?');
            Map<String, String> query = form(q < 0 ? "" : raw.substring(q + 1));
            List<String> seg = new ArrayList<>();
            for (String s : (q < 0 ? raw : raw.substring(0, q)).split("/")) {
                if (!s.isEmpty()) seg.add(decode(s));
            }
            if (!seg.isEmpty() && seg.get(0).equals("api")) seg.remove(0);
            if (seg.size() > 1 && seg.get(1).startsWith("export_")) seg.remove(0);
            String head = seg.isEmpty() ? "" : seg.get(0);

            if (head.startsWith("export_")) {
                send(ex, 200, "application/json", export(head.substring(7), seg.subList(1, seg.size()), query.get("page")).toString());
            } else if (seg.equals(List.of("mobile-api", "get_taxonomy_by_type_page"))) {
                JSONArray out = new JSONArray();
                for (JSONObject item : load("taxonomy_" + query.get("node_type"))) {
                    if (keep(item, "lang", query.get("langue")) && keep(item, "list", query.get("node_id"))) out.put(strip(item));
                }
                send(ex, 200, "application/json", out.toString());
            } else if (seg.equals(List.of("mobile-api", "post_save_api_mobile")) && ex.getRequestMethod().equals("POST")) {
                Map<String, String> reg = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                synchronized (registrations) {
                    registrations.removeIf(r -> r.get("reg_id") != null && r.get("reg_id").equals(reg.get("reg_id")));
                    registrations.add(reg);
                }
                send(ex, 200, "application/json", "{\"status\":\"saved\"}");
            } else if (head.equals("cours") && seg.size() == 2) {
                send(ex, 200, "application/json", new JSONObject().put("current_devise", rates(seg.get(1), query.get("dateJour"))).toString());
            } else if (head.equals("pagemobile") && seg.size() == 3) {
                for (JSONObject item : load("pagemobile")) {
                    if (keep(item, "list", seg.get(1)) && keep(item, "lang", seg.get(2))) {
                        send(ex, 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + item.optString("title")
                                + "</title></head><body><h1>" + item.optString("title") + "</h1>" + item.optString("body") + "</body></html>");
                        return;
                    }
                }
                send(ex, 404, "text/html", "<html><body>Not found</body></html>");
            } else {
                Path root = dataDir.toPath().toAbsolutePath().normalize();
                Path file = root.resolve(String.join("/", seg)).normalize();
                if (!seg.isEmpty() && file.startsWith(root) && Files.isRegularFile(file)) {
                    String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                    ex.getResponseHeaders().set("Content-Type", name.endsWith(".pdf") ? "application/pdf"
                            : name.endsWith(".png") ? "image/png" : name.matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream");
                    ex.sendResponseHeaders(200, Files.size(file));
                    try (OutputStream out = ex.getResponseBody()) {
                        Files.copy(file, out);
                    }
                } else {
                    send(ex, 404, "text/plain", "not found: /" + String.join("/", seg));
                }
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** A list filtered by the path (language, then the type's ARGS) and paged, or one item by nid. */
    private JSONArray export(String name, List<String> args, String page) throws Exception {
        JSONArray out = new JSONArray();
        String lang = args.isEmpty() ? null : args.get(0);
        if (name.endsWith("_detail")) {
            String type = name.substring(0, name.length() - 7);
            String[] files = dataDir.list();
            for (String f : files == null ? new String[0] : files) {
                String t = f.replaceFirst("\\.json$", "");
                if (!f.endsWith(".json") || !(t.equals(type) || t.startsWith(type + "_"))) continue;
                for (JSONObject item : load(t)) {
                    if (keep(item, "lang", lang) && args.size() > 1 && args.get(1).equals(item.optString("nid"))) out.put(strip(item));
                }
            }
            return out;
        }
        String type = name.replaceFirst("_home$", "");
        String[] keys = ARGS.getOrDefault(type, new String[0]);
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject item : load(type)) {
            boolean ok = keep(item, "lang", lang);
            for (int i = 0; i < keys.length && i + 1 < args.size(); i++) ok = ok && keep(item, keys[i], args.get(i + 1));
            if (ok) hits.add(item);
        }
        hits.sort(Comparator.comparing((JSONObject o) -> o.optString("_date")).reversed());
        int from = 0, to = hits.size();
        if (page != null) {
            from = Math.min(hits.size(), Math.max(0, Integer.parseInt(page)) * PAGE_SIZE);
            to = Math.min(hits.size(), from + PAGE_SIZE);
        }
        for (JSONObject item : hits.subList(from, to)) out.put(strip(item));
        return out;
    }

    /** The rates of one endpoint at the latest date on or before the asked day. */
    private JSONArray rates(String endpoint, String day) throws Exception {
        String latest = "";
        List<JSONObject> table = new ArrayList<>();
        for (JSONObject item : load("cours")) {
            String d = item.optString("_date");
            if (!keep(item, "list", endpoint) || (day != null && d.compareTo(day) > 0) || d.compareTo(latest) < 0) continue;
            if (d.compareTo(latest) > 0) table.clear();
            latest = d;
            table.add(item);
        }
        JSONArray out = new JSONArray();
        for (JSONObject item : table) out.put(strip(item));
        return out;
    }

    /** "all" (or nothing) keeps everything; "q" searches title and body; an item without _lang is in every language. */
    private static boolean keep(JSONObject item, String key, String value) {
        if (value == null || value.equals("all")) return true;
        if (key.equals("q")) {
            return (item.optString("title") + " " + item.optString("body")).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
        }
        String v = item.optString("_" + key, null);
        return v == null ? key.equals("lang") : v.equals(value);
    }

    private static JSONObject strip(JSONObject item) throws Exception {
        JSONObject out = new JSONObject();
        for (java.util.Iterator<String> it = item.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.startsWith("_")) out.put(k, item.get(k));
        }
        return out;
    }

    private List<JSONObject> load(String type) throws Exception {
        File f = new File(dataDir, type + ".json");
        if (!f.isFile()) return Collections.emptyList();
        JSONArray a = new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) items.add(a.getJSONObject(i));
        return items;
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    /** Percent-decodes a path segment as UTF-8; raw bytes that aren't UTF-8 are read as Latin-1. */
    private static String decode(String s) {
        byte[] b = new byte[s.length()];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The server reads the request line as Latin-1, so every char here is one byte.
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b[n++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                i += 2;
            } else {
                b[n++] = (byte) c;
            }
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b, 0, n)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, 0, n, StandardCharsets.ISO_8859_1);
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
