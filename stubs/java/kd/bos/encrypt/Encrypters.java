/*
 * Stand-in for the host platform: the host's stored-secret format. A stored value that starts
 * with "enc:" holds the Base64 (UTF-8) of the text after the prefix; other values are plain.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {

    private static final String PREFIX = "enc:";

    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    public static String decode(String value) {
        return new String(Base64.getDecoder().decode(value.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
}
