/*
 * Single callback taking a success flag and the request's typed result.
 */
package com.obtania.haxi.api.v2;

public interface ServiceRequestListener<T> {
    void onFinished(boolean successful, T data);
}
