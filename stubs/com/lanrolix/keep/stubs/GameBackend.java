/*
 * Stand-in for the game's backend, a server that can't be had here: a small HTTP server on
 * 127.0.0.1 that takes the push listener's ping acks and tracking events. It answers 404 for any
 * other request, 401 when X-Lanrolix-Token is not the player token it accepts, else 204, and
 * prints each request it takes.
 *
 * Start: java -cp target/classes com.lanrolix.keep.stubs.GameBackend <port> <player token>
 * The base URL to store for the game is then http://127.0.0.1:<port>/.
 */
package com.lanrolix.keep.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

public final class GameBackend {

    private static final Pattern PingAckPath =
        Pattern.compile("/players/me/devices/[^/]+/reachability-pings/[^/]+/acks");
    private static final String TrackingEventsPath = "/tracking-events";
    private static final String HeaderTokenKey = "X-Lanrolix-Token";

    private GameBackend() {
    }

    // Port 0 takes a free port; each request taken is handed to out as one line.
    public static HttpServer start(int port, String acceptedToken, Consumer<String> out) throws IOException {
        HttpServer server =
            HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> lanrolixHeaders = new TreeMap<>();
            exchange.getRequestHeaders().forEach((name, values) -> {
                if (name.toLowerCase().startsWith("x-lanrolix-")) {
                    lanrolixHeaders.put(name, String.join(",", values));
                }
            });

            int status;
            if (!"POST".equals(exchange.getRequestMethod())
                || !(PingAckPath.matcher(path).matches() || TrackingEventsPath.equals(path))) {
                status = 404;
            } else if (!acceptedToken.equals(exchange.getRequestHeaders().getFirst(HeaderTokenKey))) {
                status = 401;
            } else {
                status = 204;
            }
            out.accept(exchange.getRequestMethod() + " " + path + " " + lanrolixHeaders + " " + body
                + " -> " + status);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], System.out::println);
        System.out.println("Game backend stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
