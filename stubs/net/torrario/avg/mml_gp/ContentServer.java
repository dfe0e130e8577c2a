/*
 * Binds localhost at the given port and starts serving in the constructor, and stop ends it at
 * once. The list is sorted and uses '/' separators, and a missing path gets a 404 with no body.
 */
package net.torrario.avg.mml_gp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * STAND-IN for the game's content server, which cannot be reached here: a small HTTP file server
 * on this machine. It serves the files under a folder, and at /files.txt their list, one path a
 * line.
 */
public class ContentServer implements HttpHandler {
    private static final String ListName = "files.txt";
    private final Path root;
    private final HttpServer server;

    public ContentServer(File root, int port) throws IOException {
        this.root = root.toPath();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = null;
        if (ListName.equals(path))
            body = list().getBytes("UTF-8");
        else if (Files.isRegularFile(root.resolve(path)))
            body = Files.readAllBytes(root.resolve(path));
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null)
                out.write(body);
        }
    }

    private String list() throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile)
                    .map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                    .sorted().collect(Collectors.joining("\n"));
        }
    }
}
