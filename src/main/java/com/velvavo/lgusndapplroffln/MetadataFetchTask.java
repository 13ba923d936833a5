package com.velvavo.lgusndapplroffln;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

// Reads the status of a live stream from its Shoutcast server's status page, /7.html, whose body is
// "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle"
public class MetadataFetchTask extends TrackInfoTask<String> {

    // Error codes given to ResultListener.onError
    // The server answered with a page that is not the status line; the page comes with the code
    public static final int ERROR_BAD_HTML = -1;
    // No answer: the URL is malformed, or the connection or the read failed
    public static final int ERROR_NO_ANSWER = -2;
    // The server answered with an HTTP error; its page comes with the code
    public static final int ERROR_HTTP = -3;

    private static final int TIMEOUT_MILLISECS = 10000;
    // A server that is no Shoutcast one may answer with the stream itself, so the read stops here
    private static final int MAX_ANSWER_BYTES = 16 * 1024;

    // Hears the stream's status. A failed fetch gives onError first, with the server's page where
    // there is one, then onResult(null).
    public interface ResultListener {
        void onResult(AudioResult result);

        void onError(String html, int code);
    }

    private final ResultListener listener;
    // Why the fetch failed, and the server's page if it sent one
    private String html;
    /**
     * Stays ERROR_NO_ANSWER when an exception comes before any response.
     */
    private int code = ERROR_NO_ANSWER;

    public MetadataFetchTask(final ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioResult doInBackground(final String... params) {
        AudioResult result = null;
        HttpURLConnection connection = null;
        try {
            final URL streamUrl = new URL(params[0]);
            // Same scheme, host and port as the stream. getPort() is -1 when the URL names none,
            // and the URL constructor takes -1 as the scheme's default port.
            final URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // Shoutcast serves the stream rather than the status page to clients that are no browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            final int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                html = read(connection.getInputStream());
                result = parse(html);
                // Set after parsing. It only matters when result is null, meaning the 200 page
                // held no status line.
                code = ERROR_BAD_HTML;
            } else {
                // getErrorStream may give null; read() then returns an empty page.
                html = read(connection.getErrorStream());
                code = ERROR_HTTP;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            // Not an http or https URL
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(final AudioResult result) {
        // onError comes before onResult(null), so a listener can keep the error to show when the
        // null result arrives.
        if (result == null) {
            listener.onError(html, code);
        }
        listener.onResult(result);
    }

    // The status from the body of a 7.html page, or null when the page holds none
    static AudioResult parse(final String html) {
        // The lowercased copy is used only to find the tags without regard to case. The fields are
        // cut from the original, so the song title keeps its case.
        final String lower = html.toLowerCase(Locale.US);
        final int bodyStart = lower.indexOf("<body>");
        final int bodyEnd = lower.indexOf("</body>");
        if ((bodyStart < 0) || (bodyEnd < bodyStart)) {
            return null;
        }
        // The song title may itself hold commas, so it takes the rest of the line
        final String[] fields = html.substring(bodyStart + "<body>".length(), bodyEnd).trim().split(",", 7);
        // Six fields with no title still parse, with an empty title.
        if (fields.length < 6) {
            return null;
        }
        try {
            final AudioResult result = new AudioResult((fields.length == 7) ? fields[6] : "");
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(final InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            // The size is checked before each read, so the page can pass MAX_ANSWER_BYTES by up to
            // one buffer: at most 16384 + 4096 - 1 = 20479 bytes.
            while ((out.size() < MAX_ANSWER_BYTES) && ((count = in.read(buffer)) != -1)) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
