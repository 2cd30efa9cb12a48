/*
 * The group details answered to IGA callers (group number -> detail), kept per account with the
 * license data in LicenseCacheMrg.
 */
package kd.bos.license.LocalCache;

import java.util.Map;

import kd.bos.license.api.bean.LicenseGroup4IGA;
import kd.bos.license.service.cache.LicenseCacheMrg;

public class LicGroupRuntimeLocalCache {

    private static final String KEY = "licGroupDetail";

    /**
     * null when nothing was set.
     */
    public static Map<String, LicenseGroup4IGA> getLicGroupDetail() {
        return LicenseCacheMrg.getObject(LicenseCacheMrg.TYPE_LICENSE, KEY, () -> null);
    }

    public static void setLicGroupDetail(Map<String, LicenseGroup4IGA> licGroupDetail) {
        LicenseCacheMrg.putObject(LicenseCacheMrg.TYPE_LICENSE, KEY, licGroupDetail);
    }
}
