package app.celltower;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

/**
 * Running status of a train on a journey date, asked of the railway enquiry service in the request
 * and reply form of TrainDataFetcher.
 */
public class TrainStatusFetcher {
    private String delayJson = "[]";

    /**
     * Returns [0] the status text, [1] the code of the last station of routeStations that the train
     * reached, [2] when the service last heard of the train, [3]/[4] the ends of a cancelled or
     * diverted section or "null". Throws when the service has no status for that date.
     */
    public String[] fetchStatus(String trainNo, String date, List<String> routeStations) throws Exception {
        // trainNo and date go into the query exactly as given, with no escaping.
        String reply = TrainDataFetcher.enquire("service=TrainRunningMob&subService=TrainRunningStatusJson&trainNo=" + trainNo + "&jDate=" + date);
        // The service reports a failure as text starting "exception: "; it is rethrown, so
        // delayJson keeps its previous value.
        if (reply.startsWith("exception: ")) {
            throw new IOException(reply);
        }
        JSONObject status = new JSONObject(reply).getJSONObject("TrainRunningStatus");
        // The stations the train has passed, in order, with their delays in minutes
        JSONArray stations = status.getJSONArray("Stations");
        JSONArray delays = new JSONArray();
        // If no route station has been passed yet, the first route station is reported.
        // routeStations must not be empty, or get(0) throws.
        String reached = routeStations.get(0);
        JSONObject last = null;
        for (int i = 0; i < stations.length(); i++) {
            JSONObject station = stations.getJSONObject(i);
            delays.put(new JSONObject().put("stc", station.getString("StationCode"))
                    .put("arr", String.valueOf(station.getInt("DelayArr")))
                    .put("dep", String.valueOf(station.getInt("DelayDep"))));
            // Only stations on routeStations move reached. Stations come in travel order, so the
            // last match wins.
            if (routeStations.contains(station.getString("StationCode"))) {
                reached = station.getString("StationCode");
                last = station;
            }
        }
        // Replaced only after every station parsed; a missing field throws before this and leaves
        // the old value.
        delayJson = delays.toString();
        String text;
        if (last == null) {
            text = "Train is yet to start from " + reached;
        } else if (last.getBoolean("Departed")) {
            text = "Departed from " + reached + ", " + delayText(last.getInt("DelayDep"));
        } else {
            text = "Arrived at " + reached + ", " + delayText(last.getInt("DelayArr"));
        }
        return new String[]{text, reached, status.optString("LastUpdated", ""),
                status.optString("AffectedFrom", "null"), status.optString("AffectedTo", "null")};
    }

    static String delayText(int minutes) {
        // Negative minutes mean early: -5 gives "5 min early", 12 gives "12 min late".
        return minutes == 0 ? "On Time" : minutes > 0 ? minutes + " min late" : -minutes + " min early";
    }

    /** The delays at each passed station: [{"stc", "arr", "dep"}], in minutes late. */
    public String getDelayJson() {
        return delayJson;
    }
}
