/*
 * Stand-in for the railway enquiry service (CharArrayRotator.baseUrl, system property enquiry.url):
 * speaks its encoding (c.b.a.b.CharArrayRotator) and answers, from stubs.Railway, the trains at a
 * station within the hours asked (subService=TrainsAtStationJson) and a train's running status on a
 * journey date (subService=TrainRunningStatusJson): the stops passed by now, with their delays.
 */
package stubs;

import c.b.a.b.CharArrayRotator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnquiryServer implements HttpHandler {
    /** What the app and the service share (app.celltower.TrainDataFetcher). */
    static final String KEY1 = "PLACEHOLDER_KEY_1", KEY2 = "PLACEHOLDER_KEY_2", SALT = "PLACEHOLDER_SALT";
    static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HH:mm");

    final Railway railway = new Railway();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    void serve(HttpExchange exchange) throws IOException, JSONException {
        if (!exchange.getRequestURI().getPath().equals("/enquiry") || !exchange.getRequestMethod().equals("POST")) {
            Servers.send(exchange, 404, "");
            return;
        }
        // The header "meta<16 hex>" must carry the hash of that meta and the salt
        boolean signed = false;
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            String name = header.getKey();
            if (name.length() == 20 && name.toLowerCase().startsWith("meta")) {
                signed = hash(name.substring(4).toUpperCase() + SALT).equals(header.getValue().get(0));
            }
        }
        if (!signed) {
            Servers.send(exchange, 401, "");
            return;
        }
        String sent = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("jsonIn");
        Map<String, String> form = new HashMap<>();
        for (String pair : CharArrayRotator.rotate(sent, -(sent.length() / 2)).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        JSONObject reply;
        String service = form.getOrDefault("subService", "");
        try {
            if (service.equals("TrainsAtStationJson")) {
                reply = trainsAtStation(form.get("jStation"), Integer.parseInt(form.get("nHr")));
            } else if (service.equals("TrainRunningStatusJson")) {
                reply = runningStatus(form.get("trainNo"), LocalDate.parse(form.get("jDate"), DateTimeFormatter.ofPattern("dd-MM-yyyy")));
            } else {
                reply = new JSONObject().put("ErrorMessage", "No such service: " + service);
            }
        } catch (RuntimeException e) {
            reply = new JSONObject().put("ErrorMessage", "Enter All the Details Properly: " + e.getMessage());
        }
        String rotated = CharArrayRotator.rotate(reply.toString(), (KEY1 + KEY2).length());
        StringBuilder hex = new StringBuilder();
        for (byte b : rotated.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b));
        }
        Servers.send(exchange, 200, new JSONObject().put("jsonIn", hex.toString()).toString());
    }

    static String hash(String text) throws IOException {
        try {
            return CharArrayRotator.hash(text).toUpperCase();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Trains due at the station from now until hours later, by their expected times. */
    JSONObject trainsAtStation(String station, int hours) throws JSONException {
        LocalDateTime now = LocalDateTime.now(), until = now.plusHours(hours);
        JSONArray rows = new JSONArray();
        for (Railway.Train t : railway.trains.values()) {
            int i = railway.stopIndex(t, station);
            int last = t.stops.size() - 1;
            for (int d = -3; i >= 0 && d <= 1; d++) {
                Railway.Journey j = railway.journey(t.number, LocalDate.now().plusDays(d));
                if (j == null || j.cancelled || j.skipped[i] || j.expectedDeparture(i).isBefore(now) || j.expectedArrival(i).isAfter(until)) {
                    continue;
                }
                rows.put(new JSONObject().put("TrainNumber", t.number).put("TrainName", t.name)
                        .put("Source", t.stops.get(0).code).put("Destination", t.stops.get(last).code)
                        .put("Platform", t.stops.get(i).platform)
                        .put("STA", i == 0 ? "Source" : j.arrival[i].format(HHMM))
                        .put("STD", i == last ? "Destination" : j.departure[i].format(HHMM))
                        .put("ETA", i == 0 ? "Source" : j.expectedArrival(i).format(HHMM))
                        .put("ETD", i == last ? "Destination" : j.expectedDeparture(i).format(HHMM))
                        .put("DelayArr", delay(j.arrivalDelay[i])).put("DelayDep", delay(j.departureDelay[i])));
            }
        }
        return new JSONObject().put("TrainsAtStation", rows);
    }

    /** "RT" (right time), else the delay as HH:mm, negative when early. */
    static String delay(int minutes) {
        return minutes == 0 ? "RT" : String.format("%s%02d:%02d", minutes < 0 ? "-" : "", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    /** The stops that the journey starting on date has reached by now; none if it does not run then. */
    JSONObject runningStatus(String trainNo, LocalDate date) throws JSONException {
        Railway.Journey j = railway.journey(trainNo, date);
        if (j == null) {
            return new JSONObject().put("ErrorMessage", "Train " + trainNo + " does not run on " + date);
        }
        LocalDateTime now = LocalDateTime.now(), heard = null;
        JSONArray stations = new JSONArray();
        int last = j.train.stops.size() - 1;
        for (int i = 0; i <= last && !j.cancelled; i++) {
            if (j.skipped[i]) {
                continue;
            }
            // The start is reached when the train leaves it, any other stop when it arrives
            if ((i == 0 ? j.expectedDeparture(i) : j.expectedArrival(i)).isAfter(now)) {
                break;
            }
            boolean departed = i < last && !j.expectedDeparture(i).isAfter(now);
            heard = departed ? j.expectedDeparture(i) : j.expectedArrival(i);
            String code = j.train.stops.get(i).code;
            stations.put(new JSONObject().put("StationCode", code).put("StationName", railway.stations.get(code))
                    .put("DelayArr", j.arrivalDelay[i]).put("DelayDep", j.departureDelay[i]).put("Departed", departed));
        }
        JSONObject status = new JSONObject().put("Stations", stations)
                .put("LastUpdated", (heard == null ? now : heard).format(DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm")));
        if (j.cancelled) {
            status.put("AffectedFrom", j.train.stops.get(0).code).put("AffectedTo", j.train.stops.get(last).code);
        } else if (j.divertedFrom != null) {
            status.put("AffectedFrom", j.divertedFrom).put("AffectedTo", j.divertedTo);
        }
        return new JSONObject().put("TrainRunningStatus", status);
    }
}
