package app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the body of a GET request as a String.
 */
public class HttpFetcher {

    public static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 15 seconds to connect, then up to 15 seconds for each read.
        connection.setConnectTimeout(15 * 1000);
        connection.setReadTimeout(15 * 1000);
        try {
            // Any status other than 200, including other 2xx codes, is an error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The body is always decoded as UTF-8, whatever charset the response names.
            return out.toString("UTF-8");
        } finally {
            // Runs on every path, including the error thrown for a non-200 status.
            connection.disconnect();
        }
    }
}
