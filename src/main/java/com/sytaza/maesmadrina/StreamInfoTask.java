/*
 * doInBackground builds the status page URL, fetches and parses it, and records the stream URL and
 * an error code in fields; onPostExecute runs after it and reads those fields to choose between
 * onResult and onError. The fields are written only in doInBackground, so they hold that run's
 * outcome when onPostExecute reads them.
 */
package com.sytaza.maesmadrina;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the Shoutcast status page (/7.html on the stream's host and port) of a live stream and
 * reports the parsed StreamInfo, or the stream URL with an HtmlRequest error code, to its listener.
 */
final class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

    private final HtmlRequest.Listener listener;
    private String url;
    private int errorCode;

    StreamInfoTask(HtmlRequest.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        // Kept so onPostExecute can report which stream failed.
        this.url = urls[0];
        HtmlRequest request;
        try {
            // An absolute path resolved against the stream URL keeps only its scheme, host and
            // port, dropping the stream's own path and query.
            request = new HtmlRequest(new URL(new URL(this.url), "/7.html").toString());
        } catch (MalformedURLException e) {
            this.errorCode = HtmlRequest.FAILED;
            return null;
        }
        String body = request.getBody();
        if (body == null) {
            this.errorCode = request.errorCode;
            return null;
        }
        StreamInfo info = StreamInfo.parse(body);
        // A page that arrives but is not a status line gets NOT_STATUS_PAGE, which
        // TrackInfoStreamCallback handles apart from fetch errors.
        if (info == null) {
            this.errorCode = HtmlRequest.NOT_STATUS_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info != null) {
            this.listener.onResult(info);
        } else {
            this.listener.onError(this.url, this.errorCode);
        }
    }
}
