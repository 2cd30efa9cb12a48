// Stand-in for the host platform: the major version the host was first installed at, as the host
// keeps it in its public parameter initailVersion (t_bas_publicparam); without that row, 0 (an
// install older than any version asked for).
package kd.bos.servicehelper.portal;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class InitailVersionServiceHelper {

    /**
     * Whether the host was first installed at the version or a later one.
     */
    public static boolean isInitailVersion(int version) {
        Object initailVersion = SystemParamServiceHelper.loadPublicParameterFromCache("initailVersion");
        return initailVersion != null && Integer.parseInt(initailVersion.toString().trim()) >= version;
    }
}
