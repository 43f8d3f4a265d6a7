package com.zenvomex.RKelly;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast server's status page, 7.html at the root of the stream's address. Its body
 * is one line: current listeners, stream status (1 = online), peak listeners, maximum listeners,
 * unique listeners, bitrate, song title (the rest of the line, commas included).
 */
public class MetadataFetchTask extends MetadataTask<String> {

    /**
     * Used for both connecting and reading, in milliseconds.
     */
    private static final int TIMEOUT_MS = 5000;
    // A server that answers with the stream itself would never end the body.
    private static final int MAX_CHARS = 8192;

    public MetadataFetchTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            // getPort() is -1 when the address has none, so the status page uses the protocol's
            // default port. Path and query of the stream are dropped.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast 1 servers send the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Redirects and errors give no metadata.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            StringBuilder body = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int n;
                // The check is per block, so the body may pass MAX_CHARS by up to one buffer (1023
                // chars).
                while (body.length() < MAX_CHARS && (n = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, n);
                }
            } finally {
                reader.close();
            }
            return parse(body.toString());
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses a 7.html body (tags such as {@code <html><body>} are dropped); null when it is not
     * the status line.
     */
    static StreamMetadata parse(String body) {
        // The limit 7 keeps commas in the title: "<html><body>5,1,10,100,4,128,Artist - Song,
        // Live</body></html>" gives title "Artist - Song, Live".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means it is not a status line.
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Not trimmed, unlike the numeric fields.
        metadata.streamTitle = fields[6];
        return metadata;
    }
}
