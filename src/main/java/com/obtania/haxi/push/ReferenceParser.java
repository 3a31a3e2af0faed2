package com.obtania.haxi.push;

/**
 * A thread reference names a comment thread: "shoutout:<pid>" for a shoutout's thread,
 * "user:<pid>" for a driver's. A comment push carries the same form in its "reference" extra.
 */
public class ReferenceParser {

    private static final String PREFIX_SHOUTOUT = "shoutout:";
    private static final String PREFIX_USER = "user:";

    public static String buildThreadReference(String pid, boolean isShoutout) {
        return (isShoutout ? PREFIX_SHOUTOUT : PREFIX_USER) + pid;
    }

    public static boolean isReferenceForShoutout(String reference) {
        return reference.startsWith(PREFIX_SHOUTOUT);
    }

    /**
     * The part after the first ':'. A reference without one is returned whole.
     */
    public static String parsePidFromReference(String reference) {
        return reference.substring(reference.indexOf(':') + 1);
    }
}
