/*
 * Stand-in for the Unwired Labs process API (ap1.unwiredlabs.com/v2/process.php): takes the POSTed
 * JSON request (mcc, mnc, cells[0]'s lac and cid) and answers the cell's position from the cells
 * it holds, stubs/cells.csv, as {"status":"ok","lat":..,"lon":..,"accuracy":..}; an unknown cell
 * gets {"status":"error","message":"No matches found"}.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CellLookupServer implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/v2/process.php") || !exchange.getRequestMethod().equals("POST")) {
            Servers.send(exchange, 404, "not found");
            return;
        }
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Unlike Unwired Labs, which rejects a request without a valid token, this stub never
        // reads the token and answers any request.
        String key = field(request, "mcc") + "," + field(request, "mnc") + "," + field(request, "lac") + "," + field(request, "cid") + ",";
        for (String line : Files.readAllLines(Paths.get("stubs/cells.csv"))) {
            if (line.startsWith(key)) {
                String[] cell = line.split(",");
                Servers.send(exchange, 200, "{\"status\":\"ok\",\"balance\":99,\"lat\":" + cell[4] + ",\"lon\":" + cell[5] + ",\"accuracy\":" + cell[6] + "}");
                return;
            }
        }
        Servers.send(exchange, 200, "{\"status\":\"error\",\"message\":\"No matches found\",\"balance\":99}");
    }

    /** The number of a JSON field (the first of that name). */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        return m.find() ? m.group(1) : "";
    }
}
