package ru.welvatec.service;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Properties;

/**
 * Deploys pb-services.war on Payara Micro once per test run and calls it over HTTP.
 */
public final class PbServicesServer {

    public static final String USER = "pb-service-user";
    public static final String PASSWORD = "it-password";

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static String baseUrl;

    /** Folder of this run's files (settings, log, data). */
    public static final Path WORK = Paths.get("target", "it").toAbsolutePath();
    /** Settings handed to the server. */
    public static final Properties SETTINGS = new Properties();
    /** Port of the HTTPS server that the /gost/it/ gateway forwards to. */
    public static final int GOST_PORT = freePort();

    static {
        // Runs before any request, so tests can add to SETTINGS until the first url() call writes
        // them to settings.properties. Later changes are not seen by the server.
        SETTINGS.setProperty("pb-service-password", PASSWORD);
        SETTINGS.setProperty("word-to-pdf.engine", "libre-office");
        SETTINGS.setProperty("passport-reader.customer-project-id", "it-project");
        SETTINGS.setProperty("cryptopro.hdimage.dir", WORK.resolve("hdimage").toString());
        // Also set in this JVM so code running in the test process uses the same key folder as the
        // server.
        System.setProperty("cryptopro.hdimage.dir", WORK.resolve("hdimage").toString());
        SETTINGS.setProperty("pb-key.configured.alias", "it-256");
        SETTINGS.setProperty("pb-key.configured.password", "pass256");
        SETTINGS.setProperty("pb-gost.it.host", "https://localhost:" + GOST_PORT);
        SETTINGS.setProperty("pb-gost.it.trust-store.path", WORK.resolve("tls-trust.p12").toString());
        SETTINGS.setProperty("pb-gost.it.trust-store.password", "trustpass");
    }

    private PbServicesServer() {
    }

    /**
     * Synchronized so tests calling at the same time start only one server.
     */
    public static synchronized String url(String path) throws Exception {
        if (baseUrl == null) {
            start();
        }
        return baseUrl + path;
    }

    private static void start() throws Exception {
        Files.createDirectories(WORK);
        int port = freePort();
        Path settings = WORK.resolve("settings.properties");
        try (var out = Files.newOutputStream(settings)) {
            SETTINGS.store(out, null);
        }
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", System.getProperty("pb.payara"), "--deploy", System.getProperty("pb.war"),
                "--port", String.valueOf(port), "--nocluster", "--systemProperties", settings.toString());
        // stubs/bin goes first on PATH so the stub programs there shadow any installed ones of the
        // same name.
        builder.environment().put("PATH", Paths.get(System.getProperty("pb.root"), "stubs", "bin").toAbsolutePath()
                + java.io.File.pathSeparator + System.getenv("PATH"));
        // Format is name=path pairs separated by ';'. A name may contain spaces, as in "Desk
        // Scanner".
        builder.environment().put("PASSPORT_READER_SCANNERS",
                "Desk Scanner=" + WORK.resolve("desk.png") + ";Second=" + WORK.resolve("second.png"));
        builder.redirectErrorStream(true).redirectOutput(WORK.resolve("payara.log").toFile());
        Process process = builder.start();
        // The server is only stopped when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        String base = "http://localhost:" + port + "/pb-services";
        // Allows up to 240 s, polling the ping endpoint once a second. An IOException or a non-200
        // status both mean "try again".
        long deadline = System.currentTimeMillis() + 240_000;
        while (System.currentTimeMillis() < deadline) {
            // Stops early if the process has died, instead of waiting out the whole deadline.
            if (!process.isAlive()) {
                throw new IllegalStateException("Payara Micro stopped, see " + WORK.resolve("payara.log"));
            }
            try {
                if (CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/services/info/ping")).build(),
                        HttpResponse.BodyHandlers.discarding()).statusCode() == 200) {
                    // baseUrl is set only after a 200, so a failed start leaves it null and the
                    // next url() call starts again.
                    baseUrl = base;
                    return;
                }
            } catch (IOException e) {
                // not up yet
            }
            Thread.sleep(1000);
        }
        throw new IllegalStateException("Payara Micro did not start in time");
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static HttpResponse<String> get(String path, String password) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path)));
        // A null password sends no Authorization header, for calls made without credentials.
        if (password != null) {
            request.header("Authorization", basic(password));
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    public static HttpResponse<String> get(String path) throws Exception {
        return get(path, PASSWORD);
    }

    public static HttpResponse<String> post(String path, String xml, String password) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path)))
                .header("Content-Type", "application/xml")
                .POST(HttpRequest.BodyPublishers.ofString(xml, StandardCharsets.UTF_8));
        if (password != null) {
            request.header("Authorization", basic(password));
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    public static HttpResponse<String> post(String path, String xml) throws Exception {
        return post(path, xml, PASSWORD);
    }

    private static String basic(String password) {
        // HTTP Basic credentials: base64 of "pb-service-user:it-password" in UTF-8.
        return "Basic " + Base64.getEncoder().encodeToString((USER + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Text of the first element with this local name, or null. */
    public static String element(String xml, String name) {
        // The name is put into the pattern unescaped. The name must be followed by whitespace or
        // '>', so "report" does not match "reports". Elements with child elements or self-closing
        // ones give null.
        var matcher = java.util.regex.Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    public static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
