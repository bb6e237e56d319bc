/*
 * Stand-in for the tower files on github.com (example-org/example-repo, tower/<mcc>_<mnc>.db,
 * fetched with ?raw=true): serves the operator's SQLite tower file from stubs/tower/ (made by
 * stubs/towers.sh), 404 for an operator it has none of.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TowerFileServer implements HttpHandler {
    static final Pattern PATH = Pattern.compile("/example-org/example-repo/blob/main/tower/(\\d+_\\d+\\.db)");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
        File file = m.matches() ? new File("stubs/tower", m.group(1)) : null;
        // GitHub redirects a raw=true request to the raw file and shows the file's page without
        // it; this stub sends the bytes directly or 404.
        if (file == null || !file.isFile() || !"raw=true".equals(exchange.getRequestURI().getQuery())) {
            Servers.send(exchange, 404, "not found");
        } else {
            Servers.send(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }
}
