// Stand-in for the app's servers (API host, media, geolocation and suggestion services, SMTP), for tests and the start harness.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.MimeMessage;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.rules.ExternalResource;

/**
 * One HTTP server on 127.0.0.1 (API paths, search script, privacy page, media, thumbnails; as the JVM's
 * HTTP proxy also the geolocation and suggestion services) and GreenMail SMTPS. A JUnit rule, or start()/stop().
 */
public class StubServers extends ExternalResource {
    /**
     * Registered as the GreenMail user in start and handed to the app by /static/sendmail.js, so
     * the app's mail login matches.
     */
    public static final String SENDER = "app@indirme.test", PASSWORD = "stub-pass", RECEIVER = "support@indirme.test";
    /**
     * Set to WARNING in start to quiet MockWebServer's info-level logging.
     */
    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());

    /**
     * Volatile because tests call setCountry on their own thread while server threads read it to
     * answer /json.gp.
     */
    private volatile String country;
    /**
     * Keyed by encoded path and checked before every built-in route; concurrent because tests
     * write while server threads read.
     */
    private final Map<String, Supplier<MockResponse>> overrides = new ConcurrentHashMap<>();
    /**
     * Appended by answer on server threads; copy-on-write lets requests() and hits() iterate while
     * new lines arrive.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private MockWebServer http;
    private GreenMail smtp;
    private JsonObject catalog;
    private byte[] thumb;
    private String base;

    public StubServers(String country) {
        this.country = country;
    }

    /** Starts both servers and points the app at them (indirme.api.url, http.proxyHost/Port). */
    public StubServers start() throws IOException {
        // The data folder is resolved against the basedir property, or the working directory when
        // it is unset.
        File data = new File(System.getProperty("basedir", System.getProperty("user.dir")), "stubs/server/data");
        // The catalog needs "songs" and "sounds" arrays whose entries have a "title", plus string
        // fields searchAvailableCCodes and soundsCCodes; listing, entries and known throw without
        // them.
        catalog = new Gson().fromJson(new String(Files.readAllBytes(new File(data, "catalog.json").toPath()), StandardCharsets.UTF_8), JsonObject.class);
        thumb = Files.readAllBytes(new File(data, "thumb.png").toPath());
        MOCK_LOG.setLevel(Level.WARNING);
        // SMTPS with data/smtp.p12, a self-signed certificate for 127.0.0.1, which the app's JavaMail trusts
        // through its standard setting mail.smtp.ssl.trust.
        System.setProperty("greenmail.tls.keystore.file", new File(data, "smtp.p12").getPath());
        System.setProperty("mail.smtp.ssl.trust", "127.0.0.1");
        // Port 0 with dynamicPort lets GreenMail take a free port, which smtpPort() reads back.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS).dynamicPort())
                .withConfiguration(GreenMailConfiguration.aConfig().withUser(SENDER, PASSWORD));
        smtp.start();
        http = new MockWebServer();
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        // Port 0 picks a free port; base and the proxy port are built from it, so both are valid
        // only after this line.
        http.start(InetAddress.getByName("127.0.0.1"), 0);
        base = "http://127.0.0.1:" + http.getPort() + "/";
        System.setProperty("indirme.api.url", base);
        // With the proxy set, plain-HTTP requests to other hosts (geolocation, suggestions) arrive
        // here with absolute URLs, which answer routes by path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getPort()));
        // Loopback stays unproxied so requests to base go straight to the server.
        System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
        return this;
    }

    public void stop() {
        // Clears the properties that point the app at these servers.
        for (String key : new String[]{"indirme.api.url", "http.proxyHost", "http.proxyPort", "http.nonProxyHosts", "mail.smtp.ssl.trust"}) {
            System.clearProperty(key);
        }
        try {
            // A failed shutdown is ignored so the SMTP server still gets stopped.
            if (http != null) http.shutdown();
        } catch (IOException ignored) {
        }
        if (smtp != null) smtp.stop();
        // Nulled so a second stop only clears properties.
        http = null;
        smtp = null;
    }

    @Override
    protected void before() throws Throwable {
        // As a JUnit rule the servers start before and stop after each test or class the rule
        // wraps.
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    /** This server's URL for a path, e.g. url("static/sounds.js"). */
    public String url(String path) {
        // base ends with "/", so path takes no leading slash; base is set by start, so call this
        // after it.
        return base + path;
    }

    /**
     * Only requests answered afterwards see the new code.
     */
    public void setCountry(String country) {
        this.country = country;
    }

    /** Answers the path (e.g. "/static/sounds.js", "/media/glass-river.mp3", "/json.gp") with this status and body. */
    public void override(String path, int code, String body) {
        // A null body is sent as an empty one.
        override(path, () -> new MockResponse().setResponseCode(code).setBody(body == null ? "" : body));
    }

    public void override(String path, Supplier<MockResponse> response) {
        // A later call for the same path replaces the earlier one; the supplier runs per request,
        // so each gets a fresh MockResponse.
        overrides.put(path, response);
    }

    public void clearOverrides() {
        overrides.clear();
    }

    /** Request lines received so far, e.g. "GET http://www.geoplugin.net/json.gp HTTP/1.1". */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** How many request lines received so far contain part. */
    public long hits(String part) {
        // Substring match, e.g. hits("json.gp") counts geolocation lookups.
        return requests.stream().filter(r -> r.contains(part)).count();
    }

    public MimeMessage[] mail() {
        // Like mail(), waitForMail and smtpPort, this needs start to have run, since smtp is null
        // before it and after stop.
        return smtp.getReceivedMessages();
    }

    public boolean waitForMail(int count, long millis) {
        // Waits up to millis until count messages in total have arrived; false on timeout.
        return smtp.waitForIncomingEmail(millis, count);
    }

    public int smtpPort() {
        return smtp.getSmtps().getPort();
    }

    private MockResponse answer(RecordedRequest request) {
        // Recorded before routing, so requests answered 400 or 404 are counted too.
        requests.add(request.getRequestLine());
        // The request target is a path, or an absolute URL when the JVM's proxy settings send it here.
        String target = request.getRequestLine().split(" ")[1];
        HttpUrl url = HttpUrl.parse(target.startsWith("/") ? base + target.substring(1) : target);
        if (url == null) return text(400, "bad request");
        String path = url.encodedPath();
        // Matched on path alone, ignoring host and query.
        Supplier<MockResponse> override = overrides.get(path);
        if (override != null) return override.get();
        switch (path) {
            case "/static/sounds.js":
                return json(listing("sounds"));
            case "/static/songs.js":
                return json(listing("songs"));
            case "/static/search.js":
                return json(search(url.queryParameter("query"), url.queryParameter("page")));
            case "/static/contact.js":
                return json("{\"url\":\"" + base + "privacy.html\"}");
            case "/privacy.html":
                return text(200, "<html><body><h1>Privacy</h1><p>This app stores your country code and settings on the device.</p></body></html>")
                        .setHeader("Content-Type", "text/html; charset=utf-8");
            case "/static/sendmail.js":
                // The port goes out as a JSON string, from the SMTPS server started in start.
                return json("{\"host\":\"127.0.0.1\",\"port\":\"" + smtpPort() + "\",\"sender\":\"" + SENDER
                        + "\",\"senderpass\":\"" + PASSWORD + "\",\"receiver\":\"" + RECEIVER + "\"}");
            case "/json.gp":
                return json("{\"geoplugin_countryCode\":\"" + country + "\"}");
            case "/complete/search":
                return json(suggestions(url.queryParameter("q")));
        }
        // "/media/glass-river.mp3" gives name "glass-river.mp3" and slug "glass-river"; a name
        // without a dot is its own slug.
        String name = path.substring(path.lastIndexOf('/') + 1);
        String slug = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        // An unknown slug is 404 even under /thumbs or /media; a known slug on another path falls
        // through to the 404 below.
        if (!known(slug)) return text(404, "not found");
        if (path.startsWith("/thumbs/") && name.endsWith(".png")) {
            // Every known title gets the same PNG bytes.
            return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(thumb));
        }
        if (path.startsWith("/media/") && (name.endsWith(".mp3") || name.endsWith(".mp4"))) {
            boolean video = name.endsWith(".mp4");
            // Audio is 6144 plus 0 to 1023 bytes and video 12288 plus 0 to 1023, varying by slug
            // but the same on every run since String.hashCode is fixed.
            byte[] bytes = new byte[(video ? 12288 : 6144) + Math.abs(slug.hashCode() % 1024)];
            // A repeatable byte pattern, so the same file downloads identically each time.
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31 + slug.length());
            return new MockResponse().setHeader("Content-Type", video ? "video/mp4" : "audio/mpeg").setBody(new Buffer().write(bytes));
        }
        return text(404, "not found");
    }

    private String listing(String kind) {
        JsonObject reply = new JsonObject();
        // The two country-code strings come from the catalog unchanged; searchJs points back at
        // this server.
        reply.addProperty("searchAvailableCCodes", catalog.get("searchAvailableCCodes").getAsString());
        reply.addProperty("searchJs", base + "static/search.js");
        reply.addProperty("searchOn", true);
        reply.addProperty("soundsCCodes", catalog.get("soundsCCodes").getAsString());
        JsonArray data = new JsonArray();
        for (JsonObject entry : entries(kind)) data.add(entry);
        reply.add("data", data);
        return reply.toString();
    }

    private String search(String query, String page) {
        // A null or blank query yields no words or one empty word, which every title contains, so
        // all songs match; "Glass+River" gives ["glass", "river"].
        String[] words = query == null ? new String[0] : query.toLowerCase(Locale.ROOT).trim().split("[+\\s]+");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject song : entries("songs")) {
            String title = song.get("title").getAsString().toLowerCase(Locale.ROOT);
            boolean all = true;
            // Every word must appear in the title as a substring, in any order.
            for (String word : words) all &= title.contains(word);
            if (all) hits.add(song);
        }
        int n;
        try {
            // A missing or non-numeric page throws NumberFormatException and becomes 1; 0 or less
            // is raised to 1.
            n = Math.max(1, Integer.parseInt(page));
        } catch (NumberFormatException e) {
            n = 1;
        }
        JsonArray data = new JsonArray();
        // Pages of ten: page 2 returns hits 10 to 19, and a page past the end returns empty data.
        for (int i = (n - 1) * 10; i < Math.min(hits.size(), n * 10); i++) data.add(hits.get(i));
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return reply.toString();
    }

    private String suggestions(String q) {
        JsonArray titles = new JsonArray();
        // A null q becomes "", which every title contains.
        String needle = q == null ? "" : q.toLowerCase(Locale.ROOT);
        for (JsonObject song : entries("songs")) {
            String title = song.get("title").getAsString();
            if (title.toLowerCase(Locale.ROOT).contains(needle)) titles.add(title);
        }
        JsonArray reply = new JsonArray();
        // The reply is [query, [titles]], e.g. ["riv", ["Glass River"]], with titles in their
        // original case.
        reply.add(q == null ? "" : q);
        reply.add(titles);
        return reply.toString();
    }

    /** The catalog's entries of one kind with this server's URLs: thumbnail, audio and (songs) video. */
    private List<JsonObject> entries(String kind) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : catalog.getAsJsonArray(kind)) {
            // Copied so the added URL fields never change the shared catalog between requests.
            JsonObject entry = e.getAsJsonObject().deepCopy();
            // The same slug that known() and answer() compute, so these URLs resolve to 200.
            String slug = slug(entry.get("title").getAsString());
            entry.addProperty("thumbnail", base + "thumbs/" + slug + ".png");
            entry.addProperty("audio", base + "media/" + slug + ".mp3");
            // Only songs get a video URL; sounds get thumbnail and audio.
            if (kind.equals("songs")) entry.addProperty("video", base + "media/" + slug + ".mp4");
            list.add(entry);
        }
        return list;
    }

    /**
     * Scans both kinds in full on every thumbnail or media request.
     */
    private boolean known(String slug) {
        for (String kind : new String[]{"songs", "sounds"}) {
            for (JsonElement e : catalog.getAsJsonArray(kind)) {
                if (slug(e.getAsJsonObject().get("title").getAsString()).equals(slug)) return true;
            }
        }
        return false;
    }

    static String slug(String title) {
        // "Glass River!" lowercases, turns each run of other characters into one dash
        // ("glass-river-"), then loses its edge dashes to "glass-river"; non-ASCII letters also
        // become dashes.
        return title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private static MockResponse json(String body) {
        // No code is set, so MockResponse's default 200 applies.
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }

    private static MockResponse text(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "text/plain; charset=utf-8").setBody(body);
    }
}
