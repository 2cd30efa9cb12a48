// Stand-in for the host platform: the form numbers of the old and new portal main pages, as the
// host keeps them in its public parameters oldPortalForm and newPortalForm (t_bas_publicparam);
// without those rows, none.
package kd.bos.servicehelper.portal;

import java.util.Objects;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class PortalMainFormServiceHelper {

    public static String getOldPortalForm() {
        return Objects.toString(SystemParamServiceHelper.loadPublicParameterFromCache("oldPortalForm"), null);
    }

    public static String getNewPortalForm() {
        return Objects.toString(SystemParamServiceHelper.loadPublicParameterFromCache("newPortalForm"), null);
    }
}
