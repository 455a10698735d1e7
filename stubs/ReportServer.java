/**
 * Stand-in for the report server (sync.report.example, dev.report.example:8888), which can't be had
 * here. It answers every POST with 200 and prints the URL, with its query (ty=uu / ty=act), and the
 * posted JSON.
 * Run: java stubs/ReportServer.java PORT, then point the kit's JVM at it as its HTTP proxy
 * (http.proxyHost=127.0.0.1, http.proxyPort=PORT).
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ReportServer {

    /** What was posted, one "url json" line a report, in arrival order. */
    public static final Queue<String> received = new ConcurrentLinkedQueue<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String line = exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(line);
            received.add(line);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}
