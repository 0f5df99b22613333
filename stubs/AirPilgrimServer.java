// Stand-in for AirPilgrim's own server, which can't be had here: registers users in memory and signs them in.
// Listens on loopback only. Start: java stubs/AirPilgrimServer.java [port]   (port 8642 by default, as in strings.xml)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AirPilgrimServer {

    record User(int id, String password, String email) {}

    final Map<String, User> users = new HashMap<>();

    public static HttpServer start(int port) throws IOException {
        AirPilgrimServer server = new AirPilgrimServer();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", server::handle);
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
    }

    // Поля формы: type (login или register), user_name, password, email
    synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            form.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        String login = form.get("user_name"), password = form.get("password");
        String answer = "error";
        if ("register".equals(form.get("type")) && login != null && password != null && !users.containsKey(login)) {
            users.put(login, new User(users.size() + 1, password, form.get("email")));
            answer = "Регистрация выполнена";
        } else if ("login".equals(form.get("type"))) {
            User user = users.get(login);
            if (user != null && user.password().equals(password)) {
                answer = "Вход выполнен;" + user.id() + ";" + UUID.randomUUID();
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
