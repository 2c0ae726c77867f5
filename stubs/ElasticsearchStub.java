// Stand-in for Elasticsearch, which cannot be had here: it answers only the document GET that
// RestService sends, GET /INDEX/_doc/ID, from the file FOLDER/INDEX/ID.json (the document's _source).
// Start: java stubs/ElasticsearchStub.java PORT FOLDER
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ElasticsearchStub {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        System.out.println("Elasticsearch stand-in listening on port " + port);
    }

    private static void answer(HttpExchange exchange, Path folder) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        int status = 404;
        String body = "{\"found\": false}";
        // Any other method or path gets a 404 with found false, unlike Elasticsearch, which serves
        // many other endpoints.
        if (exchange.getRequestMethod().equals("GET") && parts.length == 4 && parts[2].equals("_doc")) {
            String head = "{\"_index\": " + quote(parts[1]) + ", \"_id\": " + quote(parts[3]);
            Path file = folder.resolve(parts[1]).resolve(parts[3] + ".json");
            if (Files.isRegularFile(file)) {
                status = 200;
                // Unlike Elasticsearch, the answer has no _version, _seq_no or _primary_term
                // fields.
                body = head + ", \"found\": true, \"_source\": " + Files.readString(file) + "}";
            } else {
                body = head + ", \"found\": false}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
