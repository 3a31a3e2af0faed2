package com.obtania.haxi.api;

/**
 * Receives what per-call listeners do not handle: unhandled errors, plus every alert.
 */
public interface ServiceListener {

	void onNetworkFailed(boolean isNew);
	void onRequestFailed(Error error);
	// Not error, but something user should know about
	void onAlert(String alert);
}
