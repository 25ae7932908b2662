// Stand-in for the app's web backend (time and crash-report endpoints), served on this machine.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class BackendServer {
    public static final List<String> CRASH_FIELDS = Arrays.asList("User", "KeyPass", "app_version",
            "android_version", "device", "model", "product", "brand", "api_version", "error_content", "locale");

    private final HttpServer server;
    private final List<Map<String, String>> crashReports = new CopyOnWriteArrayList<>();
    private final AtomicInteger timeRequests = new AtomicInteger();

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/errorreporting/currentime.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                timeRequests.incrementAndGet();
                answer(exchange, String.valueOf(System.currentTimeMillis()));
            }
        });
        server.createContext("/errorreporting/crashreport.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
                if (!form.keySet().containsAll(CRASH_FIELDS)) {
                    answer(exchange, "{\"error\":true}");
                    return;
                }
                crashReports.add(form);
                answer(exchange, "{\"error\":false}");
            }
        });
        server.start();
    }

    public static BackendServer start() throws IOException {
        return new BackendServer();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<Map<String, String>> crashReports() {
        return crashReports;
    }

    public int timeRequests() {
        return timeRequests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
