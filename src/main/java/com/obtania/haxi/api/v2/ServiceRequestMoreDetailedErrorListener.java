/*
 * Completion callback carrying error text, error code, HTTP status and typed data, and returning a
 * boolean.
 */
package com.obtania.haxi.api.v2;

public interface ServiceRequestMoreDetailedErrorListener<T> {
    boolean onFinished(boolean successful, String errorMessage, int errorCode, int httpStatus, T data);
}
