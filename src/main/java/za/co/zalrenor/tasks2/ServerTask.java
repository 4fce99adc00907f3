/*
 * Base for tasks that POST form parameters to the app server and keep the response text in result.
 * A subclass builds its name-value pairs in doInBackground and calls sendRequest, which joins
 * TaskManager.serverUrl with getUrlPath, applies the timeout, sends gzip-accepting headers and
 * reads the body, unzipping it when needed. A body containing known server error text is logged
 * and turned into a null result. onPostExecute then uses result and the silent, showResult and
 * allowRetry flags to hide the loading dialog, call the listener or show a connection alert. A
 * null result is the failure signal that hasFailed tests.
 */
package za.co.zalrenor.tasks2;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import za.co.zalrenor.tasks.BackgroundTask;
import za.co.zalrenor.util.StringUtil;

public abstract class ServerTask extends BackgroundTask {

    /**
     * Called from onPostExecute with the body, only on success and only while showResult is true.
     */
    public ResultListener listener = null;

    /**
     * Reset to null at the start of every request; it stays null after an I/O error or a read
     * error, or when a server error page is detected.
     */
    protected String result = null;

    // don't show errors and don't retry
    protected boolean silent = false;

    // handle the result (retry, listener, errors) after execution
    protected boolean showResult = true;

    // whether or not to allow retries
    protected boolean allowRetry = true;

    // http client timeout
    protected int timeout = 60 * 1000;

    protected HttpEntity entity = null;

    /**
     * Method creates a http post request and adds the given params.
     */
    protected String sendRequest(final List<NameValuePair> nameValuePairs) {
        return this.executeRequest(nameValuePairs, this.getServerUrl());
    }

    protected String getServerUrl() {
        return TaskManager.serverUrl + this.getUrlPath();
    }

    protected String sendRequestToUrl(final String url) {
        // With null parameters buildEntity returns null, so the POST goes out with no body.
        return this.executeRequest(null, url);
    }

    protected String executeRequest(final List<NameValuePair> nameValuePairs, final String url) {
        // Cleared first so a value from an earlier run of the same task cannot survive a failed
        // request.
        this.result = null;
        // Each call builds a fresh DefaultHttpClient with this task's timeout; no client is shared
        // between requests.
        final HttpClient client = this.createHttpClient();
        final HttpPost httpPost = this.buildRequest(nameValuePairs, url);
        try {
            final HttpResponse response = client.execute(httpPost);
            this.result = this.readResponseBody(response);
            if (this.result != null) {
                // A match logs the body and nulls result, so callers and hasFailed treat the
                // request as failed even though HTTP returned a body.
                if (this.result.indexOf("and was still executing at") > 0) {
                    this.reportInternalServerError("Server Timeout Error");
                } else if (this.result.indexOf("500 Server Error") > 0) {
                    this.reportInternalServerError("500 Server Error");
                }
            }
            // The hook runs after these checks, even when result was just nulled, but it does not
            // run after an IOException.
            this.onResultReceived();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return this.result;
    }

    private void reportInternalServerError(final String type) {
        // The body is Base64-encoded so it fits intact inside the log note; the class name
        // identifies which task hit the error.
        final StringBuilder notes = new StringBuilder(type)
                .append("\\n\\n*RESULT_STRING:* ").append(StringUtil.base64Encode(this.result));
        app.backend.logError(this.getClass().getName(), "reportInternalServerError", "ERROR",
                notes.toString());
        this.result = null;
    }

    protected boolean hasFailed() {
        return this.result == null;
    }

    @Override
    protected void onPostExecute() {
        if (this.showResult) {
            final boolean online = app.isNetworkConnected();
            // The spinner is hidden whether or not the request succeeded. It needs a connection and
            // canRetry().
            if (online && this.canRetry()) {
                app.loadingDialog.hide();
            }
            if (this.result != null) {
                if (this.listener != null) {
                    this.listener.onResult(this.result);
                }
            } else if (online && !this.silent) {
                app.alertPresenter.showConnectionTrouble();
            }
        }
    }

    protected boolean canRetry() {
        // silent overrides allowRetry, so a silent task never counts as retryable.
        return this.allowRetry && !this.silent;
    }

    private HttpClient createHttpClient() {
        final BasicHttpParams httpParams = new BasicHttpParams();
        // One value, in milliseconds, limits both connection setup and each wait for data.
        HttpConnectionParams.setConnectionTimeout(httpParams, this.timeout);
        HttpConnectionParams.setSoTimeout(httpParams, this.timeout);

        final HttpClient client = new DefaultHttpClient(httpParams);
        return client;
    }

    /**
     * Method creates a http post request and adds all the nameValuePairs to the http post object.
     */
    private HttpPost buildRequest(final List<NameValuePair> nameValuePairs, final String url) {
        final HttpPost httpPost = new HttpPost(url);
        this.addHeaders(httpPost);
        this.entity = this.buildEntity(nameValuePairs);
        httpPost.setEntity(this.entity);
        return httpPost;
    }

    protected HttpEntity buildEntity(final List<NameValuePair> nameValuePairs) {
        this.entity = null;
        try {
            if (nameValuePairs != null) {
                this.entity = new UrlEncodedFormEntity(nameValuePairs);
            }
        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return this.entity;
    }

    /**
     * Adds some header information to the request.
     */
    protected void addHeaders(final HttpPost request) {
        // Advertises gzip; readResponseBody decompresses only when the response's Content-Encoding
        // says so.
        request.addHeader("Accept-Encoding", "gzip");
        // sets user agent
        request.addHeader("User-Agent", TaskManager.userAgent);
    }

    protected String readResponseBody(final HttpResponse response) {
        final StringBuilder stringBuilder = new StringBuilder();

        final HttpEntity entity = response.getEntity();
        InputStream content = null;
        try {
            content = entity.getContent();
            if (this.isGzipped(entity)) {
                // content is reassigned to the wrapper, so closing it in finally also closes the
                // underlying stream.
                content = new GZIPInputStream(new BufferedInputStream(content));
            }
            // Each line read gets a "\n" appended, so "a\r\nb" becomes "a\nb\n". An empty body
            // returns "", not null, so it does not count as failure; a read failure returns null.
            final InputStreamReader cp1252Reader = new InputStreamReader(content, "iso-8859-1");
            final BufferedReader reader = new BufferedReader(cp1252Reader, 8);
            String line = null;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }
        } catch (final IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (content != null) {
                    content.close();
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        return stringBuilder.toString();
    }

    private boolean isGzipped(final HttpEntity entity) {
        boolean isGzipped = false;
        final Header contentEncoding = entity.getContentEncoding();
        if (contentEncoding != null) {
            final String encoding = contentEncoding.getValue();
            // Matching is exact and case-sensitive, so a value such as "GZIP" or "x-gzip" is read
            // as plain text.
            isGzipped = encoding.equals("gzip") || encoding.equals("zip")
                    || encoding.equals("application/x-gzip-compressed");
        }
        return isGzipped;
    }

    /**
     * Appended to TaskManager.serverUrl in getServerUrl(). Subclasses can override it to reach another path.
     */
    protected String getUrlPath() {
        // The trailing "?" is part of the path; the form parameters travel in the POST body, not
        // in the query string.
        return "/jsonpcallback?";
    }

    /**
     * Empty hook for subclasses, called from executeRequest after the body has been read and
     * checked.
     */
    protected void onResultReceived() {

    }

}
