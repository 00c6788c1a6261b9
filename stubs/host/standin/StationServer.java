// Stand-in for the news station's data, launch-info, weather zip and image servers; serves real files from a folder and sends nothing outside this machine.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StationServer {
    private static volatile Path folder = Paths.get(System.getProperty("standin.data", "stubs/station-data"));
    private static boolean started;

    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "station-server");
                t.setDaemon(true);
                return t;
            });
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/stand-in/server.jks"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            for (HttpServer server : new HttpServer[]{http, https}) {
                server.createContext("/", StationServer::handle);
                server.setExecutor(executor);
                server.start();
            }
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server could not start", e);
        }
    }

    public static void serveFrom(Path dataFolder) {
        folder = dataFolder;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            Path root = folder.toAbsolutePath().normalize();
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/arc/templates/app_launch_info")) {
                sendFile(exchange, root.resolve("app_launch_info.txt"));
            } else if (path.equals("/getzip.php")) {
                sendZip(exchange, root);
            } else {
                Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
                sendFile(exchange, file.startsWith(root) ? file : null);
            }
        } finally {
            exchange.close();
        }
    }

    private static void sendZip(HttpExchange exchange, Path root) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(params.get("lat"));
            lng = Double.parseDouble(params.get("lng"));
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", "bad lat/lng".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String best = null;
        double bestDistance = Double.MAX_VALUE;
        Path csv = root.resolve("zips.csv");
        for (String line : Files.isRegularFile(csv) ? Files.readAllLines(csv, StandardCharsets.UTF_8) : List.<String>of()) {
            String[] cols = line.trim().split(",");
            if (line.startsWith("#") || cols.length < 3) {
                continue;
            }
            try {
                double dLat = Double.parseDouble(cols[0].trim()) - lat;
                double dLng = Double.parseDouble(cols[1].trim()) - lng;
                if (dLat * dLat + dLng * dLng < bestDistance) {
                    bestDistance = dLat * dLat + dLng * dLng;
                    best = cols[2].trim();
                }
            } catch (NumberFormatException headerRow) {
                // skips a header line such as "lat,lng,zip"
            }
        }
        send(exchange, best == null ? 404 : 200, "text/plain", (best == null ? "no zip" : best).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString().toLowerCase();
        String type = name.endsWith(".txt") ? "text/plain; charset=utf-8"
                : name.endsWith(".pdf") ? "application/pdf"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".html") ? "text/html; charset=utf-8"
                : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
