// Stand-in: a local stand-in for the web site (one WordPress site under all its host names) and the
// outside services the app calls (Open-Meteo, itboy and meizu weather, OSRM, Nominatim, Photon, map
// tiles), for tests and the start command. HTTPS on 127.0.0.1:443 (stubs/stub.p12) and HTTP on
// 127.0.0.1:80; the names reach it through stubs/hosts (-Djdk.net.hosts.file). It dispatches on
// the Host header and path and answers from the data set in stubs/data (see stubs/README.md).
package stubs;

import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public final class StubServer {
    static final Site SITE = new Site();
    private static final List<HttpServer> servers = new ArrayList<>();
    private static ExecutorService pool;
    private static boolean started;
    private static final Map<String, byte[]> imageCache = new ConcurrentHashMap<>();
    private static final Pattern SIZE = Pattern.compile("-(\\d{1,4})x(\\d{1,4})(?=\\.\\w+$)");

    private StubServer() {}

    /** One request: method, host (no port), decoded path, query and form parameters. */
    record Req(String method, String host, String path, Map<String, String> p) {
        String get(String k) { return p.get(k); }
        String get(String k, String def) { String v = p.get(k); return v == null || v.isEmpty() ? def : v; }
        int num(String k, int def) { try { return Integer.parseInt(get(k, "").trim()); } catch (NumberFormatException e) { return def; } }
        double dbl(String k) { try { return Double.parseDouble(get(k, "").trim()); } catch (NumberFormatException e) { return Double.NaN; } }
    }

    /** One response: status, content type, body and extra headers. */
    record Resp(int code, String type, byte[] body, Map<String, String> headers) {
        static Resp json(int code, Object o) { return text(code, "application/json; charset=UTF-8", Json.write(o)); }
        static Resp html(int code, String s) { return text(code, "text/html; charset=UTF-8", s); }
        static Resp text(int code, String type, String s) { return new Resp(code, type, s.getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>()); }
        Resp header(String k, String v) { headers.put(k, v); return this; }
    }

    static Path dir() { return Paths.get(System.getProperty("stubs.dir", "stubs")); }

    static Object readJson(String name) throws IOException {
        return Json.parse(Files.readString(dir().resolve("data").resolve(name), StandardCharsets.UTF_8));
    }

    /** Starts both listeners once; if the ports are held by another instance, counts as started. */
    public static synchronized void start() {
        if (started) return;
        System.setProperty("java.awt.headless", "true");
        try {
            SITE.load();
            Geo.load();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            char[] pw = "changeit".toCharArray();
            try (InputStream in = Files.newInputStream(dir().resolve("stub.p12"))) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
            HttpsServer https = HttpsServer.create();
            https.setHttpsConfigurator(new HttpsConfigurator(ctx));
            for (HttpServer s : List.of(https, HttpServer.create())) {
                servers.add(s);
                s.bind(new InetSocketAddress("127.0.0.1", s == https ? 443 : 80), 50);
                s.createContext("/", StubServer::handle);
                s.setExecutor(pool);
            }
            servers.forEach(HttpServer::start);
        } catch (BindException e) {
            stop(); // ports already bound: another instance serves them
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("stub server failed to start", e);
        }
        started = true;
    }

    public static synchronized void stop() {
        servers.forEach(s -> s.stop(0));
        servers.clear();
        if (pool != null) pool.shutdownNow();
        pool = null;
        started = false;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server on 127.0.0.1:443 and :80, data " + dir().toAbsolutePath().resolve("data"));
        new CountDownLatch(1).await();
    }

    private static void handle(HttpExchange ex) throws IOException {
        Resp r;
        try {
            Map<String, String> p = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            if ("POST".equals(ex.getRequestMethod())) parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            Req q = new Req(ex.getRequestMethod(), host, ex.getRequestURI().getPath(), p);
            r = host.endsWith(".example") || host.endsWith("ralbenor.net.cn") ? SITE.handle(q) : Geo.handle(q);
        } catch (Exception e) {
            // Any exception from parsing or from a handler becomes a plain-text 500 whose body
            // carries the exception text, which is not what the real services send.
            r = Resp.text(500, "text/plain; charset=UTF-8", "stub error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        r.headers().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        boolean empty = r.body().length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(r.code(), empty ? -1 : r.body().length);
        try (OutputStream out = ex.getResponseBody()) { if (!empty) out.write(r.body()); }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static boolean isImagePath(String path) { return path.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|gif|webp|bmp)$"); }

    /** An image for an upload path: size from a -WxH suffix (else 1200x800), colour from the name. */
    static Resp image(String path) {
        Matcher m = SIZE.matcher(path);
        int w = 1200, h = 800;
        // Unlike a real upload, the image is one flat generated colour. Its size comes from the
        // -WxH suffix clamped to 1..2048, so photo-300x200.jpg gives a 300x200 JPEG. The hue is
        // hashed from the name with the suffix removed, so every size of one upload shares a
        // colour.
        if (m.find()) { w = Math.min(2048, Math.max(1, Integer.parseInt(m.group(1)))); h = Math.min(2048, Math.max(1, Integer.parseInt(m.group(2)))); }
        String base = SIZE.matcher(path).replaceAll("");
        float hue = (base.hashCode() & 0xffff) / 65536f;
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String fmt = ext.startsWith("jp") ? "jpg" : ext.equals("gif") ? "gif" : "png";
        return new Resp(200, "image/" + (fmt.equals("jpg") ? "jpeg" : fmt), solidImage(w, h, Color.getHSBColor(hue, 0.35f, 0.85f), fmt), new LinkedHashMap<>());
    }

    static byte[] solidImage(int w, int h, Color c, String fmt) {
        return imageCache.computeIfAbsent(w + "x" + h + c.getRGB() + fmt, k -> {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(c);
            g.fillRect(0, 0, w, h);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try { ImageIO.write(img, fmt, out); } catch (IOException e) { throw new UncheckedIOException(e); }
            return out.toByteArray();
        });
    }

    /** The update APK: the file named by -Dstubs.apk (the build's resources.ap_), else 404. */
    static Resp apk() throws IOException {
        String f = System.getProperty("stubs.apk", "");
        if (f.isEmpty() || !Files.isRegularFile(Paths.get(f))) return Resp.text(404, "text/plain", "Not Found");
        return new Resp(200, "application/vnd.android.package-archive", Files.readAllBytes(Paths.get(f)), new LinkedHashMap<>());
    }
}
