// Stand-in for the Pro licence server (not part of this source; no licence is sold or granted here): it
// refuses every key ProLicenseManager.activate sends, so no licence is ever turned on through it.
// Binds 127.0.0.1 only. Run: java stubs/server/LicenceServer.java [port, default 8788]
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8788;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{\"granted\":false,\"message\":\"This licence key was not accepted.\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Licence server (refuses every key) on http://127.0.0.1:" + server.getAddress().getPort() + "/activate");
    }
}
