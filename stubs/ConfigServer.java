// Stand-in for the config server that ControlConfig.fetchControlsAsync posts to, for runs and tests
// on this machine. Run: java stubs/ConfigServer.java PORT CONTROLS SKIP (port 0 picks a free one).
// A POST to /ppConfig.php whose body is key=value pairs joined by "&" gets
// {"status":"1","controls":CONTROLS,"skip":SKIP}; any other body gets {"status":"0"}.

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
            String reply = pairs
                    ? "{\"status\":\"1\",\"controls\":\"" + controls + "\",\"skip\":\"" + skip + "\"}"
                    : "{\"status\":\"0\"}";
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
