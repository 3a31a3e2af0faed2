/*
 * Network-fault flag and its lock, shared by every Request to tell a new network error from a
 * repeated one.
 */
package com.obtania.haxi.api.request;

class NetworkStatus
{
    static volatile boolean _isNetworkFaulted;
    final static Object _lock = new Object();
}
