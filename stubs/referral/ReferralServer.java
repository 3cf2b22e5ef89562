// Stand-in for the referral server (JDK only): POST /referral with form field "email" gives
// {"success":true,"referral_link":"http://<host>/r/<10 hex of sha256(email)>"}, else a 400/405.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;

public class ReferralServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/referral", exchange -> {
            try (exchange) {
                handle(exchange, port);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        System.out.println("ReferralServer listening on http://127.0.0.1:" + port + "/referral");
    }

    private static void handle(HttpExchange exchange, int port) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Allow", "POST");
            send(exchange, 405, "{\"success\":false,\"error\":\"method not allowed\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String email = "";
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals("email")) {
                email = URLDecoder.decode(kv[1], StandardCharsets.UTF_8).trim().toLowerCase(Locale.ROOT);
            }
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            send(exchange, 400, "{\"success\":false,\"error\":\"invalid email\"}");
            return;
        }
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(email.getBytes(StandardCharsets.UTF_8));
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || !host.matches("[A-Za-z0-9.:\\[\\]-]+")) {
            host = "127.0.0.1:" + port;
        }
        String link = "http://" + host + "/r/" + HexFormat.of().formatHex(hash).substring(0, 10);
        send(exchange, 200, "{\"success\":true,\"referral_link\":\"" + link + "\"}");
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes); // the caller's try (exchange) closes it
    }
}
