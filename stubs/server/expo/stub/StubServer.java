/*
 * Stand-in for the app's backend, written from the app's own callers (src/main/java: NvWa.Network.HttpClients
 * and the screens that call it), for tests and local runs. It is not the real server.
 *
 * Start: java -cp <classes>:gson.jar expo.stub.StubServer <stubs dir> <keystore.p12> <log file>
 * It listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https, PKCS12 keystore, password "changeit", alias "stub").
 * The app's host names reach it through the hosts file stubs/hosts (-Djdk.net.hosts.file=...).
 *
 * This class: HTTP plumbing, the wire format of HttpClients, routing, the log and the picture store.
 * Data: the endpoints that serve stubs/data/data.json. Social: accounts, sessions, follows, posts and comments.
 */
package expo.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final int PAGE = 20;

    /** One endpoint. A byte[] result is sent raw (pictures, text); anything else as gzip JSON. */
    interface Route {
        Object answer(Req r) throws Exception;
    }

    /** The parameters of one request: the JSON map (body or multipart part "parameter") and the byte[] parts. */
    static final class Req {
        final JsonObject p;
        final Map<String, byte[]> files;

        Req(JsonObject p, Map<String, byte[]> files) {
            this.p = p;
            this.files = files;
        }

        /** The value as text ("" when missing); numbers and strings both work. */
        String s(String k) {
            JsonElement e = p.get(k);
            if (e == null || e.isJsonNull())
                return "";
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        long l(String k, long def) {
            try {
                return new BigDecimal(s(k).trim()).longValue();
            } catch (NumberFormatException e) {
                return def;
            }
        }

        int page() {
            return (int) Math.max(1, l("page", 1));
        }
    }

    static final Map<String, Route> routes = new HashMap<>();
    /** Pictures sent by the app (avatars, post images), by id. */
    static final Map<String, byte[]> pictures = new HashMap<>();
    /** Placeholder pictures from the data: id -> RGB colour of a plain picture. */
    static final Map<String, Integer> colours = new HashMap<>();
    static Data data;
    static Social social;
    private static PrintWriter log;

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: StubServer <stubs dir> <keystore.p12> <log file>");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        log = new PrintWriter(new FileWriter(args[2], StandardCharsets.UTF_8, true), true);
        data = new Data(Path.of(args[0], "data", "data.json"));
        social = new Social();
        data.register();
        social.register();
        routes.put("/exhibition/home/image", StubServer::picture);
        routes.put("/exhibition/weibo/image", StubServer::picture);

        HttpServer http;
        HttpsServer https;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        } catch (BindException e) {
            if (String.valueOf(e.getMessage()).contains("in use")) {
                System.out.println("StubServer: port 80 or 443 is taken, another copy is running");
                System.exit(0);
            }
            throw e;
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));

        // One worker thread for both servers: the in-memory state needs no locking.
        Executor worker = Executors.newSingleThreadExecutor();
        for (HttpServer s : List.of(http, https)) {
            s.createContext("/", StubServer::exchange);
            s.setExecutor(worker);
            s.start();
        }
        log("START " + data.summary());
    }

    static void log(String line) {
        log.println(line);
    }

    private static void exchange(HttpExchange ex) throws IOException {
        // The raw target: URI.getPath() would read "//Exhibition/..." as a host name.
        String path = ex.getRequestURI().toString().replaceFirst("[?#].*", "").replaceAll("/{2,}", "/");
        int code = 200;
        byte[] out;
        String params = "";
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Req r = request(ex.getRequestHeaders().getFirst("Content-Type"), body);
            params = r.p.toString();
            if (!r.files.isEmpty())
                params += " files=" + r.files.keySet();
            Route route = routes.get(path.toLowerCase(Locale.ROOT));
            if (route == null && path.toLowerCase(Locale.ROOT).startsWith("/exhibition/page/")) {
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                route = req -> data.webPage(path.toLowerCase(Locale.ROOT));
            }
            Object res = route == null ? null : route.answer(r);
            if (res == null) {
                code = 404;
                out = new byte[0];
            } else {
                out = res instanceof byte[] ? (byte[]) res : gzip(GSON.toJson(res).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            code = e instanceof IllegalArgumentException || e instanceof IOException ? 400 : 500;
            out = new byte[0];
            params += " error=" + e;
        }
        if (params.length() > 400)
            params = params.substring(0, 400) + "...";
        String scheme = ex instanceof HttpsExchange ? "https://" : "http://";
        log(ex.getRequestMethod() + " " + scheme + ex.getRequestHeaders().getFirst("Host") + path + " " + code + " " + out.length + " " + params);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        if (out.length > 0)
            ex.getResponseBody().write(out);
        ex.close();
    }

    /** Plain or gzip JSON body, or HttpClients.UploadData's multipart (gzip JSON in part "parameter", byte[] parts). */
    static Req request(String contentType, byte[] body) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        byte[] json = body;
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/") && m.find()) {
            files = multipart(body, m.group(1).trim());
            json = files.remove("parameter");
        }
        JsonObject p = new JsonObject();
        if (json != null && json.length > 0) {
            String text = new String(isGzip(json) ? gunzip(json) : json, StandardCharsets.UTF_8).trim();
            if (!text.isEmpty()) {
                try {
                    p = JsonParser.parseString(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("request is not a JSON object");
                }
            }
        }
        return new Req(p, files);
    }

    static Map<String, byte[]> multipart(byte[] b, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= b.length || (b[start] == '-' && b[start + 1] == '-'))
                break;
            int end = indexOf(b, next, start);
            int head = indexOf(b, blank, start);
            if (end < 0 || head < 0 || head > end)
                break;
            Matcher m = name.matcher(new String(b, start, head - start, StandardCharsets.UTF_8));
            if (m.find())
                parts.put(m.group(1), Arrays.copyOfRange(b, head + 4, end));
            pos = end + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = from; i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++)
                if (b[i + j] != what[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    static boolean isGzip(byte[] b) {
        return b.length >= 2 && b[0] == (byte) 0x1f && b[1] == (byte) 0x8b;
    }

    static byte[] gzip(byte[] b) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(out)) {
            z.write(b);
        }
        return out.toByteArray();
    }

    static byte[] gunzip(byte[] b) throws IOException {
        try (GZIPInputStream z = new GZIPInputStream(new ByteArrayInputStream(b))) {
            return z.readAllBytes();
        }
    }

    // ---------------------------------------------------------------- pictures (Home/Image, Weibo/Image)

    /**
     * {id, width?}: the picture's raw bytes (not gzip). Pictures sent by the app are served as stored
     * (scaled down to width when it is smaller); the data's placeholders are plain JPEGs of one colour,
     * width x 3/4 width. An unknown id gives an empty body, which the app reads as "no picture".
     */
    static Object picture(Req r) throws IOException {
        String id = r.s("id");
        int width = (int) Math.min(r.l("width", 0), 2000);
        byte[] stored = pictures.get(id);
        if (stored != null) {
            BufferedImage img = width > 0 ? ImageIO.read(new ByteArrayInputStream(stored)) : null;
            if (img == null || img.getWidth() <= width)
                return stored;
            return jpeg(scaled(img, width, Math.max(1, img.getHeight() * width / img.getWidth())));
        }
        Integer rgb = colours.get(id);
        if (rgb == null)
            return new byte[0];
        int w = width > 0 ? width : 320;
        BufferedImage img = new BufferedImage(w, Math.max(1, w * 3 / 4), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(rgb));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        return jpeg(img);
    }

    private static BufferedImage scaled(BufferedImage src, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return img;
    }

    private static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- JSON helpers shared by Data and Social

    /**
     * {Result, Message, Data: []}: the shape of Result, Share and the error replies. Data is there (empty) because
     * some list screens read Data.length for any Result but 0; reply classes without Data ignore it.
     */
    static JsonObject result(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Result", code);
        o.addProperty("Message", message);
        o.add("Data", new JsonArray());
        return o;
    }

    /** {Result 1, Message, Data: [...]}, the wrapper of UserResult, BbsPosts, Comments, CompanyEvents and so on. */
    static JsonObject wrapped(JsonArray list) {
        JsonObject o = result(1, "");
        o.add("Data", list);
        return o;
    }

    /** The 1-based page of a list. */
    static <T> List<T> page(List<T> all, int page) {
        int from = Math.min(all.size(), (page - 1) * PAGE);
        return all.subList(from, Math.min(all.size(), from + PAGE));
    }
}
