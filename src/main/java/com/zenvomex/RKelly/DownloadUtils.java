package com.zenvomex.RKelly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP download helpers for FileDownloader.
 */
public final class DownloadUtils {

    /**
     * Told the expected size once it is known (addBytes) and the bytes written so far after each
     * block (onProgress); onProgress returning true stops the transfer.
     */
    public interface TransferListener {
        void addBytes(long byteCount);

        boolean onProgress(long bytes);
    }

    private DownloadUtils() {
    }

    /**
     * An unconnected HTTP(S) connection to url; acceptHeader and headers, when given, are sent
     * as request headers.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
        // The URL constructor throws MalformedURLException for an unknown protocol.
        URLConnection connection = new URL(url).openConnection();
        // Addresses such as file: or ftp: open non-HTTP connections and are refused here.
        if (!(connection instanceof HttpURLConnection)) {
            throw new MalformedURLException("Not an HTTP address: " + url);
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        // Both timeouts are in milliseconds; 0 waits without limit.
        http.setConnectTimeout(connectTimeout);
        http.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            http.setRequestProperty("Accept", acceptHeader);
        }
        // Set after Accept, so an "Accept" entry in headers replaces acceptHeader.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                http.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return http;
    }

    /**
     * True when the reply's content type, without its parameters, is one of the given types
     * (compared ignoring case). Connects if not yet connected.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
        // Connects if needed; null when the reply sends no content type, which counts as
        // acceptable.
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // "audio/mpeg; charset=UTF-8" is compared as "audio/mpeg".
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim();
        for (String type : unacceptableTypes) {
            if (contentType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the reply body into file. A transfer that fails or is stopped by the listener leaves
     * no file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, TransferListener listener) throws IOException {
        try {
            // For an HTTP error status this throws before any file is created; the connection is
            // still disconnected.
            InputStream in = connection.getInputStream();
            try {
                // -1 when the length is unknown; 0 and -1 are not passed to addBytes.
                long length = connection.getContentLengthLong();
                if (length > 0) {
                    listener.addBytes(length);
                }
                boolean complete = false;
                // Made only once the reply body is readable.
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long written = 0;
                    int count;
                    boolean aborted = false;
                    while (!aborted && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        written += count;
                        // The block is written before the listener is asked, so a stopped transfer
                        // still wrote it before the file is deleted.
                        aborted = listener.onProgress(written);
                    }
                    // complete stays false when read or write throws, so the finally block also
                    // deletes on errors.
                    complete = !aborted;
                } finally {
                    // The file is closed before it is deleted.
                    out.close();
                    if (!complete) {
                        file.delete();
                    }
                }
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
