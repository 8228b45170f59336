/*
 * BackendServer: a stand-in for the app's backend and the device-check server, for runs and
 * tests on this machine (the real servers cannot be had here). It serves the paths, request
 * shapes and response shapes that the app's code reads, and answers from the data it holds:
 * remote-config values, the open-screen ad, published H5 packages (full and diff) and files.
 * It records what it receives (uploads, ad reports, tokens issued, request headers and bodies).
 *
 * Run:   java stubs/backend/BackendServer.java [port] [dataDir]   (default 8089, on the loopback address)
 * Tests: BackendServer.start(0, dir); point meta-data apiHost at baseUrl() and mobsec_url at
 *        baseUrl() + "/mobsec/token".
 *
 * dataDir: files/** is served by GET /files/**; H5 packages are kept there as
 * files/h5/<versionCode>-<h5Version>.zip, diff packages as files/h5/patch/<base>-to-<target>.patch,
 * uploads under files/uploads/. Optional: config.properties (lines key=raw JSON value) and
 * splash_ad.json (the ad detail object), read at start. Only the JDK is used.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public final class BackendServer {

    /** The code on which AppConfigManager cleans old H5 version directories: no newer package. */
    private static final String NO_UPGRADE_CODE = "10089";
    private static final Pattern STRING = Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"");
    private static final Pattern PACKAGE_FILE = Pattern.compile("(\\d+)-(.+)\\.zip");

    /** A published H5 package; md5 and crc32 are computed here over the zip bytes. */
    public record H5Package(String h5Version, int versionCode, boolean multiDelay, String md5, String crc32, File file) {
    }

    /** A received multipart upload: the "file" part, the other form fields and its download URL. */
    public record Upload(String path, String fileName, Map<String, String> fields, byte[] bytes, String url) {
    }

    private final HttpServer server;
    private final File filesDir;
    private final Map<String, String> config = new ConcurrentHashMap<>();
    private final Map<String, H5Package> packages = new ConcurrentHashMap<>();
    private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> adReports = Collections.synchronizedList(new ArrayList<>());
    private final List<String> tokens = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Map<String, String>> lastHeaders = new ConcurrentHashMap<>();
    private final Map<String, String> lastBodies = new ConcurrentHashMap<>();
    private final Map<String, Boolean> signChecks = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile String splashAd;
    private volatile String appSecret;

    private BackendServer(int port, File dataDir) throws IOException {
        filesDir = new File(dataDir, "files").getCanonicalFile();
        new File(filesDir, "h5/patch").mkdirs();
        new File(filesDir, "uploads").mkdirs();
        File configFile = new File(dataDir, "config.properties");
        for (String line : configFile.isFile() ? Files.readAllLines(configFile.toPath()) : List.<String>of()) {
            int eq = line.indexOf('=');
            if (eq > 0 && !line.startsWith("#")) {
                config.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        File ad = new File(dataDir, "splash_ad.json");
        splashAd = ad.isFile() ? Files.readString(ad.toPath()).trim() : null;
        File[] zips = new File(filesDir, "h5").listFiles();
        for (File zip : zips == null ? new File[0] : zips) {
            Matcher m = PACKAGE_FILE.matcher(zip.getName());
            if (m.matches()) {
                addPackage(m.group(2), Integer.parseInt(m.group(1)), false, zip);
            }
        }
        server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    // ==================== public API ====================

    public static BackendServer start(int port, File dataDir) throws IOException {
        BackendServer backend = new BackendServer(port, dataDir);
        backend.server.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sets a remote-config value (a String goes as a JSON string, a Number or Boolean as is); null removes it. */
    public void setConfig(String key, Object value) {
        if (value == null) {
            config.remove(key);
        } else {
            config.put(key, toJson(value));
        }
    }

    /** Sets the open-screen ad detail (material, jumpType, jumpLink, isAdvertise, ...); null removes it. */
    public void setSplashAd(Map<String, ?> detail) {
        splashAd = detail == null ? null : toJson(detail);
    }

    /** Stores a file under dataDir/files and returns its download URL. */
    public String putFile(String name, byte[] bytes) throws IOException {
        File file = safeFile(name);
        if (file == null) {
            throw new IOException("invalid file name: " + name);
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return baseUrl() + "/files/" + name;
    }

    /** Publishes a full H5 package (a zip). The highest versionCode is the one offered. */
    public H5Package publishH5Package(String h5Version, int versionCode, byte[] zip, boolean multiDelay)
            throws IOException {
        String name = "h5/" + versionCode + "-" + h5Version + ".zip";
        putFile(name, zip);
        return addPackage(h5Version, versionCode, multiDelay, new File(filesDir, name));
    }

    /** Publishes a diff package that turns the published baseVersion zip into the targetVersion zip. */
    public void publishH5Patch(String baseVersion, String targetVersion, byte[] patch) throws IOException {
        putFile(patchName(baseVersion, targetVersion), patch);
    }

    /** With the secret known, the Sign header of each request is checked and the result recorded. */
    public void setAppSecret(String secret) {
        appSecret = secret;
    }

    public List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    /** The channelId and planId of each exposure report received. */
    public List<Map<String, String>> adReports() {
        return new ArrayList<>(adReports);
    }

    public List<String> issuedTokens() {
        return new ArrayList<>(tokens);
    }

    /** Headers of the last request to path (keys case-insensitive), or null. */
    public Map<String, String> lastHeaders(String path) {
        return lastHeaders.get(path);
    }

    public String lastBody(String path) {
        return lastBodies.get(path);
    }

    /** Whether the last request to path carried a valid Sign; null when no secret is set. */
    public Boolean signatureValid(String path) {
        return signChecks.get(path);
    }

    // ==================== dispatch ====================

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.UTF_8);
            record(exchange, path, text);
            if (path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
                return;
            }
            String ad = splashAd;
            String json = switch (path) {
                case "/config/batch_query_config" -> queryConfig(text);
                case "/upgrade/self_upgrade_package" -> selfUpgrade(exchange);
                case "/local_life/open_screen/detail" ->
                        ad == null ? "{\"success\":true}" : "{\"success\":true,\"data\":" + ad + "}";
                case "/local_life/open_screen/report" -> reportAd(text, ad);
                case "/nodePublic/clientLog/uploadLog", "/api/digital-food/admin/file/upload" ->
                        receiveUpload(exchange, path, body);
                case "/mobsec/token" -> issueToken();
                default -> null;
            };
            if (json == null) {
                sendJson(exchange, 404, failure("404", "no such endpoint: " + path));
            } else {
                sendJson(exchange, 200, json);
            }
        } catch (Exception e) {
            try {
                sendJson(exchange, 500, failure("500", String.valueOf(e.getMessage())));
            } catch (IOException ignored) {
                // The answer had already started; closing the exchange ends it.
            }
        } finally {
            exchange.close();
        }
    }

    private void record(HttpExchange exchange, String path, String body) {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, v.isEmpty() ? "" : v.get(0)));
        lastHeaders.put(path, headers);
        lastBodies.put(path, body);
        String secret = appSecret;
        if (secret != null) {
            // ApiHeaders.computeSign: SHA-256 hex of appKey, body, timestamp and secret, in this order.
            String content = "appKey=" + headers.getOrDefault("AppKey", "") + "&body=" + body
                    + "&timeStamp=" + headers.getOrDefault("Timestamp", "") + "&appSecret=" + secret;
            signChecks.put(path, hex(digest("SHA-256", content.getBytes(StandardCharsets.UTF_8)))
                    .equals(headers.get("Sign")));
        }
    }

    // ==================== endpoints ====================

    /** Answers the requested keys that hold a value, as data: [{key, value}]. */
    private String queryConfig(String body) {
        List<String> entries = new ArrayList<>();
        Matcher keys = Pattern.compile("\"keys\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(body);
        Matcher key = STRING.matcher(keys.find() ? keys.group(1) : "");
        while (key.find()) {
            String name = unescape(key.group(1));
            if (config.containsKey(name)) {
                entries.add("{\"key\":" + toJson(name) + ",\"value\":" + config.get(name) + "}");
            }
        }
        return "{\"success\":true,\"data\":[" + String.join(",", entries) + "]}";
    }

    /**
     * Offers the newest package when it is newer than the client's h5VersionCode (sent in the
     * X-Digital-Food header), with a diff package when one leads to it; else error 10089.
     */
    private String selfUpgrade(HttpExchange exchange) {
        H5Package latest = null;
        for (H5Package pkg : packages.values()) {
            if (latest == null || pkg.versionCode() > latest.versionCode()) {
                latest = pkg;
            }
        }
        String device = URLDecoder.decode(
                String.valueOf(exchange.getRequestHeaders().getFirst("X-Digital-Food")), StandardCharsets.UTF_8);
        String clientCode = jsonField(device, "h5VersionCode");
        if (latest == null || (clientCode != null && clientCode.matches("\\d{1,9}")
                && Integer.parseInt(clientCode) >= latest.versionCode())) {
            return failure(NO_UPGRADE_CODE, "no newer h5 package");
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        String files = (host == null ? baseUrl() : "http://" + host) + "/files/";
        String data = "{\"multiDelay\":" + latest.multiDelay()
                + ",\"h5UpdateInfo\":{\"h5Version\":" + toJson(latest.h5Version())
                + ",\"h5VersionCode\":" + latest.versionCode()
                + ",\"downloadUrl\":" + toJson(files + "h5/" + latest.file().getName())
                + ",\"checkSum\":" + toJson(latest.crc32())
                + ",\"checkMd5\":" + toJson(latest.md5()) + "}";
        H5Package base = findPatchBase(jsonField(device, "h5Version"), latest.h5Version());
        if (base != null) {
            data += ",\"patchs\":{\"baseVersion\":" + toJson(base.h5Version())
                    + ",\"baseFile\":" + toJson(files + "h5/" + base.file().getName())
                    + ",\"versionName\":" + toJson(latest.h5Version())
                    + ",\"downloadUrl\":" + toJson(files + patchName(base.h5Version(), latest.h5Version())) + "}";
        }
        return "{\"success\":true,\"data\":" + data + "}}";
    }

    /** A published package with a patch to target; the client's own version is preferred. */
    private H5Package findPatchBase(String clientVersion, String target) {
        H5Package found = null;
        for (H5Package pkg : packages.values()) {
            if (new File(filesDir, patchName(pkg.h5Version(), target)).isFile()
                    && (found == null || pkg.h5Version().equals(clientVersion))) {
                found = pkg;
            }
        }
        return found;
    }

    /** Records channelId and planId; success when they name the ad the server holds. */
    private String reportAd(String body, String ad) {
        Map<String, String> report = new LinkedHashMap<>();
        report.put("channelId", jsonField(body, "channelId"));
        report.put("planId", jsonField(body, "planId"));
        adReports.add(report);
        boolean known = ad != null && report.get("planId") != null
                && report.get("planId").equals(jsonField(ad, "planId"))
                && String.valueOf(report.get("channelId")).equals(String.valueOf(jsonField(ad, "channelId")));
        return known ? "{\"success\":true}" : failure("20001", "unknown plan");
    }

    /**
     * A fresh random token per request. The names the SDK reads from this answer are hidden in
     * its code, so "code" and "data" here are this server's own choice.
     */
    private String issueToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = hex(bytes);
        tokens.add(token);
        return "{\"code\":200,\"data\":{\"token\":" + toJson(token) + "}}";
    }

    /** Keeps the multipart "file" part under files/uploads and records the other form fields. */
    private String receiveUpload(HttpExchange exchange, String path, byte[] body) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!boundary.find()) {
            return failure("400", "not multipart/form-data");
        }
        // ISO-8859-1 maps each byte to one char, so file bytes survive the string handling.
        String data = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "\r\n--" + boundary.group(1);
        Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null;
        byte[] fileBytes = null;
        int start = data.indexOf(delimiter);
        while (start >= 0) {
            int partStart = start + delimiter.length() + 2;
            int next = data.indexOf(delimiter, partStart);
            int headEnd = data.indexOf("\r\n\r\n", partStart);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = data.substring(partStart, headEnd);
            byte[] content = data.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
            if (file.find() && fileBytes == null) {
                fileName = new String(file.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                fileBytes = content;
            } else if (name.find()) {
                fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        if (fileBytes == null) {
            return failure("400", "no file part");
        }
        String url;
        synchronized (uploads) {
            url = putFile("uploads/" + (uploads.size() + 1) + "_" + new File(fileName).getName(), fileBytes);
            uploads.add(new Upload(path, fileName, fields, fileBytes, url));
        }
        return "{\"success\":true,\"data\":{\"url\":" + toJson(url)
                + ",\"md5\":" + toJson(hex(digest("MD5", fileBytes))) + "}}";
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        File file = safeFile(URLDecoder.decode(name, StandardCharsets.UTF_8));
        if (file == null || !file.isFile()) {
            sendJson(exchange, 404, failure("404", "no such file: " + name));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    // ==================== helpers ====================

    private H5Package addPackage(String h5Version, int versionCode, boolean multiDelay, File zip) throws IOException {
        byte[] bytes = Files.readAllBytes(zip.toPath());
        CRC32 crc = new CRC32();
        crc.update(bytes);
        // checkSum is compared by H5UpdateManager with "%08x" of the CRC32, checkMd5 with lowercase hex.
        H5Package pkg = new H5Package(h5Version, versionCode, multiDelay, hex(digest("MD5", bytes)),
                String.format("%08x", crc.getValue()), zip);
        packages.put(h5Version, pkg);
        return pkg;
    }

    private static String patchName(String base, String target) {
        return "h5/patch/" + base + "-to-" + target + ".patch";
    }

    /** Resolves name under dataDir/files; null when it would leave that directory. */
    private File safeFile(String name) throws IOException {
        File file = new File(filesDir, name).getCanonicalFile();
        return file.getPath().startsWith(filesDir.getPath() + File.separator) ? file : null;
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String failure(String code, String message) {
        return "{\"success\":false,\"error\":{\"code\":" + toJson(code) + ",\"message\":" + toJson(message) + "}}";
    }

    /** Renders String, Number, Boolean, null, Map and List values as JSON text. */
    private static String toJson(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        List<String> items = new ArrayList<>();
        if (value instanceof Map<?, ?> map) {
            map.forEach((k, v) -> items.add(toJson(String.valueOf(k)) + ":" + toJson(v)));
            return "{" + String.join(",", items) + "}";
        }
        if (value instanceof List<?> list) {
            list.forEach(v -> items.add(toJson(v)));
            return "[" + String.join(",", items) + "]";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append('"').toString();
    }

    /** The first string or scalar value of a field in flat JSON text, or null. */
    private static String jsonField(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(?:" + STRING.pattern() + "|([-\\w.+]+))")
                .matcher(json);
        if (!m.find() || "null".equals(m.group(2))) {
            return null;
        }
        return m.group(1) != null ? unescape(m.group(1)) : m.group(2);
    }

    private static String unescape(String s) {
        return Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(s).replaceAll(r -> {
            String e = r.group(1);
            String c = e.length() > 1 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                    : switch (e) { case "n" -> "\n"; case "t" -> "\t"; case "r" -> "\r"; default -> e; };
            return Matcher.quoteReplacement(c);
        });
    }

    private static byte[] digest(String algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dir = new File(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir") + "/backend-data");
        BackendServer backend = start(port, dir);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println("BackendServer on " + backend.baseUrl() + ", data in " + dir.getAbsolutePath());
    }
}
