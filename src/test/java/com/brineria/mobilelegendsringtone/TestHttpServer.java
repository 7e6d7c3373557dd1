/*
 * Serves fixed bodies by path: each serve call adds one handler, and every handler shares the
 * gate, requested and requests fields. Tests can therefore pause a response mid-body or wait for a
 * request to arrive.
 */
package com.brineria.mobilelegendsringtone;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** An HTTP server on 127.0.0.1 and a free port, serving fixed bodies for the tests. */
final class TestHttpServer implements AutoCloseable {
    private final HttpServer server;
    /** When set, a response sends its first byte, then waits for this latch. */
    volatile CountDownLatch gate;
    /**
     * Counted down by the first request to any served path, so a test can await that first
     * arrival.
     */
    final CountDownLatch requested = new CountDownLatch(1);
    volatile int requests;

    TestHttpServer() throws IOException {
        // Port 0 lets the OS choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    TestHttpServer serve(String path, int status, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            requested.countDown();
            requests++;
            if (contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
            }
            // With HttpServer, -1 means no body at all, while 0 would mean a chunked body, so
            // empty arrays map to -1.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // gate is read once, so setting or clearing it while this response is being sent
                // doesn't change the path taken.
                CountDownLatch wait = gate;
                // A one-byte body can't be split, so it is written whole even when gated.
                if (wait != null && body.length > 1) {
                    out.write(body, 0, 1);
                    out.flush();
                    // The 10-second timeout lets the rest of the body go out even if the test
                    // never counts the latch down.
                    wait.await(10, TimeUnit.SECONDS);
                    out.write(body, 1, body.length - 1);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
