// Stand-in for the app's weather, location, landscape-showcase and landscape-file servers (their hosts are placeholders):
// one small HTTP server on localhost that answers from the JSON documents in a folder that the run names.
package yo.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Answers what the app asks its servers, from documents under a folder:
 * <ul>
 * <li>weather, {@code <url>/cgi-bin/wimo/server/index.pl?request=current|forecast&location=ID[&provider=P]}:
 * {@code weather/<request>/<ID>.<P>.json}, else {@code weather/<request>/<ID>.json}; the station list
 * {@code ...index.pl?request=stations&lat=..&lon=..&location_id=ID}: {@code weather/stations/<ID>.json};</li>
 * <li>location info, {@code ...index.pl?request=world&id=ID}: {@code world/id/<ID>.json};
 * {@code ...&lat=LAT&lon=LON}: {@code world/latlon/<LAT>,<LON>.json}, else the nearest such document
 * within half a degree;</li>
 * <li>location search, {@code <url>/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=T}:
 * {@code search/<t>.json}, else the first {@code search/*.json} whose name starts with the lower-case term;</li>
 * <li>the showcase, {@code <url>/api/showcase}: {@code showcase/showcase.json}; with {@code version_only=true}
 * {@code showcase/version.json} when there is one; {@code <url>/api/showcase/<id>}: {@code showcase/<id>.json}.</li>
 * <li>the radar (a base URL handed to the radar screen): the Foreca token {@code <url>/authorize/token}:
 * {@code radar/token.json}; its capabilities {@code <url>/api/v1/capabilities}: {@code radar/capabilities.json};
 * a tile {@code <url>/api/v1/image/tile/<z>/<x>/<y>/<time>/<id>}: the PNG {@code radar/tiles/<id>/<time>/<z>_<x>_<y>.png},
 * else {@code radar/tiles/<id>/<z>_<x>_<y>.png}, else {@code radar/tiles/<id>/tile.png}; the NWS map export
 * {@code <url>/arcgis/.../MapServer/export?...}: {@code radar/nws/export.png}. A missing image gets status 404.</li>
 * <li>the app data (landscape season art, {@code AppdataServer.landscapeUrl}), {@code <url>/landscape/<dir>/<file>}:
 * the file {@code appdata/landscape/<dir>/<file>}, sent as it is; the other app data ({@code AppdataServer.assetsUrl}),
 * {@code <url>/appdata/<path>}: the file {@code appdata/<path>}; a missing file gets status 404.</li>
 * <li>the photo landscapes' files ({@code LandscapeServer.landscapeBaseUrl}), {@code <url>/l/<id>/<file>}
 * (landscape.ywlj, photo.jpg, mask.png, thumb.jpg...): the file {@code photo/<id>/<file>}, sent as it is; a
 * missing file gets status 404.</li>
 * </ul>
 * In file names ':' of an id is written as '_', and a bare GeoNames number also finds its "gn_" document. What has no document gets
 * {@code {"error":{"id":"notFound","$t":"..."}}} (the app's server error form), with status 200 for the
 * cgi scripts, whose callers read that form, and 404 for the showcase API. A document may itself be an error
 * answer. Every request is recorded, so a caller can tell whether the app asked again.
 */
public final class StubServer {
    private final HttpServer myServer;
    private volatile File myRoot;
    private final List<String> myRequests = Collections.synchronizedList(new ArrayList<String>());

    private StubServer(File root, int port) throws IOException {
        myRoot = root;
        myServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        myServer.createContext("/", this::handle);
        myServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
    }

    /**
     * Starts a server on a free port of the loopback address.
     */
    public static StubServer start(File documentRoot) throws IOException {
        return start(documentRoot, 0);
    }

    public static StubServer start(File documentRoot, int port) throws IOException {
        StubServer server = new StubServer(documentRoot, port);
        server.myServer.start();
        return server;
    }

    /**
     * Serves a folder until the process is stopped: {@code java yo.stub.server.StubServer <folder> [port]}.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StubServer <document folder> [port]");
            System.exit(2);
        }
        StubServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("serving " + args[0] + " at " + server.getUrl());
    }

    public void stop() {
        myServer.stop(0);
    }

    /** For example "http://127.0.0.1:41234", without a trailing slash. */
    public String getUrl() {
        InetSocketAddress address = myServer.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    /** The base URL of the showcase API, with its trailing slash. */
    public String getShowcaseApiUrl() {
        return getUrl() + "/api/";
    }

    public File getDocumentRoot() {
        return myRoot;
    }

    public void setDocumentRoot(File root) {
        myRoot = root;
    }

    /** The server of the other app data files (for AppdataServer.assetsUrl): {@code <url>/appdata}. */
    public String getAssetsUrl() {
        return getUrl() + "/appdata";
    }

    /** The server folder of the landscape resources (for AppdataServer.landscapeUrl), without a trailing slash. */
    public String getLandscapeUrl() {
        return getUrl() + "/landscape";
    }

    /** The base of the photo landscapes' files (for LandscapeServer.landscapeBaseUrl): {@code <url>/l}. */
    public String getPhotoLandscapeUrl() {
        return getUrl() + "/l";
    }

    /** Path and query of each request so far, oldest first. */
    public List<String> getRequests() {
        synchronized (myRequests) {
            return new ArrayList<>(myRequests);
        }
    }

    /** How many requests had a path and query containing the text. */
    public int countRequests(String text) {
        int n = 0;
        for (String r : getRequests()) {
            if (r.contains(text)) n++;
        }
        return n;
    }

    public void clearRequests() {
        myRequests.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            myRequests.add(rawQuery == null ? path : path + "?" + rawQuery);
            Map<String, String> query = parseQuery(rawQuery);
            Answer answer = route(path, query);
            byte[] body = answer.bytes != null ? answer.bytes : answer.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", answer.bytes != null ? answer.type : "application/json; charset=utf-8");
            exchange.sendResponseHeaders(answer.status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private Answer route(String path, Map<String, String> query) throws IOException {
        if (path.endsWith("/cgi-bin/wimo/server/index.pl")) {
            String request = query.get("request");
            if ("world".equals(request)) {
                return orError(findLocation(query), 200, "no location document for " + describe(query));
            }
            // the station list names its place "location_id"
            String location = query.get("location") != null ? query.get("location") : query.get("location_id");
            if (request != null && location != null) {
                String id = fileName(location);
                File dir = new File(myRoot, "weather/" + fileName(request));
                File doc = null;
                String provider = query.get("provider");
                if (provider != null) doc = existing(new File(dir, id + "." + fileName(provider) + ".json"));
                if (doc == null) doc = existing(new File(dir, id + ".json"));
                return orError(doc, 200, "no weather document for " + describe(query));
            }
            return error(200, "unknown request " + describe(query));
        }
        if (path.endsWith("/cgi-bin/location_suggestion_search/index.pl/autocomplete")) {
            String term = query.get("term");
            return orError(term == null ? null : findSearch(term.toLowerCase(Locale.ROOT)), 200, "no search document for " + term);
        }
        int api = path.indexOf("/api/showcase");
        if (api != -1) {
            String rest = path.substring(api + "/api/showcase".length());
            File dir = new File(myRoot, "showcase");
            File doc;
            if (rest.isEmpty() || rest.equals("/")) {
                doc = null;
                if ("true".equals(query.get("version_only"))) doc = existing(new File(dir, "version.json"));
                if (doc == null) doc = existing(new File(dir, "showcase.json"));
            } else {
                doc = existing(new File(dir, fileName(rest.substring(1)) + ".json"));
            }
            return orError(doc, 404, "no showcase document for " + path);
        }
        if (path.startsWith("/landscape/") || path.startsWith("/appdata/") || path.startsWith("/l/")) {
            File doc = null;
            // no way out of the folder
            String file = path.startsWith("/l/") ? "photo" + path.substring(2) : (path.startsWith("/appdata/") ? "" : "appdata") + path;
            if (!path.contains("..")) doc = existing(new File(myRoot, URLDecoder.decode(file, "UTF-8")));
            if (doc == null) return error(404, "no file for " + path);
            String name = doc.getName();
            return new Answer(200, Files.readAllBytes(doc.toPath()), name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream");
        }
        Answer radar = routeRadar(path);
        if (radar != null) return radar;
        return error(404, "nothing is served at " + path);
    }

    private Answer routeRadar(String path) throws IOException {
        File dir = new File(myRoot, "radar");
        if (path.endsWith("/authorize/token")) {
            return orError(existing(new File(dir, "token.json")), 401, "no radar token document");
        }
        if (path.endsWith("/api/v1/capabilities")) {
            return orError(existing(new File(dir, "capabilities.json")), 404, "no radar capabilities document");
        }
        int tile = path.indexOf("/api/v1/image/tile/");
        if (tile != -1) {
            String[] p = path.substring(tile + "/api/v1/image/tile/".length()).split("/");
            if (p.length != 5) return error(404, "bad tile path " + path);
            String z = p[0], x = p[1], y = p[2];
            String time = fileName(URLDecoder.decode(p[3], "UTF-8"));
            File tiles = new File(dir, "tiles/" + fileName(p[4]));
            File doc = existing(new File(tiles, time + "/" + z + "_" + x + "_" + y + ".png"));
            if (doc == null) doc = existing(new File(tiles, z + "_" + x + "_" + y + ".png"));
            if (doc == null) doc = existing(new File(tiles, "tile.png"));
            return image(doc, "no radar tile for " + path);
        }
        if (path.endsWith("/MapServer/export")) {
            return image(existing(new File(dir, "nws/export.png")), "no radar export image");
        }
        return null;
    }

    private static Answer image(File doc, String message) throws IOException {
        if (doc == null) return error(404, message);
        return new Answer(200, Files.readAllBytes(doc.toPath()), "image/png");
    }

    private File findLocation(Map<String, String> query) {
        String id = query.get("id");
        if (id != null) {
            File doc = existing(new File(myRoot, "world/id/" + fileName(id) + ".json"));
            // A bare GeoNames number is the same place as "gn:<number>".
            if (doc == null && id.indexOf(':') == -1 && !id.startsWith("#")) {
                doc = existing(new File(myRoot, "world/id/gn_" + fileName(id) + ".json"));
            }
            return doc;
        }
        String lat = query.get("lat");
        String lon = query.get("lon");
        if (lat == null || lon == null) return null;
        File dir = new File(myRoot, "world/latlon");
        File exact = existing(new File(dir, lat + "," + lon + ".json"));
        if (exact != null) return exact;
        double la;
        double lo;
        try {
            la = Double.parseDouble(lat);
            lo = Double.parseDouble(lon);
        } catch (NumberFormatException e) {
            return null;
        }
        File best = null;
        double bestDistance = 0.5;
        File[] files = dir.listFiles();
        if (files == null) return null;
        for (File f : files) {
            String name = f.getName();
            if (!name.endsWith(".json")) continue;
            String[] parts = name.substring(0, name.length() - 5).split(",");
            if (parts.length != 2) continue;
            try {
                double d = Math.max(Math.abs(Double.parseDouble(parts[0]) - la), Math.abs(Double.parseDouble(parts[1]) - lo));
                if (d <= bestDistance) {
                    bestDistance = d;
                    best = f;
                }
            } catch (NumberFormatException e) {
                // not a coordinate document
            }
        }
        return best;
    }

    private File findSearch(String term) {
        File dir = new File(myRoot, "search");
        File exact = existing(new File(dir, fileName(term) + ".json"));
        if (exact != null) return exact;
        File[] files = dir.listFiles();
        if (files == null || term.isEmpty()) return null;
        List<File> sorted = new ArrayList<>();
        Collections.addAll(sorted, files);
        Collections.sort(sorted);
        for (File f : sorted) {
            if (f.getName().endsWith(".json") && f.getName().startsWith(fileName(term))) return f;
        }
        return null;
    }

    private Answer orError(File doc, int errorStatus, String message) throws IOException {
        if (doc == null) return error(errorStatus, message);
        return new Answer(200, new String(Files.readAllBytes(doc.toPath()), StandardCharsets.UTF_8));
    }

    private static Answer error(int status, String message) {
        return new Answer(status, "{\"error\":{\"id\":\"notFound\",\"$t\":\"" + jsonEscape(message) + "\"}}");
    }

    private static File existing(File f) {
        return f.isFile() ? f : null;
    }

    private static String fileName(String id) {
        return id.replace(':', '_').replace('/', '_').replace('\\', '_');
    }

    private static String describe(Map<String, String> query) {
        return query.toString();
    }

    private static String jsonEscape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return result;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq == -1 ? pair : pair.substring(0, eq);
            String value = eq == -1 ? "" : pair.substring(eq + 1);
            try {
                result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                result.put(key, value);
            }
        }
        return result;
    }

    private static final class Answer {
        final int status;
        final String body;
        final byte[] bytes;
        final String type;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
            this.bytes = null;
            this.type = null;
        }

        Answer(int status, byte[] bytes, String type) {
            this.status = status;
            this.body = null;
            this.bytes = bytes;
            this.type = type;
        }
    }
}
