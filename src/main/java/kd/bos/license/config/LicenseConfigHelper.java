/*
 * The license control config (which groups and modules control each app object, in the current
 * and the latest version, as LicenseConfigUtil reads them) and a pair of string ciphers:
 * EncryStringToString reverses StringToEncryString. The cipher is AES-GCM with a key derived from
 * the setting LicenseConfigEncryptKey (a system property, none shipped); without it both fail.
 */
package kd.bos.license.config;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.license.util.EncryptUtil;
import kd.bos.license.util.LicenseConfigUtil;

public class LicenseConfigHelper {

    private static final String KEY_SETTING = "LicenseConfigEncryptKey";
    private static final String CURR = "curr";
    private static final String LATEST = "latest";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * Both versions of the control config: "curr" and "latest", each app+object key to its
     * config string.
     */
    public static Object getLicenseConfigImpl() {
        Map<String, Map<String, String>> config = new HashMap<>(2);
        config.put(CURR, LicenseConfigUtil.getCurrLicenseConfig());
        config.put(LATEST, LicenseConfigUtil.getLatestLicenseConfig());
        return config;
    }

    /**
     * One version of the control config as JSON text, named "curr" or "latest"; null for any
     * other name.
     */
    public static String getLicenseConfig(String fileName) {
        if (CURR.equals(fileName)) {
            return JSON.toJSONString(LicenseConfigUtil.getCurrLicenseConfig());
        }
        if (LATEST.equals(fileName)) {
            return JSON.toJSONString(LicenseConfigUtil.getLatestLicenseConfig());
        }
        return null;
    }

    /**
     * Encrypts input; the result is Base64 of a random IV followed by the cipher text.
     */
    public static String StringToEncryString(String input) {
        if (input == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(input.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("LicenseConfigHelper: encryption failed", e);
        }
    }

    /**
     * Reverses StringToEncryString.
     */
    public static String EncryStringToString(String input) {
        if (input == null) {
            return null;
        }
        try {
            byte[] data = Base64.getDecoder().decode(input);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(Arrays.copyOfRange(data, IV_LENGTH, data.length));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("LicenseConfigHelper: decryption failed", e);
        }
    }

    private static SecretKeySpec key() throws Exception {
        String setting = EncryptUtil.getKey(KEY_SETTING);
        if (StringUtils.isBlank(setting)) {
            throw new IllegalStateException("LicenseConfigHelper: the key setting (system property " + KEY_SETTING + ") is not set");
        }
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(setting.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}
