/*
 * Stand-in for the SIP provider catalogue server that SipProviderTask reads (:ixound:/pref/provider_url): serves one
 * catalogue file (providers.i18n beside this file: made-up providers) over HTTP on 127.0.0.1, whatever the path, or
 * the status and body a test gives it (answer).
 * Start from the repository's top: java stubs/base/lemonbase/CatalogueServer.java [port]   (JDK 17; default 9003)
 * Tests: CatalogueServer s = CatalogueServer.start(CatalogueServer.PORT); ...; s.stop();
 */
package lemonbase;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class CatalogueServer {
    public static final int PORT = 9003;
    private static final String FILE = "stubs/base/lemonbase/providers.i18n";
    private final HttpServer server;
    private volatile int status = 200;
    private volatile byte[] answer;

    private CatalogueServer(HttpServer server) {
        this.server = server;
    }

    public static CatalogueServer start(int port) {
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            CatalogueServer c = new CatalogueServer(s);
            s.createContext("/", exchange -> {
                byte[] body = c.answer != null ? c.answer : Files.readAllBytes(Path.of(FILE));
                exchange.sendResponseHeaders(c.status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            s.start();
            return c;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** From now on answers with that status and body in place of the catalogue file. */
    public void answer(int status, String body) {
        this.status = status;
        answer = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("SIP provider catalogue on http://127.0.0.1:" + port + "/");
    }
}
