/*
 * Stand-in for the host platform: the host's helper over the registered gray license service
 * (ILicenseGrayService from ServiceFactory).
 */
package kd.bos.servicehelper.license;

import kd.bos.license.api.ILicenseGrayService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.service.ServiceFactory;

public class LicenseGrayServiceHelper {

    public static LicenseCheckResult checkGrayLicense(String entityNum) {
        return ServiceFactory.getService(ILicenseGrayService.class).checkGrayLicense(entityNum);
    }
}
