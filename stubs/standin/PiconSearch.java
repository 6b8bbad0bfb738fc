/*
 * Stand-in for the picon search web service asked by PiconDBServer. A query
 * GET /piconsearch/<host>/<user>/<types>/up/on looks in the picon directory for
 * users/<host reversed>/<user>/face.gif, then for domains/<host reversed>/unknown/face.gif while
 * dropping the leftmost part of the host. It answers a "Picons Search - Results" page that links
 * the first file found, or no link when none is there. Files are served under /picons/.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PiconSearch {

    public static HttpServer start(int port, String directory) throws IOException {
        File root = new File(directory);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/piconsearch/", exchange -> {
            String[] part = exchange.getRequestURI().getPath().split("/");
            String found = find(root, part[2], part[3]);
            String page = "<html><title>Picons Search - Results</title><body>"
                + (found == null ? "No picons found" : "<a href=\"http://localhost:" + port + "/picons/" + found + "\">" + found + "</a>")
                + "</body></html>";
            reply(exchange, "text/html", page.getBytes());
        });
        server.createContext("/picons/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath().substring(8));
            if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            reply(exchange, "image/gif", Files.readAllBytes(file.toPath()));
        });
        server.start();
        return server;
    }

    static String find(File root, String host, String user) {
        String[] labels = host.toLowerCase().split("\\.");
        for (int first = 0; first < labels.length; first++) {
            StringBuilder reversed = new StringBuilder();
            for (int i = labels.length - 1; i >= first; i--) {
                reversed.append(labels[i]).append('/');
            }
            String[] candidates = { "users/" + reversed + user.toLowerCase() + "/face.gif",
                                    "domains/" + reversed + "unknown/face.gif" };
            for (String candidate : candidates) {
                if (first == 0 || candidate.startsWith("domains/")) {
                    if (new File(root, candidate).isFile()) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
