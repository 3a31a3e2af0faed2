/*
 * Reports whether a timestamp is older than a limit in seconds; null counts as old, and an age
 * equal to the limit does not.
 */
package com.obtania.haxi.helpers;

import java.util.Date;

public final class AgeHelper {

    public static boolean isOld(Date refreshedAt, int maxAgeInSeconds) {
        boolean isOld = true;
        if (refreshedAt != null) {
            Date now = new Date();
            long duration = now.getTime() - refreshedAt.getTime();
            if (duration <= maxAgeInSeconds * 1000) {
                isOld = false;
            }
        }
        return isOld;
    }
}
