/*
 * Callback contract for failed requests: a plain message, a parsed server or client error with its
 * HTTP code, or a network failure.
 */
package com.obtania.haxi.api.v2;

import com.obtania.haxi.api.v2.entities.ClientError;
import com.obtania.haxi.api.v2.entities.ServerError;

public interface ServiceListener {
    void onError(String message);

    void onServerError(ServerError error, int responseCode);

    void onClientError(ClientError error, int responseCode);

    void onNetworkFailed();

}
