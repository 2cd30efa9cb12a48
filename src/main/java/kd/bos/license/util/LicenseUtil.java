/*
 * Small license helpers: version comparison and the limits and modes read from system properties
 * (license.showCheckLogForm, license.highAvailabilityMode, license.maxMQPublishCount,
 * license.inMaxSize).
 */
package kd.bos.license.util;

public class LicenseUtil {

    /**
     * True when version1 is higher than version2, compared number by number: "6.1" > "6.0",
     * "10.0" > "9.5", "6" equals "6.0". A null or blank version counts as "0".
     */
    public static boolean compareVersion(String version1, String version2) {
        String[] a = version1 == null ? new String[0] : version1.trim().split("\\.");
        String[] b = version2 == null ? new String[0] : version2.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = versionPart(a, i);
            int y = versionPart(b, i);
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    /**
     * The leading digits of one part of a version ("0-beta" gives 0); a missing part gives 0.
     */
    private static int versionPart(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String part = parts[i].trim();
        int end = 0;
        while (end < part.length() && end < 9 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }

    /**
     * Whether a refused check shows the check-log form (and writes the check log); on unless the
     * setting is "false".
     */
    public static boolean showCheckLogForm() {
        return !"false".equalsIgnoreCase(System.getProperty("license.showCheckLogForm"));
    }

    /**
     * High-availability mode: seats are counted from the user-group relation bits of
     * LicenseUserRelEngine. Off unless the setting is "true".
     */
    public static boolean isHighAvailabilityMode() {
        return Boolean.getBoolean("license.highAvailabilityMode");
    }

    /**
     * Maximum publish count; callers publish in batches of one hundredth of it, so it is at least
     * 100.
     */
    public static int getMaxMQPulishCount() {
        return Math.max(Integer.getInteger("license.maxMQPublishCount", 5000), 100);
    }

    /**
     * Largest id set a query takes at once.
     */
    public static int getInMaxSize() {
        return Math.max(Integer.getInteger("license.inMaxSize", 1000), 1);
    }
}
