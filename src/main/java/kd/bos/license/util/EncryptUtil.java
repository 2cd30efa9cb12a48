/*
 * Keys used by the license code. Each key is a setting (a Java system property of the same name);
 * none is shipped, so an unset key answers null.
 */
package kd.bos.license.util;

public class EncryptUtil {

    public static String getKey(String keyName) {
        return System.getProperty(keyName);
    }
}
