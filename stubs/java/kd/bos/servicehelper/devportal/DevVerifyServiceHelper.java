// Stand-in for the host platform: whether the host runs as an OEM environment, as the host keeps it
// in its public parameter isOEMEnv (t_bas_publicparam, "true"); without that row, not OEM.
package kd.bos.servicehelper.devportal;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class DevVerifyServiceHelper {

    public static boolean isOEMEnv() {
        return Boolean.TRUE.equals(SystemParamServiceHelper.loadPublicParameterFromCache("isOEMEnv"));
    }
}
