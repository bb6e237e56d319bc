/*
 * Stand-in for the app update page (updates.example/app/main/version.html): answers the newest
 * version code among the releases it holds, stubs/releases.txt (or the file named by the system
 * property stubs.releases), one "<versionCode> <versionName>" a line; an empty page with none.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class UpdatesServer implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/app/main/version.html")) {
            Servers.send(exchange, 404, "not found");
            return;
        }
        String newest = Files.readAllLines(Paths.get(System.getProperty("stubs.releases", "stubs/releases.txt"))).stream()
                .filter(line -> line.matches("\\d+ .*"))
                .map(line -> Integer.valueOf(line.split(" ")[0]))
                .max(Integer::compare).map(String::valueOf).orElse("");
        Servers.send(exchange, 200, newest);
    }
}
