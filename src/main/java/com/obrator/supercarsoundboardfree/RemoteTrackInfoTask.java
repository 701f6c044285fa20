package com.obrator.supercarsoundboardfree;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast status page (7.html) of the server a live stream URL points at and
 * parses it. Executes on one stream URL; delivers the metadata, or null when the page could not be
 * fetched or read.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String> {
    // Shoutcast v1 servers answer 7.html with the stream itself unless the client looks like a
    // browser.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0 Mobile Safari/537.36";
    private static final int TIMEOUT_MS = 15000;

    /**
     * A receiver of stream metadata that also takes failures as the unreadable text and an error
     * code. This task itself reports to its TrackInfoCallback.
     */
    interface Callback {
        void onMetadataLoaded(ShoutcastMetadata metadata);

        void onError(String info, int code);
    }

    RemoteTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return ShoutcastMetadata.parse(readBody(connection));
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return body.toString(charsetOf(connection.getContentType()));
    }

    /**
     * The charset the Content-Type header names; HTTP's default ISO-8859-1 otherwise.
     */
    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String parameter : contentType.split(";")) {
                parameter = parameter.trim();
                if (parameter.toLowerCase().startsWith("charset=")) {
                    return parameter.substring("charset=".length()).replace("\"", "").trim();
                }
            }
        }
        return "ISO-8859-1";
    }
}
