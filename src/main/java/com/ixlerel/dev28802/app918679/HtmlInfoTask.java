package com.ixlerel.dev28802.app918679;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the Shoutcast status page ("7.html" on the host and port of a live stream's URL). Its
 * body holds seven comma-separated values: current listeners, server status, peak listeners,
 * max listeners, unique listeners, bitrate and the song title, which may hold commas itself.
 */
final class HtmlInfoTask extends InfoTask<String, StreamStats> {

    interface Listener {
        void onTrackInfo(StreamStats stats);

        /**
         * A stream whose status page could not be used: code -1 when it could not be fetched,
         * -3 when it is not a status page.
         */
        void onHtml(String url, int code);
    }

    static final int NOT_FETCHED = -1;
    static final int NOT_STATUS_PAGE = -3;
    /**
     * A status page is a few hundred bytes; a longer answer (a stream, say) is not one.
     */
    private static final int MAX_PAGE_BYTES = 16384;

    private final Listener listener;
    private String url;
    private int code;

    HtmlInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            page = fetchStatusPage(url);
        }
        catch (IOException e) {
            code = NOT_FETCHED;
            return null;
        }
        StreamStats stats = (page != null) ? parse(page) : null;
        if (stats == null) {
            code = NOT_STATUS_PAGE;
        }
        return stats;
    }

    /**
     * Runs only when the task was not cancelled, so a cancelled lookup reports nothing. Without
     * stats the failure is reported first, then the dialog opens with StreamStats.empty().
     */
    @Override
    protected void onPostExecute(StreamStats stats) {
        if (stats == null) {
            listener.onHtml(url, code);
            stats = StreamStats.empty();
        }
        listener.onTrackInfo(stats);
    }

    /**
     * The page's text, or null when it is longer than a status page can be.
     */
    private static String fetchStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            // Shoutcast answers with the status page only to browsers; other clients get the
            // stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    if (out.size() > MAX_PAGE_BYTES) {
                        return null;
                    }
                }
                return out.toString("UTF-8");
            }
            finally {
                in.close();
            }
        }
        finally {
            connection.disconnect();
        }
    }

    /**
     * Example: "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>" gives 12
     * listeners, online, peak 40, max 100, 9 unique, 128 kbps and "Artist - Song, live". Null for
     * any other page.
     */
    private static StreamStats parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if ((start < 0) || (end < start)) {
            return null;
        }
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new StreamStats(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
    }
}
