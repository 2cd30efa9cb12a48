// Stand-in for the host platform: the major version the host was first installed at, as the host
// sets it (default 0: an install older than any version asked for).
package kd.bos.servicehelper.portal;

public class InitailVersionServiceHelper {

    private static volatile int initailVersion;

    public static void setInitailVersion(int version) {
        initailVersion = version;
    }

    /**
     * Whether the host was first installed at the version or a later one.
     */
    public static boolean isInitailVersion(int version) {
        return initailVersion >= version;
    }
}
