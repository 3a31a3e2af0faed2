/*
 * Stand-in for the Facebook Android SDK 3 GraphUser: the signed-in person as the "me" request
 * answers it.
 */
package com.facebook.model;

public interface GraphUser {
    String getId();
}
