/*
 * Stand-in for the PNR service (https://train-status.example/pnr.jsp?pnr=): answers a PNR that
 * stubs.Railway holds with the comma-separated fields that pnr.showPnrDetails reads (train number
 * and name, boarding code, destination name, boarding name, destination code, the train's arrival
 * at the boarding station, cancelled, chart prepared - from four hours before the train leaves -,
 * the boarding time in epoch seconds, then each passenger's status); any other PNR gets
 * "Invalid PNR", which has no comma.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class PnrServer implements HttpHandler {
    final Railway railway = new Railway();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/pnr.jsp")) {
            Servers.send(exchange, 404, "");
            return;
        }
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        Railway.Pnr p = railway.pnrs.get(query.replaceFirst("^pnr=", ""));
        Railway.Journey j = p == null ? null : railway.journey(p.train, LocalDate.now().plusDays(p.start));
        if (j == null) {
            Servers.send(exchange, 200, "Invalid PNR");
            return;
        }
        int from = railway.stopIndex(j.train, p.from), to = railway.stopIndex(j.train, p.to);
        LocalDateTime leaves = j.departure[from];
        String reply = String.join(",", j.train.number, j.train.name, p.from, railway.stations.get(p.to),
                railway.stations.get(p.from), p.to, j.arrival[from].format(DateTimeFormatter.ofPattern("HH:mm")),
                String.valueOf(j.cancelled || j.skipped[from] || j.skipped[to]),
                String.valueOf(!LocalDateTime.now().isBefore(leaves.minusHours(4))),
                String.valueOf(leaves.atZone(ZoneId.systemDefault()).toEpochSecond()),
                String.join(",", p.passengers));
        Servers.send(exchange, 200, reply);
    }
}
