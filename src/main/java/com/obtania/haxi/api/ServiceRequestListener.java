package com.obtania.haxi.api;

/**
 * Request completion callback
 * 
 * @param <T> Response result type
 */
public interface ServiceRequestListener<T> {

	/**
	 * Returning true marks an error as handled, so the shared ServiceListener is not told about
	 * it.
	 */
	boolean onRequestFinished(Result<T> result);
}
