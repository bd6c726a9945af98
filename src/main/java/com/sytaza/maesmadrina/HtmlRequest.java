/*
 * getBody makes one blocking HTTP GET and accepts only status 200 with a text/html type. It
 * decodes the whole reply in its declared charset and cuts out the first body element. On any
 * failure it returns null and leaves the reason in errorCode, which means something only after a
 * null result. It waits on the network, so it cannot run on the main thread.
 */
package com.sytaza.maesmadrina;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches an HTML page and gives the text of its body. When that fails, errorCode says why: the
 * HTTP status of a reply other than 200, NOT_HTML or FAILED.
 */
final class HtmlRequest {

    /** The reply is no HTML page with a body. */
    static final int NOT_HTML = -1;
    /** The page could not be fetched. */
    static final int FAILED = -2;
    /** The page is HTML but not in the form asked for. */
    static final int NOT_STATUS_PAGE = -3;

    /**
     * DOTALL lets the body span lines, and the lazy group stops at the first closing tag: "<BODY
     * class=x>hi</body>" gives "hi".
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * For "text/html; charset=\"UTF-8\"" group 1 is UTF-8, without the quotes or anything after a
     * semicolon.
     */
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Receives the result of a status page request on the main thread. For onError the codes
     * NOT_HTML and NOT_STATUS_PAGE mean the URL has no status page; the others mean it could not
     * be fetched this time.
     */
    interface Listener {

        void onResult(StreamInfo info);

        void onError(String url, int code);
    }

    private final String url;
    int errorCode;

    HtmlRequest(String url) {
        this.url = url;
    }

    /** Returns the text between the page's body tags, or null with errorCode set. */
    String getBody() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            // Shoutcast servers answer other clients with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // errorCode then holds the HTTP status itself, for example 404, which never
                // clashes with the negative codes.
                this.errorCode = status;
                return null;
            }
            String type = connection.getContentType();
            // Compares the first nine characters ignoring case, so "TEXT/HTML;charset=utf-8"
            // passes and "text/plain" gives NOT_HTML.
            if (type == null || !type.regionMatches(true, 0, "text/html", 0, 9)) {
                this.errorCode = NOT_HTML;
                return null;
            }
            Matcher charset = CHARSET.matcher(type);
            String page;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at the end, which stops the loop; the whole page is held in
                // memory.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // ISO-8859-1 is used when the type names no charset. An unknown charset name
                // throws UnsupportedEncodingException, an IOException, which sets errorCode to
                // FAILED.
                page = bytes.toString(charset.find() ? charset.group(1) : "ISO-8859-1");
            }
            Matcher body = BODY.matcher(page);
            if (!body.find()) {
                this.errorCode = NOT_HTML;
                return null;
            }
            return body.group(1);
        } catch (IOException e) {
            this.errorCode = FAILED;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
