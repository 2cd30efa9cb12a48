/*
 * Stand-in for the host platform: the host's helper over the registered license service
 * (ILicenseService from ServiceFactory).
 */
package kd.bos.servicehelper.license;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.RegisterUserLog;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;

public class LicenseServiceHelper {

    private static ILicenseService service() {
        return ServiceFactory.getService(ILicenseService.class);
    }

    public static String checkAppInLicenseCtrl(String appId) {
        return service().checkAppInLicenseCtrl(appId);
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return service().checkPerformGroup(groupNumber);
    }

    public static LicenseCheckResult checkUserInBOSRunTimeGroup(Long userId) {
        return service().checkUserInBOSRunTimeGroup(userId);
    }

    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return service().checkUserInGroup(userId, groupId);
    }

    public static int getModeType() {
        return service().getModeType();
    }

    public static Map<String, String> getProductInfo() {
        return service().getProductInfo();
    }

    public static List<Map<String, String>> getProductInfos() {
        return service().getProductInfos();
    }

    public static String getProductVersion() {
        return service().getProductVersion();
    }

    public static int getTotalNumber(Object groupId) {
        return service().getTotalNumber(groupId);
    }

    /** The progress the service keeps as JSON; an empty progress when none is stored yet. */
    public static SyncLicenseProgressInfo getUploadRegUserProgress() {
        String json = service().getUploadRegUserProgress();
        return json == null || json.isBlank() ? new SyncLicenseProgressInfo()
                : JSON.parseObject(json, SyncLicenseProgressInfo.class);
    }

    /** A registration-user log of the current user, now. */
    public static void addLog(String opName, String description) {
        RegisterUserLog log = new RegisterUserLog();
        log.setOptName(opName);
        log.setOpDescription(description);
        log.setOpTime(TimeServiceHelper.now());
        log.setUserID(RequestContext.get().getCurrUserId());
        service().addLog(log);
    }
}
