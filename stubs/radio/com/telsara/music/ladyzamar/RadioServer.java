// Stand-in for the internet-radio server that the app's tracks point at (a SHOUTCAST-style
// station can't be had here). It listens on this machine's loopback only, on the port that the
// "radio.port" setting gives (8642 unless set), and serves:
//   /radio.pls   a playlist of the live stream
//   /music/NAME  the file NAME from its folder (stubs/radio/files), typed by its extension
//   /stream      a live stream of audio bytes that runs until the listener leaves
//   /7.html      the SHOUTCAST status line worked out from its own state: listeners now,
//                online, peak, maximum, distinct clients, bitrate and the title it streams
// Test-side code, used by the launcher and the tests.
package com.telsara.music.ladyzamar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class RadioServer implements HttpHandler {

    public static final int PORT = Integer.getInteger("radio.port", 8642);

    final int bitrate = 128;
    final int maxListeners = 32;
    final String title = "Lady Zamar - Live Session";
    private final File folder;
    private HttpServer server;
    private int listeners;
    private int peakListeners;
    private final Set<String> clients = new HashSet<>();

    public RadioServer(File folder) {
        this.folder = folder;
    }

    public RadioServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static String url(String path) {
        return "http://localhost:" + PORT + path;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/radio.pls")) {
                send(exchange, 200, "audio/x-scpls", "[playlist]\nFile1=" + url("/stream") + "\nTitle1=" + title
                        + "\nLength1=-1\nNumberOfEntries=1\nVersion=2\n");
            } else if (path.equals("/7.html")) {
                String status;
                synchronized (this) {
                    // The status field is fixed at 1 (online), unlike SHOUTCAST, which reports 0
                    // while no source feeds the station.
                    status = listeners + ",1," + peakListeners + "," + maxListeners + "," + clients.size() + ","
                            + bitrate + "," + title;
                }
                send(exchange, 200, "text/html", "<html><body>" + status + "</body></html>");
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.startsWith("/music/") && new File(folder, path.substring(7)).isFile()) {
                File file = new File(folder, path.substring(7));
                String type = file.getName().endsWith(".wav") ? "audio/wav"
                        : file.getName().endsWith(".html") ? "text/html" : "application/octet-stream";
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
            }
        } finally {
            exchange.close();
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            // maxListeners is never checked here, while SHOUTCAST turns away listeners beyond its
            // maximum.
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            clients.add(exchange.getRemoteAddress().getAddress().getHostAddress() + " "
                    + exchange.getRequestHeaders().getFirst("User-Agent"));
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", title);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // A second's worth of bytes at the configured bitrate, every second.
            byte[] second = new byte[bitrate * 1000 / 8];
            while (true) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left.
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
