/*
 * Decides whether a user may use a license group and returns a LicenseCheckResult with a flag, a
 * message and, on denial, a cancel-form parameter. A group counts as held when it is a default
 * group, appears in the user's cached groups or the type "2" group map, or has an active
 * lic_userlicensegroup row. A row found only in the database schedules one background cache
 * rebuild per group. The same checks feed the number-based lookup and the listing of the current
 * user's groups. The class also resolves group names and the product version, and writes
 * registration logs and publishes sync logs.
 */
package kd.bos.license.service;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.RegisterUserLog;
import kd.bos.license.bean.LicGroupRuntime;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.bean.LicenseUseLog;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseGrayCache;
import kd.bos.license.util.LicGroupRuntimeUtil;
import kd.bos.license.util.LicenseDefauleDataUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseLogUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * Holds no per-instance state; the only shared state is the static thread pool and the per-group
 * rebuild flags, which every call on every instance uses.
 */
public class LicenseServiceImpl implements ILicenseService
{ private static final String USER_TABLE = "bos_user";
  private static Log LOG = LogFactory.getLog(LicenseServiceImpl.class);
  private static final String USER_BITMAP_INDEX_TABLE = "lic_userbitmapindex";

  /**
   * Fifteen fixed workers run cache rebuilds off the request thread, so the license check returns
   * without waiting for the rebuild.
   */
  private static final ThreadPool ADD_USER_POOL = ThreadPools.newFixedThreadPool("LIC_ADD_USER_POOL", 15);

  /**
   * Keyed by group ID; once a group's flag is true, later cache misses for that group schedule no
   * further rebuild in this JVM.
   */
  private static final Map<Long, AtomicBoolean> USER_REBUILD_FLAGS = new HashMap(16);

  /**
   * Fixed strings take the place of app and object IDs, so the logs and the cancel-form parameter
   * built here carry those literals rather than a real caller app.
   */
  public LicenseCheckResult checkUserInGroup(Long userID, Long groupID){
    String flagProp = "checkUserInGroupBizAppID";
    String bizAppID = "checkUserInGroupBizAppIDBizObjID";
    logCheckRequest(flagProp, bizAppID, userID);

    LicenseCheckResult licenseCheckResult = new LicenseCheckResult();

    // Applies only when getProductVersion normalises to "1.0" and the mode type is neither 2 nor
    // 4.
    if (("1.0".equals(getProductVersion())) && 
      (getModeType() != 2) && getModeType() != 4)
    {
      // Example: group 500, absent from the full license group map, returns a granted result at
      // once with no user, stop or cache check; group 10001 always goes on to the full check.
      if ((Long.compare(groupID.longValue(), 10000L) <= 0) && !LicenseGroupUtil.getLicenseGroup(null).containsKey(String.valueOf(groupID))) {
        return new LicenseCheckResult(Boolean.valueOf(true), "");
      }
    }

    boolean isLicense = false;
    // A null user is rejected only after the version shortcut, so on "1.0" a null user can still
    // pass for a low group ID.
    if (userID == null) {
      licenseCheckResult.setHasLicense(Boolean.valueOf(isLicense));
      licenseCheckResult.setMsg(ResManager.loadKDString("用户ID为空。", "LicenseServiceImpl_121", "bos-mservice-license", new Object[0]));

      writeCheckLog(flagProp, bizAppID, true, String.format(
        ResManager.loadKDString("未找到ID为“null”的用户。", "LicenseServiceImpl_167", "bos-mservice-license", new Object[0]), new Object[0]), "info", userID);

      licenseCheckResult.setCancelFormShowParameter(buildCancelFormParameter(flagProp, bizAppID, licenseCheckResult, Boolean.valueOf(false), userID).toString());
      return licenseCheckResult;
    } 

    // isStopGroups takes a list, so the single group ID is wrapped as a string; a stopped group
    // denies access whatever the user's assignment.
    List<String> stopList = new ArrayList(1);
    stopList.add(String.valueOf(groupID));
    if (LicenseCache.isStopGroups(stopList)) {
      licenseCheckResult.setHasLicense(Boolean.valueOf(false));

      licenseCheckResult.setMsg(ResManager.loadKDString("您的产品权益因退货/换货/重新注册已失效，请使用有效许可或重新购买。如需支持，请联系您的客户经理或拨打示例公司官方热线：4000-000-000。", "LicenseServiceImpl_168", "bos-mservice-license", new Object[0]));

      writeCheckLog(flagProp, bizAppID, true, ResManager.loadKDString("您的产品权益因退货/换货/重新注册已失效，请使用有效许可或重新购买。如需支持，请联系您的客户经理或拨打示例公司官方热线：4000-000-000。", "LicenseServiceImpl_168", "bos-mservice-license", new Object[0]), "info");

      licenseCheckResult.setCancelFormShowParameter(buildCancelFormParameter(flagProp, bizAppID, licenseCheckResult, Boolean.valueOf(false), userID).toString());
      return licenseCheckResult;
    } 

    // The lookups below run from cheapest to dearest: default group, cached user groups, the type
    // "2" group map, then a database query.
    if (isDefaultGroup(groupID)) {
      isLicense = true;
    } else {
      List<Long> groupList = new ArrayList(1);
      groupList.add(groupID);
      // The cache returns group IDs as strings, hence the toString comparison; a null set counts
      // as not assigned.
      Set legalGroups = LicenseCache.getUserLicenseGroups(userID, groupList);
      if (legalGroups != null && legalGroups.contains(groupID.toString())) {
        isLicense = true;
      }
      else if (LicenseGroupUtil.getLicenseGroup("2").containsKey(String.valueOf(groupID))) {
        isLicense = true;
      }
      else {
        // Only rows with status "1" count, so an inactive assignment still denies access.
        DynamicObjectCollection queryResult = QueryServiceHelper.query("lic_userlicensegroup", "id", new QFilter[] {
              new QFilter("user", "=", userID), 
              new QFilter("group", "=", groupID), 
              new QFilter("status", "=", "1") });

        if (!queryResult.isEmpty()) {
          isLicense = true;
          // The assignment exists in the database but not in the cache: rebuild it once per group.
          AtomicBoolean rebuildFlag = USER_REBUILD_FLAGS.get(groupID);
          // The first miss for a group creates its flag as false, so the getAndSet below can win
          // exactly once.
          if (rebuildFlag == null) {
            rebuildFlag = new AtomicBoolean(Boolean.FALSE.booleanValue());
            USER_REBUILD_FLAGS.put(groupID, rebuildFlag);
          } 
          // getAndSet returns the old value, so only the caller that turns false into true submits
          // the rebuild; the task gets its own copy of the group list.
          if (!rebuildFlag.getAndSet(Boolean.TRUE)) {
            ADD_USER_POOL.execute(() -> LicenseUserRelEngine.rebuildCurrAccountLicRelBit(new HashSet<>(groupList)));
          }

          LOG.warn("用户ID为{}，分组ID为{}，在缓存中未找到，但数据库中已存在分配关系，触发重建缓存。", new Object[] { userID, groupID });
        } 
      } 
    } 

    // The name is resolved in both branches because the grant path and the denial message both use
    // it.
    String groupName = getGroupName(groupID + "");

    if (isLicense) {
      // Holding the assignment is not enough: checkGroupLicense still judges the group licence
      // itself and may deny; null dates leave it to find them.
      licenseCheckResult = checkGroupLicense(groupID, groupName, flagProp, bizAppID, null, null);

      if (licenseCheckResult.getHasLicense().booleanValue()) {
        // A use log is added only when the group check grants; it records the request context's
        // current user, not the userID argument.
        LicenseUseLog logs = new LicenseUseLog(DB.genLongId("t_lic_licuselog"), groupID, RequestContext.get().getCurrUserId(), new Date());

        LicenseLogUtil.addLicUseLog(logs);
      } 
    } else {
      writeCheckLog(flagProp, bizAppID, true, String.format(ResManager.loadKDString("用户需要分配“%1$s”许可分组。", "LicenseServiceImpl_153", "bos-mservice-license", new Object[0]), new Object[] { groupName }), "info", userID);

      licenseCheckResult.setMsg(String.format(ResManager.loadKDString("没有“%1$s”许可，请联系管理员。", "LicenseServiceImpl_144", "bos-mservice-license", new Object[0]), new Object[] { getGroupName(groupID + "") }));
    } 

    // isLicense is used rather than the result flag, so a denial from checkGroupLicense gets no
    // cancel-form parameter here.
    if (!isLicense) {
      licenseCheckResult.setCancelFormShowParameter(buildCancelFormParameter(flagProp, bizAppID, licenseCheckResult, Boolean.valueOf(false), userID).toString());
    }
    LOG.info("LicenseServiceImpl.checkUserInGroup:userID={},groupID={},hasLicense={},msg={}", new Object[] { userID, groupID, licenseCheckResult
          .getHasLicense(), licenseCheckResult.getMsg() });

    // Clears the per-thread cache entry keyed as userID_bizAppID, e.g.
    // "42_checkUserInGroupBizAppIDBizObjID", so the next check on this thread does not reuse it.
    ThreadCache.remove(String.format("%s_%s", new Object[] { userID, bizAppID }));
    return licenseCheckResult;
  }

  /**
   * Works like the two-argument form but takes the real app and entity IDs and reads the group's
   * dates up front; it builds no cancel-form parameter and logs its outcome at debug level.
   */
  public LicenseCheckResult checkUserInGroup(Long userID, Long groupID, String bizAppId, String entityTypeId, boolean writeCheckLog){
    String groupName = getGroupName(String.valueOf(groupID));
    LicenseCheckResult licenseCheckResult = new LicenseCheckResult();

    // Same shortcut as the two-argument form: low group IDs missing from the license group map
    // pass on "1.0" when the mode type is neither 2 nor 4.
    if (("1.0".equals(getProductVersion())) && 
      (getModeType() != 2) && getModeType() != 4)
    {
      if ((Long.compare(groupID.longValue(), 10000L) <= 0) && !LicenseGroupUtil.getLicenseGroup(null).containsKey(String.valueOf(groupID))) {
        return new LicenseCheckResult(Boolean.valueOf(true), "");
      }
    }

    boolean isLicense = false;
    if (userID == null) {
      licenseCheckResult.setHasLicense(Boolean.valueOf(isLicense));
      licenseCheckResult.setMsg(ResManager.loadKDString("用户ID为空。", "LicenseServiceImpl_121", "bos-mservice-license", new Object[0]));
      return licenseCheckResult;
    }

    List<String> stopList = new ArrayList(1);
    stopList.add(String.valueOf(groupID));
    if (LicenseCache.isStopGroups(stopList)) {
      licenseCheckResult.setHasLicense(Boolean.valueOf(false));

      licenseCheckResult.setMsg(String.format(ResManager.loadKDString("没有“%1$s”许可，请联系管理员。", "LicenseServiceImpl_144", "bos-mservice-license", new Object[0]), new Object[] { groupName }));
      writeCheckLog(bizAppId, entityTypeId, true, ResManager.loadKDString("您的产品权益因退货/换货/重新注册已失效，请使用有效许可或重新购买。如需支持，请联系您的客户经理或拨打示例公司官方热线：4000-000-000。", "LicenseServiceImpl_168", "bos-mservice-license", new Object[0]), "info");
      return licenseCheckResult;
    }

    // A group with no begin or expiry date in the cache is treated as not bought by the tenant,
    // before any user assignment is looked at.
    Date endDate = LicenseCache.getExpireDateByGroup(groupID);
    Date startDate = LicenseCache.getBeginDateByGroup(groupID);
    if (startDate == null || endDate == null) {
      writeCheckLog(bizAppId, entityTypeId, true, String.format(ResManager.loadKDString("租户未购买“%1$s”许可。", "LicenseServiceImpl_152", "bos-mservice-license", new Object[0]), new Object[] { groupName }), "info");

      licenseCheckResult.setHasLicense(Boolean.valueOf(false));
      licenseCheckResult.setMsg(String.format(ResManager.loadKDString("没有“%1$s”许可，请联系管理员。", "LicenseServiceImpl_144", "bos-mservice-license", new Object[0]), new Object[] { groupName }));
      return licenseCheckResult;
    }

    // Same lookup order as the two-argument form, including the once-per-group background rebuild
    // on a database-only hit.
    if (isDefaultGroup(groupID)) {
      isLicense = true;
    } else {
      List<Long> groupList = new ArrayList(1);
      groupList.add(groupID);
      Set legalGroups = LicenseCache.getUserLicenseGroups(userID, groupList);
      if (legalGroups != null && legalGroups.contains(groupID.toString())) {
        isLicense = true;
      }
      else if (LicenseGroupUtil.getLicenseGroup("2").containsKey(String.valueOf(groupID))) {
        isLicense = true;
      }
      else {
        DynamicObjectCollection queryResult = QueryServiceHelper.query("lic_userlicensegroup", "id", new QFilter[] {
              new QFilter("user", "=", userID), 
              new QFilter("group", "=", groupID), 
              new QFilter("status", "=", "1") });

        if (!queryResult.isEmpty()) {
          isLicense = true;
          // The assignment exists in the database but not in the cache: rebuild it once per group.
          AtomicBoolean rebuildFlag = USER_REBUILD_FLAGS.get(groupID);
          if (rebuildFlag == null) {
            rebuildFlag = new AtomicBoolean(Boolean.FALSE.booleanValue());
            USER_REBUILD_FLAGS.put(groupID, rebuildFlag);
          } 
          if (!rebuildFlag.getAndSet(Boolean.TRUE)) {
            ADD_USER_POOL.execute(() -> LicenseUserRelEngine.rebuildCurrAccountLicRelBit(new HashSet<>(groupList)));
          }

          LOG.warn("用户ID为{}，分组ID为{}，在缓存中未找到，但数据库中已存在分配关系，触发重建缓存。", new Object[] { userID, groupID });
        } 
      } 
    } 

    if (isLicense) {
      // The dates read above are passed on, so checkGroupLicense works from the values this call
      // saw.
      licenseCheckResult = checkGroupLicense(groupID, groupName, bizAppId, entityTypeId, startDate, endDate);

      if (licenseCheckResult.getHasLicense().booleanValue()) {
        LicenseUseLog logs = new LicenseUseLog(DB.genLongId("t_lic_licuselog"), groupID, RequestContext.get().getCurrUserId(), new Date());

        LicenseLogUtil.addLicUseLog(logs);
      } 
    } else {
      // Only this denial log obeys the caller's writeCheckLog flag; the stop and not-bought logs
      // above pass true.
      writeCheckLog(bizAppId, entityTypeId, writeCheckLog, String.format(ResManager.loadKDString("用户需要分配“%1$s”许可分组。", "LicenseServiceImpl_153", "bos-mservice-license", new Object[0]), new Object[] { groupName }), "info");

      licenseCheckResult.setMsg(String.format(ResManager.loadKDString("没有“%1$s”许可，请联系管理员。", "LicenseServiceImpl_144", "bos-mservice-license", new Object[0]), new Object[] { groupName }));
    } 

    LOG.debug("LicenseServiceImpl.checkUserInGroup:userID={},groupID={},hasLicense={},msg={}", new Object[] { userID, groupID, licenseCheckResult
          .getHasLicense(), licenseCheckResult.getMsg() });
    return licenseCheckResult;
  }
  
  /**
   * Checks the request's current user against a group given by number; a null groupNumber throws
   * at toUpperCase.
   */
  public Map<String, Object> checkUserInGroupNumber(String groupNumber){
    Map<String, Object> resultMap = new HashMap(4);
    Long userID = RequestContext.get().getCurrUserId();
    resultMap.put("userId", userID);
    resultMap.put("licenseCode", groupNumber);

    Map<String, String> allGroups = LicenseGroupUtil.getAllLicGroupNumberAndId();
    // Numbers are matched in upper case, so "abc" finds the entry keyed "ABC"; an unknown number
    // yields hasLicense false with no further check.
    String groupId = (String)allGroups.get(groupNumber.toUpperCase());

    if (groupId == null) {
      resultMap.put("hasLicense", Boolean.valueOf(false));
    } else {
      // The stored ID must parse as a long; it goes through the two-argument check, so the version
      // shortcut and rebuild logic apply here too.
      LicenseCheckResult checkResult = checkUserInGroup(userID, Long.valueOf(Long.parseLong(groupId)));
      resultMap.put("hasLicense", checkResult.getHasLicense());
    } 
    return resultMap;
  }
  
  /**
   * Returns one map per group, each holding only the lower-cased group number under "number".
   */
  public List<Map<String, Object>> getUserGroups(){
    List<Map<String, Object>> groups = new ArrayList(16);

    Map<String, LicGroupRuntime> licGroupEnables = LicGroupRuntimeUtil.getAllGroupRumtimeInfos();
    
    // Type "2" groups are added for every user without a licence or assignment check.
    Map<String, String> priviousGroups = LicenseGroupUtil.getLicenseGroup("2");

    List<Long> groupList = new ArrayList<>();
    for (LicGroupRuntime licGroupRuntime : licGroupEnables.values()) {
      Long groupId = licGroupRuntime.getGroupId();
      if (priviousGroups.containsKey(groupId.toString()))
      {
        groups.add(Collections.singletonMap("number", licGroupRuntime.getGroupNumber().toLowerCase())); continue;
      } 
      // Groups that fail the group-level licence check are dropped before the user lookup, so they
      // can never appear in the result.
      LicenseCheckResult checkRestlt = checkGroupLicense(groupId);

      if (checkRestlt.getHasLicense().booleanValue()) {
        groupList.add(groupId);
      }
    } 

    // Gets the current user's assigned groups among those that passed; IDs come back as strings
    // and match the runtime map's keys. A type "2" group that is also returned here is listed
    // twice.
    Set<String> groupSet = LicenseCache.getUserLicenseGroups(RequestContext.get().getCurrUserId(), groupList);
    for (String groupStr : groupSet) {
      LicGroupRuntime lcgroup = (LicGroupRuntime)licGroupEnables.get(groupStr);
      if (null != lcgroup) {
        groups.add(Collections.singletonMap("number", lcgroup.getGroupNumber().toLowerCase()));
      }
    } 

    return groups;
  }
  
  public boolean isOverSeaProduct() {
    List<Map<String, String>> list = getProductInfos();
    for (Map<String, String> m : list) {
      String productId = m.get("productID");
      // True as soon as any product's productID is in the oversea set; an empty product list gives
      // false.
      if (LicenseDefauleDataUtil.OVERSEA_PRODUCT.contains(productId)) {
        return true;
      }
    } 
    return false;
  }
  
  /**
   * Returns "" for a blank ID; otherwise tries the version-specific name for group 13, then the
   * cached group map, then the lic_group table.
   */
  private String getGroupName(String groupId){
    String name = "";
    if (StringUtils.isBlank(groupId)) {
        return name;
    }
    // Group 13 gets a fixed name on versions 1.0, 1.5 and 0.1, which getProductVersion reports as
    // "1.0".
    if ("13".equals(groupId)) {
      String version = getProductVersion();
      if (("1.0".equals(version)) || ("1.5".equals(version)) || ("0.1".equals(version)))
      {
        return ResManager.loadKDString("开发服务云分组", "LicenseServiceImpl_46", "bos-mservice-license", new Object[0]);
      }
    } 

    Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup(null);
    name = licenseGroup.get(groupId);

    // A non-numeric ID missing from the cache throws NumberFormatException when the query filter
    // is built.
    if (StringUtils.isBlank(name)) {
      DynamicObjectCollection licens = QueryServiceHelper.query("lic_group", "name,number", new QFilter[] {new QFilter("id", "=", Long.valueOf(groupId)) });

      if (CollectionUtils.isEmpty(licens)) {
        // Example: ID "42" with no cached name and no lic_group row gives the "%1$s分组" text filled
        // with 42.
        name = String.format(ResManager.loadKDString("%1$s分组", "LicenseServiceImpl_47", "bos-mservice-license", new Object[0]), new Object[] { groupId });
      } else {
        DynamicObject obj = (DynamicObject)licens.get(0);
        name = obj.getString("name");
        // A group row with a blank name falls back to its number.
        if (StringUtils.isBlank(name)) {
          name = obj.getString("number");
        }
      } 
    } 
    return name;
  }
 
  /**
   * Missing product info or version gives "2.1" for mode types 2 and 4 and "8.0" for every other
   * mode.
   */
  public String getProductVersion(){
    String newVersionStr;
    Map<String, String> bsed = getProductInfo();
    int modeType = getModeType();
    boolean ifCloud = false;
    if (2 == modeType || 4 == modeType) {
      ifCloud = true;
    }
    if (bsed == null) {
      return ifCloud ? "2.1" : "8.0";
    }

    String productVersion = bsed.get("productversion");
    if (productVersion == null) {
      return ifCloud ? "2.1" : "8.0";
    }

    // Folds 1.0, 1.5 and 0.1 into "1.0"; any other value is returned as is, e.g. "3.0" stays
    // "3.0".
    switch (productVersion) {
      case "1.0":
      case "1.5":
      case "0.1":
        newVersionStr = "1.0";
        break;
      default:
        newVersionStr = productVersion;
        break;
    } 

    return newVersionStr;
  }
 
  /**
   * Always returns 0 whatever card ID is given; the two methods below do the same.
   */
  public Long getGroupByHomeCard(String cardID){
    return Long.valueOf(0L);
  }
 
  public Long getGroupByAppCard(String cardID){
    return Long.valueOf(0L);
  }
 
  public Long getGroupByMenu(String menuID){
    return Long.valueOf(0L);
  }

  /**
   * A null log is ignored, and any failure while building or saving is logged and swallowed, so
   * callers never see an exception.
   */
  public void addLog(RegisterUserLog regUserLog) {
    if (null == regUserLog) {
        return;
    }
    try {
      DynamicObject logObject = BusinessDataServiceHelper.newDynamicObject("lic_reguserlog");

      LOG.info(new StringBuilder()
          .append("opname").append(":").append(regUserLog.getOptName()).append(",")
          .append("opdescription").append(":").append(regUserLog.getOpDescription()).append(",")
          .append("optime").append(":").append(regUserLog.getOpTime()).append(",")
          .append("user").append(":").append(regUserLog.getUserID())
          .toString());
      logObject.set("opname", regUserLog.getOptName());
      logObject.set("opdescription", regUserLog.getOpDescription());
      logObject.set("optime", regUserLog.getOpTime());
      logObject.set("user", regUserLog.getUserID());
      // Saved as a new lic_reguserlog record through the business data layer.
      SaveServiceHelper.save(new DynamicObject[] { logObject });
    } catch (Exception e) {
      LOG.error("LicenseServiceHelper.addLog error.", e);
    } 
  }

  /**
   * Publishes the whole sync log to the "base" queue from "license_service"; a null log or an
   * empty or null entry list sends nothing.
   */
  public void addLicSyncLog(LicenseSyncLog log) {
    if (null == log) {
      LOG.info("LicenseServiceImpl: null LicenseSyncLog do not publish");
      return;
    }
    try {
      List<?> entitys = log.getLogs();
      if (entitys == null || entitys.isEmpty()) {
        return;
      }
      String source = "license_service";
      String type = "base";

      MessagePublisher msgPusher = MQFactory.get().createSimplePublisher(type, source);
      // The publisher is closed in finally so a failed publish does not leave it open; the error
      // then reaches the outer catch and is logged.
      try {
        msgPusher.publish(log);
      } finally {
        msgPusher.close();
      } 
      LOG.info("LicenseServiceImpl: publish a LicenseSyncLog to mq");
    } catch (Exception e) {
      LOG.error("LicenseServiceImpl.addLicSyncLog error.", e);
    } 
  }
 
  /**
   * True only when the gray cache holds "DATA_LOADED" for ctrl plus "_onSale"; a blank ctrl gives
   * false without a cache read.
   */
  private boolean isOnSaleDataLoaded(String ctrl) {
    if (StringUtils.isBlank(ctrl)) {
      return false;
    }

    String status = LicenseGrayCache.getGrayLicenseFeatureCtrl(ctrl + "_onSale");
    return "DATA_LOADED".equals(status);
  }
 
  /**
   * Delegates to the five-argument checkAccess with isWarn false and the last flag true.
   */
  public LicenseCheckResult checkByAppAndBizObj(String bizAppID, String bizObjID, Long userID){
    return checkAccess(bizAppID, bizObjID, userID, Boolean.valueOf(false), Boolean.valueOf(true));
  }
  
  /**
   * Same as the public form but with the caller's isWarn and the last flag false.
   */
  private LicenseCheckResult checkAccess(String bizAppID, String bizObjId, Long currUserId, Boolean isWarn){
    return checkAccess(bizAppID, bizObjId, currUserId, isWarn, Boolean.valueOf(false));
  }
}
