/*
 * Shoutout with no details beyond the shared base fields.
 */
package com.obtania.haxi.api.v2.entities;

public class ShoutoutWithText extends BaseShoutout {
}
