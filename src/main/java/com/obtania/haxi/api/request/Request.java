/*
 * Runs one API call at a time per instance. It sends an HTTP POST to the base URL with the verb as
 * query string, runs it on the AsyncTask thread pool, and turns the JSON reply into a Response<T>
 * through Gson with the Boolean and Date adapters. runRequest builds a form or multipart post, and
 * startTaskForPost launches Task. Task's processHttpPost executes the post and reads the body, and
 * buildResponse parses it or converts the failure. onPostExecute hands the result to the listener
 * on the main thread. NetworkStatus, shared by all instances, decides whether a network error
 * counts as new, and cancel suppresses the callback.
 */
package com.obtania.haxi.api.request;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.util.HttpClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.protocol.HTTP;

public class Request<T>
{
    final private static String TAG = "ApiRequest";

    final private static String FILE_UPLOAD_MIME_TYPE = "application/octet-stream";
    final private static String FILE_UPLOAD_FILENAME = "honeybadger.data";

    /**
     * Set by startTaskForPost and cleared by buildResponse, onCancelled or onPostExecute. It is
     * volatile because buildResponse clears it on the worker thread while the main thread reads
     * it.
     */
    private volatile boolean _isQueryInProgress;
    private RequestListener<T> _callback;
    private String _apiUrl;

    /**
     * Full type Gson parses the reply into; it must describe Response<T> itself, because parseJson
     * passes it straight to fromJson.
     */
    private Type _type;
    private Task _task;

    public Request(String apiUrl, Type typeOfResponseWithT) {
        _type = typeOfResponseWithT;
        _apiUrl = apiUrl;
    }

    public void runRequest(String verb, RequestListener<T> callback) {
        runRequest(verb, null, callback);
    }

    /**
     * The listener is stored before the busy check, so a refused call still makes the running
     * request report to this listener. Errors while building the post reach the listener at once,
     * on the caller's thread, without starting a task.
     */
    public void runRequest(String verb, List<NameValuePair> parameters, RequestListener<T> callback) {
        _callback = callback;

        if (_isQueryInProgress) {
            if (BuildConstants.IS_LOG_ENABLED)
                Log.d(TAG, "runQuery: is already running");
        } else {
            try {
                final HttpPost post = buildHttpPost(verb, parameters);
                startTaskForPost(post);
            } catch (UnsupportedEncodingException uee) {
                fireCallback(uee);
            } catch (Exception e) {
                fireCallback(e);
            }
        }
    }

    /**
     * Same flow as the form variant, but the body is multipart with the stream as a file part. The
     * stream is only read when the task writes the post, so it must stay open until the listener
     * is called.
     */
    public void runRequest(final String verb,
                           List<NameValuePair> parameters,
                           InputStream fileToUploadDataStream,
                           String uploadFieldName,
                           RequestListener<T> callback)
    {
        _callback = callback;

        if (_isQueryInProgress) {
            if (BuildConstants.IS_LOG_ENABLED)
                Log.d(TAG, "runQuery: is already running");
        } else {
            try {
                final HttpPost post = buildHttpPost(verb, parameters, fileToUploadDataStream, uploadFieldName);
                startTaskForPost(post);
            } catch (UnsupportedEncodingException uee) {
                fireCallback(uee);
            } catch (Exception e) {
                fireCallback(e);
            }
        }
    }

    public boolean isQueryInProgress() {
        return _isQueryInProgress;
    }

    /**
     * Does nothing when idle. cancel(true) interrupts the worker, and abort() unblocks a pending
     * execute, which then shows up as InterruptedIOException in processHttpPost. The task then
     * returns null and onCancelled clears the busy flag, so the listener is not called.
     */
    public void cancel() {
        if (_isQueryInProgress && _task != null) {
            _task.cancel(true);
            _task.cancelHttpPost();
        }
    }

    /**
     * With null params the post has no body, only the verb in the query string.
     */
    private HttpPost buildHttpPost(final String verb, List<NameValuePair> params) throws UnsupportedEncodingException, Exception {
        final HttpPost post = buildHttpPost(verb);

        if (params != null) {
            final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            post.setEntity(entity);
        }

        return post;
    }

    private HttpPost buildHttpPost(final String verb,
                                   List<NameValuePair> params,
                                   final InputStream dataStream,
                                   final String uploadFieldName) throws UnsupportedEncodingException, Exception
    {
        final HttpPost post = buildHttpPost(verb);

        final MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

        // Each parameter becomes a UTF-8 text part; null params leave only the file part.
        if (params != null) {
            for (final NameValuePair param : params) {
                final String name = param.getName();
                final String value = param.getValue();
                final StringBody body = new StringBody(value, Charset.forName(HTTP.UTF_8));

                multipartEntity.addPart(name, body);
            }
        }

        // The stream goes last, under uploadFieldName, with a fixed MIME type and file name
        // whatever its content.
        final InputStreamBody dataBody = new InputStreamBody(dataStream, FILE_UPLOAD_MIME_TYPE, FILE_UPLOAD_FILENAME);
        multipartEntity.addPart(uploadFieldName, dataBody);

        post.setEntity(multipartEntity);

        return post;
    }

    /**
     * The verb is appended unencoded, so base "/api" and verb "login" give "/api?login". A default
     * locale of en_US becomes the header value "en-US", and "Connection: close" keeps the
     * connection from being reused.
     */
    private HttpPost buildHttpPost(final String query) {
        final String apiUrl = _apiUrl + "?" + query;

        final HttpPost post = new HttpPost(apiUrl);

        String lang = Locale.getDefault().toString().replace('_', '-');
        post.addHeader("Accept-Language", lang);

        post.addHeader("Connection", "close");

        return post;
    }

    private void startTaskForPost(final HttpPost post) {
        _task = new Task();
        // Known from the start, so cancel() can abort it while the task is still queued.
        _task._post = post;
        // The thread pool lets requests from different instances run in parallel instead of one
        // after another on the serial executor.
        _task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post);
        _isQueryInProgress = true;
    }

    /**
     * Called on the worker thread once a non-empty body has arrived. Any received body counts as
     * the network working again, so the shared fault flag is cleared even if parsing then fails. A
     * parse failure becomes an exception response through the other overload.
     */
    private Response<T> buildResponse(final String resultAsJson) {
        _isQueryInProgress = false;

        final Response<T> response;

        synchronized (NetworkStatus._lock) {
            // Reset network fault
            NetworkStatus._isNetworkFaulted = false;
        }

        try {
            response = parseJson(resultAsJson);
        } catch (Exception e) {
            if (BuildConstants.IS_LOG_ENABLED)
                Log.e(TAG, "onQueryFinished", e);
            return buildResponse(e);
        }

        return response;
    }

    /**
     * Turns a failure into a Response with exception set. SSLPeerUnverifiedException is tested
     * first because it is itself an IOException and must not be flagged as a network error. For
     * other IOExceptions, isNetworkErrorNew is true only for the first failure since the last
     * received body. Three timeouts in a row give true, false, false, and the next reply with a
     * body starts the sequence again.
     */
    private Response<T> buildResponse(final Exception e) {

        Log.e(TAG, "buildResponse: Exception", e);

        _isQueryInProgress = false;

        final Response<T> response = new Response<T>();

        if (e instanceof SSLPeerUnverifiedException) {
            response.exception = e;
        } else if (e instanceof IOException) {
            final boolean isNewIssue;

            // The lock makes reading and setting the flag one step, so two requests failing
            // together cannot both report a new issue.
            synchronized (NetworkStatus._lock) {
                if (!NetworkStatus._isNetworkFaulted) {
                    isNewIssue = true;
                } else {
                    isNewIssue = false;
                }
                NetworkStatus._isNetworkFaulted = true;
            }

            response.exception = e;
            response.isNetworkError = true;
            response.isNetworkErrorNew = isNewIssue;
        } else {
            response.exception = e;
        }

        assert(response != null);
        return response;
    }

    /**
     * A new Gson is built for each call, with BooleanSerializer and DateSerializer registered for
     * every Boolean and Date field in the reply. A failure is logged together with the raw body
     * and rethrown to buildResponse.
     */
    private Response<T> parseJson(String resultAsJson) {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Boolean.class, new BooleanSerializer());
        gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());

        final Gson gson = gsonBuilder.create();

        try {
            Response<T> response = gson.fromJson(resultAsJson, _type);
            return response;
        } catch (Exception e) {
            if (BuildConstants.IS_LOG_ENABLED) {
                Log.e(TAG, resultAsJson);
                Log.e(TAG, "onQueryFinished", e);
            }
            throw e;
        }
    }

    private void fireCallback(Exception e) {
        final Response<T> response = buildResponse(e);
        fireCallback(response);
    }

    /**
     * Calls the listener without a null check, so a listener must have been passed to runRequest.
     */
    private void fireCallback(Response<T> response) {
        _callback.onRequestFinished(response);
    }

    /**
     * Worker that holds the post so cancel can abort it. doInBackground runs on a pool thread;
     * onCancelled and onPostExecute run on the main thread.
     */
    private class Task extends AsyncTask<HttpPost, Void, Response<T>> {
        final private static String TAG = "RequestTask";

        private HttpPost _post;

        public void cancelHttpPost() {
            _post.abort();
        }

        @Override
        protected Response<T> doInBackground(HttpPost... params) {
            _post = params[0];
            final Response<T> result = processHttpPost(_post);
            return result;
        }

        /**
         * Checks isCancelled after each blocking step and returns null once cancelled, so
         * AsyncTask runs onCancelled instead of onPostExecute. An empty body is thrown as an
         * IOException, so it is reported as a network error rather than a parse error.
         */
        private Response<T> processHttpPost(HttpPost post) {
            Response<T> response = null;

            if (BuildConstants.IS_LOG_ENABLED)
                Log.d(TAG, "processHttpPost");

            try {
                final HttpClient client = HttpClientFactory.createHttpClient();
                final HttpResponse result = client.execute(post);

                if (isCancelled()) {
                    if (BuildConstants.IS_LOG_ENABLED)
                        Log.d(TAG, "processHttpPost: cancelled A");
                    return response;
                }

                if (BuildConstants.IS_LOG_ENABLED)
                    Log.d(TAG, "We got result from HttpClient");

                String json = HttpClientFactory.readAllText(result);

                if (json == null || json.isEmpty()) {
                    if (BuildConstants.IS_LOG_ENABLED)
                        Log.e(TAG, "Response is empty");
                    throw new IOException("Result is empty");
                }

                if (isCancelled()) {
                    if (BuildConstants.IS_LOG_ENABLED)
                        Log.d(TAG, "processHttpPost: cancelled B");
                    return response;
                }

                if (BuildConstants.IS_LOG_ENABLED)
                    Log.d(TAG, "json response: " + json);

                response = buildResponse(json);

                if (isCancelled()) {
                    if (BuildConstants.IS_LOG_ENABLED)
                        Log.d(TAG, "processHttpPost: cancelled C");
                    return null;
                }

                if (BuildConstants.IS_LOG_ENABLED)
                    Log.d(TAG, "We are done build response");
            } catch (InterruptedIOException e) {
                // Aborting the post during cancel lands here and is dropped. Without a cancel, a
                // timeout such as SocketTimeoutException, which is a subclass of
                // InterruptedIOException, becomes a network error.
                if (isCancelled()) {
                    return response;
                } else {
                    response = buildResponse(e);
                }
            } catch (Exception e) {
                response = buildResponse(e);
            }

            if (isCancelled()) {
                if (BuildConstants.IS_LOG_ENABLED)
                    Log.d(TAG, "processHttpPost: cancelled D");
                return null;
            }

            assert (response != null);

            return response;
        }

        @Override
        protected void onCancelled() {
            // Runs on the main thread instead of onPostExecute, so later requests are not refused.
            _isQueryInProgress = false;
        }

        @Override
        protected void onPostExecute(Response<T> response) {
            if (BuildConstants.IS_LOG_ENABLED)
                Log.d(TAG, "onPostExecute");

            _isQueryInProgress = false;

            if (!isCancelled()) {
                fireCallback(response);
            }
        }
    }
}
