/*
 * Calls the management centre (MC) at the URL in the setting mc.server.url for the current
 * tenant. Each call answers the response text; an unset URL or a failed request throws, and the
 * callers report it.
 */
package kd.bos.license.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.HttpClientUtils;

public class LicenseMCApiUtil {

    /**
     * Asks the MC to update the license of this tenant and environment.
     */
    public static String notifyMcUpdateLicFile() throws Exception {
        String url = mcUrl("/kapi/app/mc/updateLicensefromEASCloud") + "?tenantId=" + encode(RequestContext.get().getTenantId())
                + "&envNumber=" + encode(System.getProperty("clusterName"));
        return HttpClientUtils.get(url);
    }

    /**
     * Fetches the license data the MC holds for this tenant (its data may come encrypted).
     */
    public static String getEncryptLicFileFromMc() throws Exception {
        String url = mcUrl("/kapi/app/mc/getlicensebytenantid") + "?tenantId=" + encode(RequestContext.get().getTenantId());
        return HttpClientUtils.get(url);
    }

    private static String mcUrl(String api) {
        String mcUrl = System.getProperty("mc.server.url");
        if (StringUtils.isBlank(mcUrl)) {
            throw new IllegalStateException("LicenseMCApiUtil: system property mc.server.url is not set");
        }
        return mcUrl + api;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
