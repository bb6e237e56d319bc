/*
 * Stand-in for the timetable server (trains.example): /data/dbver answers "<version>,<dd MMM yyyy
 * HH:mm>" of the timetable it holds, /data/app.bin the timetable itself (a 7z holding minfile.db).
 * The timetable is stubs/app.bin (or the file named by the system property stubs.timetable): its
 * version is minfile.db's user_version, its date the date minfile.db bears in the archive.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class TimetableServer implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File timetable = new File(System.getProperty("stubs.timetable", "stubs/app.bin"));
        String path = exchange.getRequestURI().getPath();
        if (!timetable.isFile()) {
            Servers.send(exchange, 404, "no timetable");
        } else if (path.equals("/data/app.bin")) {
            Servers.send(exchange, 200, Files.readAllBytes(timetable.toPath()));
        } else if (path.equals("/data/dbver")) {
            Servers.send(exchange, 200, version(timetable));
        } else {
            Servers.send(exchange, 404, "not found");
        }
    }

    /** "<version>,<date>" of the minfile.db in the archive. */
    static String version(File archive) throws IOException {
        try (SevenZFile file = SevenZFile.builder().setFile(archive).get()) {
            for (SevenZArchiveEntry entry; (entry = file.getNextEntry()) != null; ) {
                if (entry.getName().equals("minfile.db")) {
                    DataInputStream header = new DataInputStream(file.getInputStream(entry));
                    header.skipNBytes(60); // SQLite header: user_version at offset 60, big-endian
                    SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return header.readInt() + "," + format.format(entry.getLastModifiedDate());
                }
            }
        }
        throw new IOException("no minfile.db in " + archive);
    }
}
