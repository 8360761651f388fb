package automationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stand-in for the automation server, on 127.0.0.1 at a free port. It holds the tenant id, the PLCs
 * (id, with or without a name) and each PLC's visu pages given to it before start. GET /ui/login,
 * the page the user logs in on, issues a session cookie; these calls answer only with that cookie
 * (401 without it):
 *   GET /api/db/TenantInformation/current/randomisedTenantId  {"randomisedId": tenant id}
 *   GET /api/db/source/installation/plc/                      [{"id": id, "name": name}, ...]
 *   GET /webvisu/(id)/visuList                                [page, ...]
 *   DELETE /api/db/Token                                      ends the session
 */
public class AutomationServer implements AutoCloseable {

    static final String COOKIE = "SESSION";
    static final Pattern VISU_LIST = Pattern.compile("/webvisu/([^/]+)/visuList");

    private final String tenantId;
    private final Map<String, String> plcNames = new LinkedHashMap<>();
    private final Map<String, List<String>> visus = new LinkedHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    public AutomationServer(String tenantId) {
        this.tenantId = tenantId;
    }

    /** Adds a PLC; name is null for a PLC that has none. */
    public AutomationServer plc(String id, String name, String... pages) {
        plcNames.put(id, name);
        visus.put(id, Arrays.asList(pages));
        return this;
    }

    public AutomationServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** The server's URL, http://127.0.0.1:port. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (method.equals("GET") && path.equals("/ui/login")) {
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
            send(exchange, 200, "<html><body>Login</body></html>");
            return;
        }
        String session = session(exchange);
        Matcher visuList = VISU_LIST.matcher(path);
        if (session == null) {
            send(exchange, 401, "Unauthorized");
        } else if (method.equals("DELETE") && path.equals("/api/db/Token")) {
            sessions.remove(session);
            send(exchange, 200, "");
        } else if (!method.equals("GET")) {
            send(exchange, 405, "Method not allowed");
        } else if (path.equals("/api/db/TenantInformation/current/randomisedTenantId")) {
            send(exchange, 200, "{\"randomisedId\":" + JSONObject.quote(tenantId) + "}");
        } else if (path.equals("/api/db/source/installation/plc/")) {
            List<String> plcs = new ArrayList<>();
            plcNames.forEach((id, name) -> plcs.add("{\"id\":" + JSONObject.quote(id)
                    + (name == null ? "" : ",\"name\":" + JSONObject.quote(name)) + "}"));
            send(exchange, 200, "[" + String.join(",", plcs) + "]");
        } else if (visuList.matches() && visus.containsKey(visuList.group(1))) {
            List<String> pages = new ArrayList<>();
            visus.get(visuList.group(1)).forEach(page -> pages.add(JSONObject.quote(page)));
            send(exchange, 200, "[" + String.join(",", pages) + "]");
        } else {
            send(exchange, 404, "Not found");
        }
    }

    /** The session named by a Cookie header of the request, or null. */
    private String session(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE) && sessions.contains(pair[1]))
                    return pair[1];
            }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
