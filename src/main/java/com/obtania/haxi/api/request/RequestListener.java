/*
 * Receives a finished Request's Response, on the main thread, or on the caller's thread when the
 * post could not be built.
 */
package com.obtania.haxi.api.request;

public interface RequestListener<T>
{
    public void onRequestFinished(Response<T> response);
}
