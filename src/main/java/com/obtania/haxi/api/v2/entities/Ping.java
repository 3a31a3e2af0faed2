/*
 * Single-field payload; with no annotation, Gson maps the JSON key "ping".
 */
package com.obtania.haxi.api.v2.entities;

public class Ping {
    public String ping;
}
