/*
 * Stand-in for the wallpaper server that ShowThumbnailsForContact reads (the real one can't be
 * reached here). It serves a folder of pictures on 127.0.0.1 with the JDK's HTTP server:
 *   /LockWallpapers/getImages.php  the list, as XML with a count element and one image element per file
 *   /iphone/thumbnails/<name>      the picture <name>
 *   /iphone/images/<name>          the picture <name>
 * Start: java -cp target/classes wallpapers.WallpaperServer <folder> [port], then set the app's
 * "wallpaper_server" preference to http://127.0.0.1:<port>.
 */
package wallpapers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class WallpaperServer {

    public static HttpServer start(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/LockWallpapers/getImages.php", exchange -> {
            String[] names = folder.list((dir, name) -> new File(dir, name).isFile());
            Arrays.sort(names);
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><images><count>")
                    .append(names.length).append("</count>");
            for (String name : names) {
                xml.append("<image>").append(name.replace("&", "&amp;").replace("<", "&lt;")).append("</image>");
            }
            send(exchange, 200, xml.append("</images>").toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/iphone/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File picture = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            boolean known = (path.startsWith("/iphone/thumbnails/") || path.startsWith("/iphone/images/")) && picture.isFile();
            send(exchange, known ? 200 : 404, known ? Files.readAllBytes(picture.toPath()) : new byte[0]);
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        start(new File(args[0]), port);
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + port);
    }
}
