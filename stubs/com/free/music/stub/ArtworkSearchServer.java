// Stands in for the album-art search server that ITunesArtworkProvider calls (itunes.apple.com/search):
// a local HTTP server, JDK only, that searches a small catalogue file of albums by album name and serves
// their images. Point the provider at it with
// System.setProperty("artwork.search.url", server.getSearchUrl()).
// Catalogue: one album a line, "album<TAB>artist<TAB>image file" (relative to the catalogue's folder);
// blank lines and lines starting with # are skipped.
package com.free.music.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ArtworkSearchServer {

    private final List<String[]> albums = new ArrayList<>(); // {album, artist, image path}
    private HttpServer server;

    public ArtworkSearchServer(File catalogue) throws IOException {
        File folder = catalogue.getAbsoluteFile().getParentFile();
        for (String line : Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.split("\t");
            if (line.trim().isEmpty() || line.startsWith("#") || parts.length < 3) {
                continue;
            }
            albums.add(new String[]{parts[0].trim(), parts[1].trim(), new File(folder, parts[2].trim()).getPath()});
        }
    }

    // Listens on a free port of the loopback address
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/search", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                search(exchange);
            }
        });
        server.createContext("/art/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveImage(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // The provider's search URL, with this server as host
    public String getSearchUrl() {
        return getBaseUrl() + "/search?media=music&entity=album&attribute=albumTerm&limit=20&term={0}";
    }

    // Albums whose name contains the term (ignoring case), as the search endpoint's JSON
    private void search(HttpExchange exchange) throws IOException {
        String term = "";
        int limit = 50;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            // Only term and limit are read; media, entity and attribute are ignored, so the search
            // always matches album names, unlike the iTunes Search API, which uses them to choose
            // what it searches.
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (key.equals("term")) {
                    term = value;
                } else if (key.equals("limit")) {
                    limit = Integer.parseInt(value);
                }
            }
        }

        StringBuilder results = new StringBuilder();
        int count = 0;
        String needle = term.toLowerCase(Locale.ROOT);
        for (int i = 0; i < albums.size() && count < limit; i++) {
            String[] album = albums.get(i);
            if (needle.isEmpty() || !album[0].toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            if (count++ > 0) {
                results.append(',');
            }
            // Each result here has only these four fields, where the iTunes Search API sends many
            // more.
            results.append("{\"wrapperType\":\"collection\",\"collectionType\":\"Album\",")
                    .append("\"collectionName\":").append(quote(album[0])).append(',')
                    .append("\"artistName\":").append(quote(album[1])).append(',')
                    .append("\"artworkUrl100\":").append(quote(getBaseUrl() + "/art/" + i + "/100x100bb.jpg"))
                    .append('}');
        }
        String body = "{\"resultCount\":" + count + ",\"results\":[" + results + "]}";
        send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    // /art/<index>/<size>.jpg: the album's image file, whatever the size asked
    private void serveImage(HttpExchange exchange) throws IOException {
        // The size segment is ignored and the file goes out unscaled, while iTunes artwork URLs
        // give an image at the size they name.
        String[] segments = exchange.getRequestURI().getPath().split("/");
        File image = null;
        try {
            image = new File(albums.get(Integer.parseInt(segments[2]))[2]);
        } catch (RuntimeException e) {
            // not an album of the catalogue
        }
        if (image == null || !image.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = image.getName().toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "image/jpeg";
        send(exchange, 200, type, Files.readAllBytes(image.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
