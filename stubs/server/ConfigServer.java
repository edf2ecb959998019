// Stand-in for the app's remote config server (not part of this source): serves the JSON file of remote
// switches, texts and links that RemoteConfig.syncWithCloud fetches (read again on every request, so edits
// apply at the next sync), and accepts RemoteConfig.pingDevice's report, printing it. Binds 127.0.0.1 only.
// Run: java stubs/server/ConfigServer.java [port, default 8787] [json file, default stubs/server/config.json]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ConfigServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/server/config.json");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/config.json", exchange -> {
            try {
                reply(exchange, 200, Files.readAllBytes(file));
            } catch (IOException e) {
                reply(exchange, 500, ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/ping", exchange -> {
            System.out.println("ping " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(exchange, 200, "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("Config server on http://127.0.0.1:" + server.getAddress().getPort() + "/config.json serving " + file);
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
