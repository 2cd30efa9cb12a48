/*
 * Declares the gray-license operations: checking an entity number against gray control, building
 * expiry notices for a user and business object, reading the gray settings and the clouds, apps,
 * business objects and menus under gray control by id or number, and parsing a control file into a
 * LicenseConfigParseResult.
 */
package kd.bos.license.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.license.api.bean.LicenseGrayNotice;

/**
 * 灰度许可服务
 */
public interface ILicenseGrayService {

    /**
     * @return 灰度控制不适用时返回 null
     */
    LicenseCheckResult checkGrayLicense(String entityNum);

    LicenseGrayNotice getExpiringGrayFeatureNotice(Long userId, String bizObjNumber);

    LicenseGrayNotice getExpiringGrayFeatureNotice(Long userId, String bizObjNumber, String appNumber, String cloud);

    /**
     * This is the only method here that declares throws Exception, so each caller must catch or
     * declare it.
     */
    Map<String, String> getLicenseGrayConfig() throws Exception;

    Map<String, Map<String, String>> getAllGrayCloudInfo();

    Map<String, Map<String, String>> getGrayCloudInfoByIds(List<String> cloudIds);

    Map<String, Map<String, String>> getGrayAppInfoByNumbers(List<String> appNumbers);

    Map<String, Map<String, Map<String, String>>> getGrayObjectInfoByAppNumbers(List<String> appNumbers);

    Map<String, Map<String, Map<String, String>>> getGrayMenuIdByPublishAppNumbers(List<String> appNumbers);

    boolean isEnableGrayLicense();

    LicenseConfigParseResult parseLicenseGrayControlFile(String file);

    Set<String> getAllGrayAppNumbers();

    Set<String> getGrayObjectNumbersByApp(String appNumber);
}
