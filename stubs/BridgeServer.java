// Stand-in for the bridge server that commands the device: answers the first poll for actions with
// the given file's JSON array and [] after, takes heartbeats and results, and prints every request
// on one line. Run: java stubs/BridgeServer.java PORT ACTIONS.json
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

public class BridgeServer {
    public static void main(String[] args) throws Exception {
        String actions = Files.readString(Path.of(args[1]));
        AtomicBoolean served = new AtomicBoolean();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/devices/", exchange -> {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(method + " " + path + " Authorization=" + exchange.getRequestHeaders().getFirst("Authorization")
                + " " + body.replace('\n', ' '));
            String reply = null;
            if (method.equals("GET") && path.endsWith("/actions")) reply = served.getAndSet(true) ? "[]" : actions;
            else if (method.equals("POST") && (path.endsWith("/heartbeat") || path.endsWith("/results"))) reply = "{\"ok\":true}";
            byte[] bytes = (reply == null ? "{\"error\":\"not found\"}" : reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("Bridge server stand-in on http://127.0.0.1:" + args[0]);
    }
}
