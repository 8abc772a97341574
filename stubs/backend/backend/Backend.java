// Stand-in for the app's own backend, which can't be had here: a small JDK HttpServer on
// 127.0.0.1 that answers the paths the app calls as its Laravel API does, with Laravel's error
// bodies. Users, tokens and subscriptions live in memory; tips and results come from the data
// file given at its start, and a test may add or remove some. Payment is a billing service: the
// set of paid payment ids starts empty and nothing here fills it. Compiled for the tests and the
// start only, not into the app.
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class Backend {
    public static final int PAGE_SIZE = 5;
    private static final long SUBSCRIPTION_MILLIS = 30L * 24 * 60 * 60 * 1000;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    public static class User {
        public String name, email, password;
        public long subscriptionEnd;
    }

    /** Payment ids the billing service reports paid. */
    public final Set<String> paidPayments = ConcurrentHashMap.newKeySet();
    /** Users by email. */
    public final Map<String, User> users = new ConcurrentHashMap<>();
    private final Set<String> usedPayments = ConcurrentHashMap.newKeySet();
    private final Map<String, User> tokens = new ConcurrentHashMap<>();
    /** Lines of the data file: kind (free or vip), created_at, tip, result (empty while live). */
    public final List<String[]> tips = new CopyOnWriteArrayList<>();
    private final Gson gson = new Gson();
    private final HttpServer server;

    public Backend(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                tips.add(line.split("\\|", -1));
            }
        }
        // Newest first.
        tips.sort((a, b) -> b[1].compareTo(a[1]));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to point Config.base_url at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        form.putAll(parse(exchange.getRequestURI().getRawQuery()));
        try {
            switch (path) {
                case "/auth/user/register":
                    register(exchange, form);
                    break;
                case "/auth/user/login":
                    login(exchange, form);
                    break;
                case "/freeLiveTip":
                    send(exchange, 200, live("free"));
                    break;
                case "/freeLiveTipResult":
                    send(exchange, 200, results("free", form.get("page")));
                    break;
                case "/vipLiveTip":
                    if (authorized(exchange)) send(exchange, 200, live("vip"));
                    break;
                case "/vipLiveTipResult":
                    if (authorized(exchange)) send(exchange, 200, results("vip", form.get("page")));
                    break;
                default:
                    send(exchange, 404, Collections.singletonMap("message", "Not Found"));
            }
        } finally {
            exchange.close();
        }
    }

    private void register(HttpExchange exchange, Map<String, String> form) throws IOException {
        Map<String, List<String>> errors = new LinkedHashMap<>();
        String name = form.getOrDefault("name", ""), email = form.getOrDefault("email", "");
        String password = form.getOrDefault("password", ""), paymentId = form.get("payment_id");
        if (name.length() < 3) errors.put("name", list("The name must be at least 3 characters."));
        if (!EMAIL.matcher(email).matches()) errors.put("email", list("The email must be a valid email address."));
        else if (users.containsKey(email)) errors.put("email", list("The email has already been taken."));
        if (password.length() < 4 || password.length() > 10) {
            errors.put("password", list("The password must be between 4 and 10 characters."));
        } else if (!password.equals(form.get("password_confirmation"))) {
            errors.put("password", list("The password confirmation does not match."));
        }
        if (paymentId == null || paymentId.isEmpty()) errors.put("payment_id", list("The payment id field is required."));
        else if (!paidPayments.contains(paymentId)) errors.put("payment_id", list("The payment id has not been paid."));
        else if (usedPayments.contains(paymentId)) errors.put("payment_id", list("The payment id has already been used."));
        if (!errors.isEmpty()) {
            invalid(exchange, errors);
            return;
        }
        usedPayments.add(paymentId);
        User user = new User();
        user.name = name;
        user.email = email;
        user.password = password;
        user.subscriptionEnd = System.currentTimeMillis() + SUBSCRIPTION_MILLIS;
        users.put(email, user);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("user", map("name", name, "email", email));
        body.put("subscription_end", format(user.subscriptionEnd));
        body.put("token", token(user));
        send(exchange, 200, body);
    }

    private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        User user = users.get(form.getOrDefault("email", ""));
        if (user == null || !user.password.equals(form.get("password"))) {
            invalid(exchange, Collections.singletonMap("email", list("These credentials do not match our records.")));
        } else if (expired(user)) {
            send(exchange, 403, Collections.singletonMap("message", "Your subscription has expired"));
        } else {
            send(exchange, 200, Collections.singletonMap("token", token(user)));
        }
    }

    /** Sends 401 or 403 and answers false unless the Bearer token is known and in its subscription. */
    private boolean authorized(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        User user = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
        if (user == null) {
            send(exchange, 401, Collections.singletonMap("message", "Unauthenticated."));
            return false;
        }
        if (expired(user)) {
            send(exchange, 403, Collections.singletonMap("message", "Your subscription has expired"));
            return false;
        }
        return true;
    }

    private List<Map<String, Object>> live(String kind) {
        List<Map<String, Object>> live = new ArrayList<>();
        for (String[] tip : tips) {
            if (tip[0].equals(kind) && tip[3].isEmpty()) live.add(map("tip", tip[2], "created_at", tip[1]));
        }
        return live;
    }

    private Map<String, Object> results(String kind, String pageParam) {
        List<Map<String, Object>> all = new ArrayList<>();
        for (String[] tip : tips) {
            if (tip[0].equals(kind) && !tip[3].isEmpty()) {
                all.add(map("tip", tip[2], "result", tip[3], "created_at", tip[1]));
            }
        }
        int page = pageParam == null ? 1 : Integer.parseInt(pageParam);
        int from = Math.min(all.size(), Math.max(0, (page - 1) * PAGE_SIZE));
        Map<String, Object> body = map("current_page", page,
                "last_page", Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        body.put("data", all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
        return body;
    }

    private boolean expired(User user) {
        return System.currentTimeMillis() >= user.subscriptionEnd;
    }

    private String token(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    private void invalid(HttpExchange exchange, Map<String, List<String>> errors) throws IOException {
        Map<String, Object> body = map("message", "The given data was invalid.");
        body.put("errors", errors);
        send(exchange, 422, body);
    }

    private void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static List<String> list(String message) {
        return Collections.singletonList(message);
    }

    private static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }
}
