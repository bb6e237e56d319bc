/*
 * Stand-in for the servers the app can't reach: one HTTPS server on 127.0.0.1:443 that hands each
 * request to the handler of its Host header. stubs/hosts sends the app's host names here and
 * stubs/stubs.p12 is its certificate (the JVM trusts it: see surefire's argLine in pom.xml).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Servers {
    /** Host name -> the stand-in that answers for it (one line each). */
    static final Map<String, HttpHandler> HOSTS = new HashMap<>();

    static {
        HOSTS.put("trains.example", new TimetableServer());
        HOSTS.put("updates.example", new UpdatesServer());
        HOSTS.put("ap1.unwiredlabs.com", new CellLookupServer());
        HOSTS.put("github.com", new TowerFileServer());
    }

    /**
     * Starts the server once per JVM. Each Robolectric sandbox has its own copy of this class,
     * so the guard is a system property, which all of them share.
     */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty("stubs.started") != null) {
                return;
            }
            try {
                char[] password = "stubpass".toCharArray();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream("stubs/stubs.p12")) {
                    keys.load(in, password);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, password);
                // Robolectric puts Conscrypt first on the client side; a SunJSSE server only
                // gives it "Connection reset".
                SSLContext tls = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
                tls.init(kmf.getKeyManagers(), null, null);
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
                server.setHttpsConfigurator(new HttpsConfigurator(tls));
                server.createContext("/", Servers::dispatch);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
                System.setProperty("stubs.started", "true");
            } catch (Exception e) {
                throw new IllegalStateException("stub servers did not start", e);
            }
        }
    }

    static void dispatch(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        HttpHandler handler = HOSTS.get(host);
        try {
            if (handler == null) {
                send(exchange, 404, "no server for " + host);
            } else {
                handler.handle(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Sends a whole reply; an empty body is sent as none. */
    public static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }
}
