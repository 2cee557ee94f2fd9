package com.mivorio.dev742675.app874712;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the status of a live stream from its SHOUTcast v1 server: execute(streamUrl) reads
 * "/7.html" at the root of the stream's server. The listener gets the status, or on failure
 * onError(...) and then onLoaded(TrackInfo2.empty()), so the dialog still shows the item.
 */
class AudioLoader extends TrackInfoTask<String> {
    interface AudioLoadListener {
        void onLoaded(TrackInfo2 info);

        /**
         * @param html the stream url for {@link #ERROR_NO_STATUS_PAGE} and {@link #ERROR_BAD_STATUS},
         *             which will fail again; the error message for {@link #ERROR_CONNECTION}
         */
        void onError(String html, int code);
    }

    /** The url is not valid or its server has no status page (an answer other than 200). */
    static final int ERROR_NO_STATUS_PAGE = -1;
    /** The server could not be reached or read; it may work another time. */
    static final int ERROR_CONNECTION = -2;
    /** The status page does not hold the seven values. */
    static final int ERROR_BAD_STATUS = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final AudioLoadListener listener;
    private String errorText;
    private int errorCode;

    AudioLoader(AudioLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        String url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends the status page, not the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return fail(url, ERROR_NO_STATUS_PAGE);
            TrackInfo2 info = parse(read(connection.getInputStream()));
            return info != null ? info : fail(url, ERROR_BAD_STATUS);
        } catch (MalformedURLException e) {
            return fail(url, ERROR_NO_STATUS_PAGE);
        } catch (IOException e) {
            return fail(String.valueOf(e.getMessage()), ERROR_CONNECTION);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        if (info == null) {
            listener.onError(errorText, errorCode);
            info = TrackInfo2.empty();
        }
        listener.onLoaded((TrackInfo2) info);
    }

    private Object fail(String text, int code) {
        errorText = text;
        errorCode = code;
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The seven values of the page's text, e.g. "5,1,9,100,4,128,Song, with comma"; null if not. */
    @SuppressWarnings("deprecation")
    private static TrackInfo2 parse(String page) {
        String[] v = Html.fromHtml(page).toString().trim().split(",", 7);
        if (v.length < 7)
            return null;
        try {
            return new TrackInfo2(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()),
                    Integer.parseInt(v[2].trim()), Integer.parseInt(v[3].trim()),
                    Integer.parseInt(v[4].trim()), Integer.parseInt(v[5].trim()), v[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
