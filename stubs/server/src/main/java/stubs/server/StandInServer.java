package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's own backend server, which can't be had: a plain JDK HTTP server on
 * 127.0.0.1 that answers the calls the app makes, computing each reply from the request and an
 * in-memory state seeded from stubs/server/data.json. Each area registers its routes in a class of
 * its own (see ROUTES). Run alone: {@code java stubs.server.StandInServer [port]}.
 */
public class StandInServer {

    /** A route answers a call with a JsonElement (sent as JSON), a String (HTML) or bytes (PNG). */
    public interface Route {
        Object handle(Call call) throws Exception;
    }

    /** A route of a signed-in user: handed the user whose token the call carries. */
    public interface UserRoute {
        Object handle(Call call, JsonObject user) throws Exception;
    }

    /** One request: its path below the root, query and form fields, and uploaded files. */
    public static class Call {
        public String method;
        public String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public String body = "";

        public String param(String name) {
            return params.get(name);
        }
    }

    /** The routes of each area, registered at start. */
    private static final String[] ROUTES = {
            "AccountRoutes",
            "BookingRoutes",
            "SessionRoutes",
            "OrderRoutes",
            "FeedRoutes",
            "CardRoutes",
            "ShopRoutes",
            "ApiRoutes",
            "RewardRoutes",
    };

    public final JsonObject state;
    private final HttpServer http;
    private final Map<String, Route> routes = new TreeMap<>();

    private StandInServer(int port) throws IOException {
        state = JsonParser.parseString(Files.readString(Paths.get("stubs/server/data.json"))).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
    }

    /** Starts a server on the port (0: a free one) with every area's routes. */
    public static StandInServer start(int port) throws Exception {
        StandInServer server = new StandInServer(port);
        for (String routes : ROUTES) {
            Class.forName("stubs.server." + routes).getMethod("register", StandInServer.class).invoke(null, server);
        }
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server at " + server.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers a route for a path (no leading slash); a path ending in "/" takes every path below it. */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** Registers a route for signed-in users; a call without a user's token is answered "Invalid token". */
    public void route(String path, UserRoute route) {
        route(path, INVALID_TOKEN, route);
    }

    /** The same, answering a call without a user's token with the given reply. */
    public void route(String path, Object invalid, UserRoute route) {
        route(path, call -> {
            JsonObject user = user(this, call);
            return user == null ? invalid : route.handle(call, user);
        });
    }

    static final JsonObject INVALID_TOKEN = reply(false, "Invalid token", null);

    /** The user whose token the call carries, or null. */
    static JsonObject user(StandInServer s, Call call) {
        String token = call.param("token");
        if (token == null || !s.state.has("users")) {
            return null;
        }
        for (Map.Entry<String, JsonElement> entry : s.state.getAsJsonObject("users").entrySet()) {
            JsonObject user = entry.getValue().getAsJsonObject();
            if (user.has("token") && token.equals(user.get("token").getAsString())) {
                return user;
            }
        }
        return null;
    }

    /** The state's object under the key (made when missing). */
    static JsonObject entity(StandInServer s, String key) {
        if (!s.state.has(key)) {
            s.state.add(key, new JsonObject());
        }
        return s.state.getAsJsonObject(key);
    }

    /** The state's list under the key (made when missing). */
    static JsonArray list(StandInServer s, String key) {
        if (!s.state.has(key)) {
            s.state.add(key, new JsonArray());
        }
        return s.state.getAsJsonArray(key);
    }

    /** The call's field, which must be given. */
    static String required(Call call, String name) {
        String value = call.param(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("missing " + name);
        }
        return value;
    }

    /** Seconds since the epoch. */
    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** The text for an HTML page. */
    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A small PNG of one colour, the stand-in's image. */
    static byte[] placeholderPng(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The reply form the app reads: {"status":…, "msg":…, "data":…}. */
    public static JsonObject reply(boolean status, String msg, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("msg", msg);
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    private Route find(String path) {
        Route route = routes.get(path);
        if (route != null) {
            return route;
        }
        String best = null;
        for (String key : routes.keySet()) {
            if (key.endsWith("/") && path.startsWith(key) && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        return best == null ? null : routes.get(best);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.method = exchange.getRequestMethod();
        call.path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        parseForm(exchange.getRequestURI().getRawQuery(), call);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), call);
        } else {
            call.body = new String(body, StandardCharsets.UTF_8);
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(call.body, call);
            }
        }
        int code = 200;
        byte[] out;
        String contentType;
        Route route = find(call.path);
        Object result;
        try {
            result = route == null ? null : route.handle(call);
        } catch (Exception e) {
            result = reply(false, String.valueOf(e.getMessage()), null);
            code = 500;
        }
        if (result == null) {
            code = 404;
            out = "not found".getBytes(StandardCharsets.UTF_8);
            contentType = "text/plain";
        } else if (result instanceof byte[]) {
            out = (byte[]) result;
            contentType = "image/png";
        } else if (result instanceof String) {
            out = ((String) result).getBytes(StandardCharsets.UTF_8);
            contentType = "text/html; charset=utf-8";
        } else {
            out = result.toString().getBytes(StandardCharsets.UTF_8);
            contentType = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static void parseForm(String raw, Call call) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            call.params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Call call) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary.replace("\"", ""))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            String name = between(headers, "name=\"", "\"");
            if (name == null) {
                continue;
            }
            if (headers.contains("filename=\"")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bytes.writeBytes(value.getBytes(StandardCharsets.ISO_8859_1));
                call.files.put(name, bytes.toByteArray());
            } else {
                call.params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String between(String text, String start, String end) {
        int from = text.indexOf(start);
        if (from < 0) {
            return null;
        }
        from += start.length();
        return text.substring(from, text.indexOf(end, from));
    }
}
