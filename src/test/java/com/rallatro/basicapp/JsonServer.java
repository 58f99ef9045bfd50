/*
 * Runs a loopback HTTP server whose single handler answers every path with the current status and
 * body, after storing the request's method, headers and whole body and counting the request. The
 * handler runs on the server's own thread, so the shared fields are volatile for the test thread
 * to read. beforeReply runs after the request is stored and before the reply is sent, so a test
 * can act while a request is held.
 */
package com.rallatro.basicapp;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP server on 127.0.0.1 for the tests: answers every request with the status and body set,
 * and keeps what the last request brought.
 */
class JsonServer {

    private final HttpServer server;
    volatile int status = 200;
    volatile String body = "{}";
    volatile int requests;
    volatile String method;
    volatile Headers headers;
    volatile byte[] received;
    volatile Runnable beforeReply = () -> { };

    JsonServer(int port) throws IOException {
        // Port 0 lets the system choose a free port, which port() then reports.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            headers = exchange.getRequestHeaders();
            received = exchange.getRequestBody().readAllBytes();
            requests++;
            beforeReply.run();
            byte[] reply = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends a 204 with no body, so nothing may be written to the stream for
            // it.
            exchange.sendResponseHeaders(status, status == 204 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (status != 204) {
                    out.write(reply);
                }
            }
        });
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }
}
