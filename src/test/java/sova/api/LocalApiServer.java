package sova.api;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * For tests: an HTTP server on the loopback that the app's "apiHost" setting points at. It answers a path with the
 * answer the test set for it (else the one set for "/") and keeps the path and form fields of every request.
 */
public final class LocalApiServer {
    private final HttpServer server;
    private final Map<String, Function<Map<String, String>, String>> answers = new ConcurrentHashMap<>();
    private final List<Map.Entry<String, Map<String, String>>> requests = new CopyOnWriteArrayList<>();

    public LocalApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = form(read(exchange.getRequestBody()));
            requests.add(new AbstractMap.SimpleEntry<>(path, form));
            Function<Map<String, String>, String> answer = answers.containsKey(path) ? answers.get(path) : answers.get("/");
            byte[] out = answer == null ? new byte[0] : answer.apply(form).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("apiHost", base()).commit();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public LocalApiServer answer(String path, String body) {
        return answer(path, form -> body);
    }

    public LocalApiServer answer(String path, Function<Map<String, String>, String> answer) {
        answers.put(path, answer);
        return this;
    }

    /** A queue whose bodies answer in turn the requests to paths without an answer of their own; once it is empty, otherwise does. */
    public Queue<String> inTurn(String otherwise) {
        Queue<String> bodies = new ConcurrentLinkedQueue<>();
        answer("/", form -> {
            String next = bodies.poll();
            return next == null ? otherwise : next;
        });
        return bodies;
    }

    /** The path of each request, oldest first. */
    public List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> request : requests) paths.add(request.getKey());
        return paths;
    }

    /** The form fields of each request, oldest first. */
    public List<Map<String, String>> forms() {
        List<Map<String, String>> forms = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> request : requests) forms.add(request.getValue());
        return forms;
    }

    /** The form fields of each request to the path, oldest first. */
    public List<Map<String, String>> forms(String path) {
        List<Map<String, String>> forms = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> request : requests) {
            if (request.getKey().equals(path)) forms.add(request.getValue());
        }
        return forms;
    }

    /**
     * The form fields of each request to the path, oldest first, once the first has come: waits 10 s at most, 50 ms a try, running the main
     * looper between tries where idle says so; none if it never came.
     */
    public List<Map<String, String>> awaitForms(String path, boolean idle) throws InterruptedException {
        for (int i = 0; i < 200 && forms(path).isEmpty(); i++) {
            Thread.sleep(50);
            if (idle) Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        return forms(path);
    }

    /** The form fields of the last request to the path. */
    public Map<String, String> lastForm(String path) {
        List<Map<String, String>> forms = forms(path);
        return forms.get(forms.size() - 1);
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        return b.toString("UTF-8");
    }
}
