// Stand-in for the update host and the download host that Updater reaches by fixed http URLs.
// A small HTTP server on 127.0.0.1 that answers each GET with the file FOLDER/<request path>
// (200 and its bytes) or 404, and nothing outside FOLDER. It also takes proxy-form requests,
// so the program reaches it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
// Start: java stubs/UpdateServer.java FOLDER PORT

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class UpdateServer {

    private UpdateServer() {
        super();
    }

    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        int port = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            Path file = root.resolve("." + ex.getRequestURI().getPath()).normalize();
            byte[] body = null;
            if ("GET".equals(ex.getRequestMethod()) && file.startsWith(root) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            }
            System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + (body == null ? 404 : 200));
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
        System.err.println("serving " + root + " on 127.0.0.1:" + port);
    }
}
