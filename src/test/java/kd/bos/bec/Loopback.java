/*
 * Runs a JDK HttpServer on a free loopback port for each test class that extends this one,
 * starting it before that class's tests and stopping it after them. Each request is recorded with
 * its method, full URI, headers and body. It is then answered with status 200 and the reply stored
 * under the URI's path, and "/token" is preset with a token reply. The static replies and requests
 * are shared by every subclass and are not cleared between tests.
 */
package kd.bos.bec;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/**
 * A token and target server on the loopback for all tests of a class that extends it: it answers each path with its
 * reply and records every request.
 */
public abstract class Loopback {
    public record Req(String method, String uri, Headers headers, String body) {
    }

    static HttpServer server;
    public static final Map<String, String> replies = new ConcurrentHashMap<>();
    public static final List<Req> requests = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.add(new Req(ex.getRequestMethod(), ex.getRequestURI().toString(), ex.getRequestHeaders(),
                new String(ex.getRequestBody().readAllBytes(), UTF_8)));
            byte[] out = replies.getOrDefault(ex.getRequestURI().getPath(), "").getBytes(UTF_8);
            // A length of -1 sends no body at all; this is how paths without a reply are answered.
            ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        replies.put("/token", "{\"data\":{\"token\":\"T1\"}}");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static Req last() {
        return requests.get(requests.size() - 1);
    }
}
