// Stand-in for the host platform: whether the host runs as an OEM environment, as the host sets it
// (default: not OEM).
package kd.bos.servicehelper.devportal;

public class DevVerifyServiceHelper {

    private static volatile boolean oemEnv;

    public static void setOEMEnv(boolean oem) {
        oemEnv = oem;
    }

    public static boolean isOEMEnv() {
        return oemEnv;
    }
}
