package plc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a PLC's web server: answers GET /webvisu.htm with 200 and a small visu page, on the
 * loopback address and port given to it. Anything else is 404.
 */
public class PlcWebServer implements AutoCloseable {

    private final HttpServer server;

    public PlcWebServer(String address, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        boolean visu = exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getPath().equals("/webvisu.htm");
        byte[] body = (visu ? "<html><body>WebVisu</body></html>" : "Not found").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(visu ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
