// Stand-in for the video API server behind ApiUtils (it can't be had here): a small HTTP server on
// 127.0.0.1 over a folder that holds catalogue.json (entries with category, videoname, videourl,
// imageurl, total_like) beside the media files. A POST answers {"videos":[...]} with the entries of
// the posted category, in catalogue order; any other request gets the file at its path under the
// folder, with its length, or 404. Set as the HTTP proxy, it serves the app's URLs as they are.
package videoapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class VideoServer {

    /** Starts the server on the given port of 127.0.0.1 (0 picks a free one). */
    public static HttpServer start(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                if ("POST".equals(exchange.getRequestMethod())) {
                    answerVideos(folder, exchange);
                } else {
                    serveFile(folder, exchange);
                }
            } catch (IOException | RuntimeException e) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answerVideos(File folder, HttpExchange exchange) throws IOException {
        String category = null;
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2 && "category".equals(URLDecoder.decode(keyValue[0], "UTF-8"))) {
                category = URLDecoder.decode(keyValue[1], "UTF-8");
            }
        }
        JsonArray videos = new JsonArray();
        try (Reader reader = new InputStreamReader(
                Files.newInputStream(new File(folder, "catalogue.json").toPath()), StandardCharsets.UTF_8)) {
            for (JsonElement entry : JsonParser.parseReader(reader).getAsJsonArray()) {
                JsonElement entryCategory = entry.getAsJsonObject().get("category");
                if (entryCategory != null && entryCategory.getAsString().equals(category)) {
                    videos.add(entry);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("videos", videos);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void serveFile(File folder, HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.getPath().startsWith(folder.getCanonicalPath() + File.separator) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        send(exchange, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Usage: VideoServer FOLDER [PORT]; then point the app's HTTP proxy at 127.0.0.1:PORT. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Video server on 127.0.0.1:" + server.getAddress().getPort());
    }
}
