/*
 * Declares the license service that other code reaches through ServiceFactory.getService, as
 * UpdateLicGroupUser does. Its methods cover product and deployment facts, license checks that
 * answer LicenseCheckResult, bought groups and their counts, assigning and releasing users to
 * groups, logs, cloud sync and activation, and signing and encryption. The upload of registered
 * users relies on getCloudUserInfo, updateUploadRegUserProgress and addLicSyncLog, which
 * UpdateLicGroupUser calls in that order.
 */
package kd.bos.license.api;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.LicenseControlPolicy;
import kd.bos.license.api.bean.LicenseError;
import kd.bos.license.api.bean.LicenseGroup4IGA;
import kd.bos.license.api.bean.LicenseGroupInfo;
import kd.bos.license.api.bean.licenseControl.LicenseControl;
import kd.bos.license.bean.LicenseSyncLog;

/**
 * 许可服务
 */
public interface ILicenseService {

    // ---------- 产品与部署 ----------

    Map<String, String> getProductInfo();

    List<Map<String, String>> getProductInfos();

    String getProductInstCode();

    String getProductVersion();

    int getModeType();

    boolean isCosmic();

    boolean isSingleOrgManageMode();

    boolean isXkSuperKit();

    String getPubTenantType();

    String getLicenseType();

    boolean isTemporaryLicense();

    List<Map<String, String>> getProdInfosByGroup(String groupNumber);

    Object getLicenseConfig();

    String getLicenseConfig(String fileName);

    // ---------- 许可校验 ----------

    LicenseCheckResult checkUserInGroup(Long userID, Long groupID);

    LicenseCheckResult checkUserInGroup(Long userID, Long groupID, String bizAppId, String entityTypeId, boolean writeCheckLog);

    LicenseCheckResult checkUserInBOSRunTimeGroup(Long userID);

    LicenseCheckResult checkPerformGroup(String groupNumber);

    LicenseCheckResult checkGroup(String groupNumber);

    LicenseCheckResult checkMutiOrgQuery(String bizAppID, String bizObjID, Long userID);

    LicenseCheckResult checkLicenseModulesAndValid(String appIdOrModuleNum);

    void checkLicenseRight(FormShowParameter formShowParameter, Map<String, Object> ret);

    String checkAppInLicenseCtrl(String appId);

    boolean checkEntityMaxData(String entityNumber);

    boolean isLicenseVerificationTime(String groupNumber);

    boolean isIsv(String entityTypeId);

    Boolean isUserActived(Long userID);

    FormShowParameter buildNoticeFormShowParameter(String title, List<String> details);

    LicenseControl getLicCtrlFromCurrVersion(String bizAppID, String bizObjID);

    LicenseControl getLicCtrlFromLatestVersion(String bizAppID, String bizObjID);

    Set<LicenseControlPolicy> getLicControlPolicy();

    List<String> getHuaWeiCodes();

    // ---------- 许可分组与数量 ----------

    Map<Long, String> getHasBoughtLicGroup();

    Set<String> getHasBoughtBizApp();

    Set<String> getAvailableApps();

    int getTotalNumber(Object groupId);

    int getTotalNumberNoUpdateCache(Object groupId);

    int getRemainNumber(Object groupId);

    int getRemainNumberByNumber(String groupIdOrNumber);

    Map<Long, Integer> getUsedQuantityByGroups(List<Long> groupIds);

    /**
     * Answers a map keyed by group id, where each LicenseGroupInfo carries the counts both as long
     * values and as strings.
     */
    Map<Long, LicenseGroupInfo> getSubscribedGroupInfo(List<Long> groupIds);

    /**
     * Each LicenseGroup4IGA entry carries a group's counts, its overall dates and its date ranges,
     * and LicGroupRuntimeLocalCache keeps a map of such details in the license cache.
     */
    List<LicenseGroup4IGA> getLicenseGroupDetail(List<String> groupNumbers);

    void reLoadLicenseCache();

    // ---------- 用户许可分配 ----------

    List<Long> addUserListByGroupNum(String groupCode, List<Long> userIds);

    List<Long> addUserListByGroupId(Object groupId, List<Long> userIds);

    List<Long> addUserListByGroupId(Object groupId, List<Long> userIds, Long legalPersonID, int licenseFrom);

    /**
     * Unlike the addUserList methods, which answer ids, this reports failures as LicenseError
     * entries that pair an id with a message.
     */
    List<LicenseError> addUserGroupById(Set<Long> userIds, Set<Long> groupIds, Long legalPersonID);

    List<LicenseError> deleteUserGroupById(Set<Long> userIds, Set<Long> groupIds, Long legalPersonID);

    Map<String, Object> addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> bizAppAndObjInfo);

    Map<String, Object> addUserLicGroupByBizAppAndBizObj(Long userId, Map<String, List<String>> bizAppAndObjInfo);

    void addUserAllUserLicGroup(List<Long> userIds);

    boolean removeUserLicGroupById(Long userId, Set<Long> groupId);

    boolean removeUserLicGroupByNum(Long userId, Set<String> groupNum);

    boolean clearUserLicGroup(Long userId);

    void deleteUserLic(Set<Long> userIDs);

    void deleteUserLicGroup(Set<Long> userID, Boolean deleteSyncGroup);

    void addUsers2LicGroupDif(Set<Long> userIDs);

    // ---------- 日志 ----------

    void addLog(RegisterUserLog regUserLog);

    /**
     * Each LicenseAssignLog records the operator, the target user, the group, the time and a
     * status, and its two int codes stay 0 unless set.
     */
    void addAssignLogs(List<LicenseAssignLog> logs);

    // ---------- 云端同步与激活 ----------

    Map<String, Object> syncUserGroup();

    /**
     * @return 上传注册用户进度（SyncLicenseProgressInfo 的 JSON）
     */
    String getUploadRegUserProgress();

    /**
     * UpdateLicGroupUser calls this with inSync true and 0 before the first batch, and with the
     * accepted-user count after each accepted batch. It calls it once more from a finally block
     * with inSync false and isUpdateSuccess true only if no batch failed, and it always passes
     * false for the last three arguments. For 1200 users the counts passed are 0, 500, 1000 and
     * 1200.
     */
    void updateUploadRegUserProgress(boolean inSync, int hasSyncNum, int syncTotal, boolean isUpdateSuccess,
        boolean isDownloadSuccess, boolean inUpdate, boolean inDownload);

    /**
     * UpdateLicGroupUser calls size() and subList on the answer straight away, so it expects a
     * non-null list; an empty list makes it return without sending or logging.
     */
    List<CloudUserInfo> getCloudUserInfo();

    List<CloudUserInfo> getCloudUserInfo(String prodInstCode);

    /**
     * UpdateLicGroupUser passes one log per real upload. The log holds one detail per user of
     * every batch tried, the success flag, and a description that is the accepted count or the
     * first failure reason.
     */
    void addLicSyncLog(LicenseSyncLog log);

    Map<String, Object> getActiveCode(String phone);

    boolean verifyCloudCode(String phone, String vcode);

    // ---------- 签名 ----------

    String sign(String txt, String privateKey);

    boolean verify(String cipherText, String publicKey, String signature);

    // ---------- 公开的其余服务方法 ----------

    LicenseCheckResult checkLicenseRight(Long userId, String bizAppId, String entityTypeId);

    Map<String, Object> checkUserInGroupNumber(String groupNumber);

    List<Map<String, Object>> getUserGroups();

    boolean isOverSeaProduct();

    void disposeDisableUserLic(Set<Long> userIDs);

    Map<String, Object> validateLicDate();

    int getTotalNumberByNumber(String groupNumber);

    Set<String> getLicenseModules();

    LicenseCheckResult checkLicenseModules(String module);

    String encrypt(String input);

    String decrypt(String input);

    Date getExpireDateByGroup(Long groupId);

    List<Map<String, Object>> getLicenseExpireNotice();

    boolean updateLicGroupAssignCount(Map<Long, Integer> groupIdAndCount);

    boolean updateLicGroupAssignCountByNumber(Map<String, Integer> groupNumberAndCount);

    Map<String, Object> updateGroupCount(Map<String, Object> params);

    Map<String, Date> getGroupTimeRange(Long groupId);
}
