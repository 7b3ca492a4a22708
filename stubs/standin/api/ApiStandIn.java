/*
 * Stand-in for the app's web API, which can't be had here: a small HTTP server on this machine that the start
 * command and the tests run, answering the sign-in and the API methods that the app sends from the data in
 * stubs/api-data.json. The app is pointed at it through its own host setting (the "apiHost" preference).
 */
package standin.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ApiStandIn {
    /** The data file of the stand-in, relative to the project folder. */
    public static final String DATA = "stubs/api-data.json";

    interface Method {
        Object call(JSONObject me, Map<String, String> params) throws JSONException, ApiError;
    }

    static final class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final JSONObject data;
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final Map<String, Method> methods = new HashMap<>();
    private HttpServer server;

    public ApiStandIn(JSONObject data) {
        this.data = data;
        methods.put("users.get", this::usersGet);
    }

    public static ApiStandIn fromFile(String path) throws IOException, JSONException {
        return new ApiStandIn(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
    }

    /** Starts on a free port of 127.0.0.1 and returns the base address to put in the "apiHost" setting. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", exchange -> {
            try {
                answer(exchange, token(form(exchange)));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        server.createContext("/method/", this::method);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private JSONObject token(Map<String, String> form) throws JSONException {
        JSONObject user = null;
        if ("password".equals(form.get("grant_type"))) {
            JSONArray users = data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                if (u.getString("login").equals(form.get("username")) && u.getString("password").equals(form.get("password"))) {
                    user = u;
                }
            }
        }
        if (user == null) {
            return new JSONObject().put("error", "invalid_client").put("error_description", "Wrong login or password");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user);
        return new JSONObject().put("access_token", token).put("user_id", user.getInt("id")).put("secret", "");
    }

    private void method(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/method/".length());
        Map<String, String> params = form(exchange);
        JSONObject out = new JSONObject();
        try {
            try {
                JSONObject me = sessions.get(params.get("access_token"));
                Method m = methods.get(name);
                if (m == null) {
                    throw new ApiError(3, "Unknown method passed: " + name);
                }
                if (me == null) {
                    throw new ApiError(5, "User authorization failed");
                }
                out.put("response", m.call(me, params));
            } catch (ApiError e) {
                out.put("error", new JSONObject().put("error_code", e.code).put("error_msg", e.getMessage()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        answer(exchange, out);
    }

    // users.get: user_ids (comma separated ids; none means the signed-in user)
    private Object usersGet(JSONObject me, Map<String, String> params) throws JSONException {
        JSONArray out = new JSONArray();
        String ids = params.get("user_ids");
        if (ids == null || ids.isEmpty()) {
            out.put(profile(me));
            return out;
        }
        for (String id : ids.split(",")) {
            JSONObject u = user(Integer.parseInt(id.trim()));
            if (u != null) {
                out.put(profile(u));
            }
        }
        return out;
    }

    JSONObject user(int id) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getInt("id") == id) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** A user as the API shows it: without the sign-in fields. */
    static JSONObject profile(JSONObject user) throws JSONException {
        JSONObject p = new JSONObject(user.toString());
        p.remove("login");
        p.remove("password");
        return p;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, JSONObject json) throws IOException {
        byte[] out = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
