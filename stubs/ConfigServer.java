// Stand-in for the config server that ControlConfig.fetchControlsAsync posts to, for runs and tests
// on this machine. Run: java stubs/ConfigServer.java PORT CONTROLS SKIP (port 0 picks a free one).
// A POST to /ppConfig.php gets {"status":S,"controls":CONTROLS,"skip":SKIP}, S being "1" when the
// body is key=value pairs joined by "&" and "0" otherwise.

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ConfigServer {
    public static void main(String[] args) throws Exception {
        String controls = args[1];
        String skip = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/ppConfig.php", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean pairs = "POST".equals(exchange.getRequestMethod())
                    && body.matches("[^=&]+=[^&]*(&[^=&]+=[^&]*)*");
            String reply = "{\"status\":\"" + (pairs ? "1" : "0") + "\",\"controls\":\"" + controls
                    + "\",\"skip\":\"" + skip + "\"}";
            System.out.println("POST " + body + " -> " + reply);
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + "/ppConfig.php");
    }
}
