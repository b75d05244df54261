package com.calravio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in for the update server, on this machine's loopback at the update URL of the app's
 * settings (http://localhost:8765/version): answers with the latest version code it was started with.
 * Start it by hand: java -cp target/test-classes com.calravio.stubs.UpdateServer 2
 */
public class UpdateServer {
    public static final AtomicInteger requests = new AtomicInteger();

    public static HttpServer start(final int latestVersionCode) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/version", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                byte[] body = (latestVersionCode + "\n").getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Update server on http://localhost:8765/version, latest version code " + args[0]);
    }
}
