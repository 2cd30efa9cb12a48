/*
 * Paces the cyclic license verification: a group's license is due for verification when it has
 * not been verified within the interval, per account. Answering true records the verification time.
 */
package kd.bos.license.handshake.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class HandshakeUtil {

    private static final long VERIFY_INTERVAL_MILLIS = 60L * 60L * 1000L;

    /**
     * Last verification time by account id and group number.
     */
    private static final Map<String, Long> LAST_VERIFY_TIME = new ConcurrentHashMap<>();

    public static boolean isLicenseVerificationTime(String groupNumber) {
        String key = RequestContext.get().getAccountId() + "_" + groupNumber;
        long now = System.currentTimeMillis();
        Long last = LAST_VERIFY_TIME.get(key);
        if (last != null && now - last < VERIFY_INTERVAL_MILLIS) {
            return false;
        }
        LAST_VERIFY_TIME.put(key, now);
        return true;
    }
}
