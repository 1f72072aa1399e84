/*
 * Stand-in, on 127.0.0.1 only, for the hosts that Password Cloud talks to and that can't be had
 * here: the update site, Google sign-in (consent page and token endpoint) and the Google Drive v3
 * calls that the program makes. It keeps its files in a folder:
 *   <folder>/site/   the update site (download/version_code.txt, download/DalraFen_desktop.*)
 *   <folder>/drive/  the files of Drive's appDataFolder; a file's id is its name
 * Tokens live in memory: after a restart the old ones are refused.
 *
 * Start: java stubs/StubServer.java [folder, default stubs/data] [port, default 8089]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StubServer {

    static final String USER_EMAIL = "user@localhost";
    static final Set<String> codes = ConcurrentHashMap.newKeySet();
    static final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    static final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    static final Set<String> uploads = ConcurrentHashMap.newKeySet();
    static Path site;
    static Path drive;
    static int port;

    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args.length > 0 ? args[0] : "stubs/data");
        port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        site = Files.createDirectories(folder.resolve("site")).toRealPath();
        drive = Files.createDirectories(folder.resolve("drive")).toRealPath();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StubServer::site);
        server.createContext("/auth", StubServer::auth);
        server.createContext("/token", StubServer::token);
        server.createContext("/drive/v3/files", StubServer::files);
        server.createContext("/upload/drive/v3/files", StubServer::upload);
        server.start();
        System.out.println("Stub listening on http://127.0.0.1:" + port);
    }

    /** The update site: the files under site/, and a page for any folder. */
    static void site(HttpExchange ex) throws IOException {
        Path file = site.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(site) || !Files.exists(file)) {
            send(ex, 404, "text/plain", "Not found");
        } else if (Files.isDirectory(file)) {
            send(ex, 200, "text/html", "<html><body>Password Cloud</body></html>");
        } else {
            send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
        }
    }

    /** Consent page: the user is sent straight back to the program with a fresh code. */
    static void auth(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        if (q.get("redirect_uri") == null) {
            send(ex, 400, "text/plain", "redirect_uri missing");
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.add(code);
        String state = q.get("state");
        ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "?code=" + code
                + (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)));
        send(ex, 302, "text/plain", "");
    }

    /** Token endpoint: a code or a refresh token that this server gave is traded for tokens. */
    static void token(HttpExchange ex) throws IOException {
        Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String refresh = form.get("refresh_token");
        // This stub checks no client id, client secret or redirect_uri, unlike Google's token
        // endpoint, which rejects requests without valid client credentials.
        boolean granted = "authorization_code".equals(form.get("grant_type")) && codes.remove(form.get("code"))
                || "refresh_token".equals(form.get("grant_type")) && refreshTokens.contains(refresh);
        if (!granted) {
            send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        if (refresh == null) {
            refresh = UUID.randomUUID().toString();
            refreshTokens.add(refresh);
        }
        String access = UUID.randomUUID().toString();
        accessTokens.add(access);
        // These access tokens never expire despite expires_in 3600, unlike Google's, which stop
        // working after that time.
        send(ex, 200, "application/json", "{\"access_token\":\"" + access + "\",\"token_type\":\"Bearer\","
                + "\"expires_in\":3600,\"refresh_token\":\"" + refresh + "\"}");
    }

    /** files.list in appDataFolder, filtered by the name in q, and files.get with alt=media. */
    static void files(HttpExchange ex) throws IOException {
        if (!authorized(ex)) {
            return;
        }
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        String id = ex.getRequestURI().getPath().substring("/drive/v3/files".length()).replaceFirst("^/", "");
        if (id.isEmpty()) {
            // Only a name = '...' clause of q is used, and every other condition or parameter is
            // ignored; Drive applies the whole query.
            Matcher name = Pattern.compile("name\\s*=\\s*'([^']*)'").matcher(q.getOrDefault("q", ""));
            String wanted = name.find() ? name.group(1) : null;
            try (Stream<Path> all = Files.list(drive)) {
                String list = all.filter(p -> wanted == null || p.getFileName().toString().equals(wanted))
                        .map(StubServer::metadata).collect(Collectors.joining(","));
                send(ex, 200, "application/json", "{\"files\":[" + list + "]}");
            }
        } else if (Files.isRegularFile(drive.resolve(id)) && "media".equals(q.get("alt"))) {
            send(ex, 200, "application/octet-stream", Files.readAllBytes(drive.resolve(id)));
        } else {
            // Without alt=media an existing file gives 404 in this stub, whereas Drive's files.get
            // returns the file's metadata.
            send(ex, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"File not found: " + id + "\"}}");
        }
    }

    /** files.update with media: the resumable initiation, then the PUT of the bytes. */
    static void upload(HttpExchange ex) throws IOException {
        if (!authorized(ex)) {
            return;
        }
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        String id = ex.getRequestURI().getPath().substring("/upload/drive/v3/files/".length());
        String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        method = method != null ? method : ex.getRequestMethod();
        Path file = drive.resolve(id).normalize();
        if (!file.getParent().equals(drive) || !Files.isRegularFile(file)) {
            send(ex, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"File not found: " + id + "\"}}");
        } else if (method.equals("PATCH") && "resumable".equals(q.get("uploadType"))) {
            String uploadId = UUID.randomUUID().toString();
            uploads.add(uploadId);
            ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + port + "/upload/drive/v3/files/" + id
                    + "?uploadType=resumable&upload_id=" + uploadId);
            send(ex, 200, "application/json", "");
        } else if (method.equals("PUT") && uploads.remove(q.get("upload_id"))) {
            Files.write(file, ex.getRequestBody().readAllBytes());
            send(ex, 200, "application/json", metadata(file));
        } else {
            // Only resumable uploads are accepted here. The simple and multipart upload types that
            // Drive also supports get 400.
            send(ex, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"Bad request\"}}");
        }
    }

    static boolean authorized(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Bearer ") && accessTokens.contains(header.substring(7))) {
            return true;
        }
        send(ex, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
        return false;
    }

    static String metadata(Path file) {
        try {
            BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
            String name = file.getFileName().toString();
            // The fields parameter is ignored, so each file always comes with all five of these
            // fields, whereas Drive returns only the requested or default ones.
            return "{\"id\":\"" + name + "\",\"name\":\"" + name + "\","
                    + "\"createdTime\":\"" + Instant.ofEpochMilli(attrs.creationTime().toMillis()) + "\","
                    + "\"modifiedTime\":\"" + Instant.ofEpochMilli(attrs.lastModifiedTime().toMillis()) + "\","
                    + "\"lastModifyingUser\":{\"emailAddress\":\"" + USER_EMAIL + "\"}}";
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }
}
