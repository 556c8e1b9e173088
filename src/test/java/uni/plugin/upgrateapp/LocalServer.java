/*
 * Answers every request with one fixed status and body from an HttpServer bound to a free port on
 * 127.0.0.1. url builds addresses on that port, and png makes a small PNG for the image tests. Use
 * it in try-with-resources so close stops the server.
 */
package uni.plugin.upgrateapp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** A local HTTP server on 127.0.0.1 that answers every path with one status and body. */
public final class LocalServer implements AutoCloseable {
    private final HttpServer server;

    public LocalServer(int status, byte[] body) throws IOException {
        // Port 0 lets the system choose a free port, which url reads back; backlog 0 takes the
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The length sent is body.length; for an empty body HttpServer treats length 0 as
            // chunked encoding.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static byte[] png() {
        // A 4 by 3 picture, which the helper tests check as width 4 and height 3.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 3, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3F7FD8);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Override
    public void close() {
        // Delay 0 stops the server at once.
        server.stop(0);
    }
}
