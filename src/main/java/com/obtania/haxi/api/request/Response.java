/*
 * Outcome of one Request: the parsed result and server fields, or the client-side failure and its
 * network flags.
 */
package com.obtania.haxi.api.request;

public class Response<T>
{
    public T result;
    public int errorCode;
    public String errorMessage;
    public String alert;
    public boolean isNetworkError;
    public boolean isNetworkErrorNew;
    public Exception exception;

    public boolean hasError() {
        // A non-zero errorCode counts as an error even when no exception was recorded.
        return exception != null || isNetworkError || (errorCode != 0);
    }
}
