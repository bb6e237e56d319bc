/*
 * The railway that the stand-in servers EnquiryServer and PnrServer know, read from
 * stubs/railway.txt: stations, the timetable, the running records of journeys (their start day
 * counted from today) and the PNRs. A journey's times and its progress follow this machine's
 * clock and time zone, as the phone's do.
 */
package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Railway {
    static class Stop {
        String code, platform;
        int day;
        LocalTime arrival, departure;
    }

    static class Train {
        String number, name, runDays;
        List<Stop> stops = new ArrayList<>();
    }

    /** A train's journey that starts on one date, as it runs. */
    static class Journey {
        Train train;
        boolean cancelled;
        String divertedFrom, divertedTo;
        LocalDateTime[] arrival, departure;
        int[] arrivalDelay, departureDelay;
        boolean[] skipped;

        LocalDateTime expectedArrival(int i) {
            return arrival[i].plusMinutes(arrivalDelay[i]);
        }

        LocalDateTime expectedDeparture(int i) {
            return departure[i].plusMinutes(departureDelay[i]);
        }
    }

    static class Pnr {
        String train, from, to;
        int start;
        String[] passengers;
    }

    final Map<String, String> stations = new HashMap<>();
    final Map<String, Train> trains = new LinkedHashMap<>();
    /** "train start-day" -> the record's words after the start day. */
    final Map<String, String[]> records = new HashMap<>();
    final Map<String, Pnr> pnrs = new HashMap<>();

    public Railway() {
        try {
            for (String line : Files.readAllLines(Paths.get("stubs/railway.txt"))) {
                String[] w = line.trim().split(" +");
                if (w[0].equals("station")) {
                    stations.put(w[1], line.trim().split(" +", 3)[2]);
                } else if (w[0].equals("train")) {
                    readTrain(line);
                } else if (w[0].equals("run")) {
                    String[] days = w[2].split("\\.\\.");
                    for (int d = Integer.parseInt(days[0]); d <= Integer.parseInt(days[days.length - 1]); d++) {
                        records.put(w[1] + " " + d, java.util.Arrays.copyOfRange(w, 3, w.length));
                    }
                } else if (w[0].equals("pnr")) {
                    Pnr p = new Pnr();
                    p.train = w[2];
                    p.start = Integer.parseInt(w[3]);
                    p.from = w[4];
                    p.to = w[5];
                    p.passengers = line.trim().split(" +", 7)[6].split(", *");
                    pnrs.put(w[1], p);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void readTrain(String line) {
        String[] parts = line.split("\\|");
        String[] w = parts[0].trim().split(" +", 4);
        Train t = new Train();
        t.number = w[1];
        t.runDays = w[2];
        t.name = w[3];
        for (String stop : parts[1].split(",")) {
            String[] s = stop.trim().split(" ");
            Stop st = new Stop();
            st.code = s[0];
            st.day = Integer.parseInt(s[1]);
            st.arrival = LocalTime.parse(s[2]);
            st.departure = LocalTime.parse(s[3]);
            st.platform = s[4];
            t.stops.add(st);
        }
        trains.put(t.number, t);
    }

    /** The journey of the train that starts on that date, or null when it does not run then. */
    Journey journey(String trainNo, LocalDate start) {
        Train t = trains.get(trainNo);
        if (t == null || t.runDays.charAt(start.getDayOfWeek().getValue() - 1) != '1') {
            return null;
        }
        Journey j = new Journey();
        j.train = t;
        int n = t.stops.size();
        j.arrival = new LocalDateTime[n];
        j.departure = new LocalDateTime[n];
        j.arrivalDelay = new int[n];
        j.departureDelay = new int[n];
        j.skipped = new boolean[n];
        String[] record = records.getOrDefault(trainNo + " " + (start.toEpochDay() - LocalDate.now().toEpochDay()), new String[0]);
        int k = 0;
        if (k < record.length && record[k].equals("cancelled")) {
            j.cancelled = true;
            k++;
        } else if (k < record.length && record[k].equals("diverted")) {
            j.divertedFrom = record[k + 1];
            j.divertedTo = record[k + 2];
            k += 3;
        }
        String delay = "0";
        boolean between = false;
        for (int i = 0; i < n; i++) {
            Stop s = t.stops.get(i);
            j.arrival[i] = start.plusDays(s.day).atTime(s.arrival);
            LocalDateTime dep = start.plusDays(s.day).atTime(s.departure);
            j.departure[i] = dep.isBefore(j.arrival[i]) ? dep.plusDays(1) : dep;
            if (k + i < record.length) {
                delay = record[k + i];
            }
            String[] ad = delay.split("/");
            j.arrivalDelay[i] = Integer.parseInt(ad[0]);
            j.departureDelay[i] = Integer.parseInt(ad[ad.length - 1]);
            if (s.code.equals(j.divertedTo)) {
                between = false;
            }
            j.skipped[i] = between;
            if (s.code.equals(j.divertedFrom)) {
                between = true;
            }
        }
        return j;
    }

    int stopIndex(Train t, String code) {
        for (int i = 0; i < t.stops.size(); i++) {
            if (t.stops.get(i).code.equals(code)) {
                return i;
            }
        }
        return -1;
    }
}
