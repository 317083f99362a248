/*
 * Fetches a stream server's status page in the background and turns it into TrackMetadata. Any
 * failure is recorded in errorCode, and onPostExecute reports it before it delivers the result.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * <p>Fetches the status page of a live stream and reads it into a {@link TrackMetadata}. The page
 * is the stream server's {@code /7.html}, at the root of the stream's own address: one line of
 * seven comma-separated fields in the page's body,
 * <pre>current listeners,stream status (1 up, 0 down),peak listeners,max listeners,unique listeners,bitrate,title</pre>
 * for example {@code <html><body>12,1,40,100,9,128,Some Artist - Some Song</body></html>}. The title
 * is the rest of the line, so it may hold commas; entities in it are decoded.
 *
 * <p>Execute it with the stream's URL. It ends with {@link DownloadListener#onDownloaded}; when the
 * page can't be fetched or read it first calls {@link DownloadListener#onError} with that URL and
 * {@link #ERROR_UNREACHABLE} or {@link #ERROR_UNREADABLE}, then hands on
 * {@link TrackMetadata#empty()}, so the screen still shows the track.
 */
public class HtmlFetchTask extends TrackInfoTask<String, TrackMetadata> {

    /** The page could not be fetched (no connection, or an HTTP error). */
    public static final int ERROR_UNREACHABLE = -1;
    /** The page came, but it is not a status page. */
    public static final int ERROR_UNREADABLE = -3;

    /**
     * Receives a status page fetch on the main thread.
     */
    public interface DownloadListener {

        void onDownloaded(TrackMetadata metadata);

        /**
         * @param url the stream's URL whose page failed
         * @param errorCode {@link #ERROR_UNREACHABLE} or {@link #ERROR_UNREADABLE}
         */
        void onError(String url, int errorCode);
    }

    private final DownloadListener listener;
    private String url;
    /**
     * Starts at 0, which onPostExecute takes as success; doInBackground sets it to one of the two
     * error codes.
     */
    private int errorCode;

    public HtmlFetchTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = fetch(new URL(new URL(url), "/7.html"));
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return TrackMetadata.empty();
        }
        // fromHtml drops the tags and decodes entities, and the limit of 7 leaves every comma
        // after the sixth inside the title.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        try {
            if (fields.length == 7) {
                // The arguments take fields 1, 0, 4, 2, 3, 5 and 6 in that order. For
                // 12,1,40,100,9,128,X that gives 1, 12, 9, 40, 100, 128 and X.
                return new TrackMetadata(Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[4].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[5].trim()), fields[6].trim());
            }
        } catch (NumberFormatException e) {
            // falls through to the error below
        }
        // Reached when there are fewer than seven fields, as on an ordinary web page, or when a
        // numeric field doesn't parse.
        errorCode = ERROR_UNREADABLE;
        return TrackMetadata.empty();
    }

    private static String fetch(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // With both timeouts at 15 seconds, a silent server ends as an IOException, and so as
        // ERROR_UNREACHABLE, rather than stalling the task.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // Stream servers send the page only to browsers; other clients get the endless audio
        // stream, so no more than 64 KB is read.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1 && out.size() < 65536; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onDownloaded(metadata);
    }
}
