/*
 * Decides whether a user may open a business object of an application under the tenant's license.
 * checkByAppAndBizObj reads the license groups that control the app and object from LicenseCache.
 * For each group it either checks the group's dates and seat count (checkGroupEffective) or checks
 * the user's membership (checkUserInGroup) and then the modules (licenseModuleCheck, which uses
 * getModuleEffectiveMsg). The first group that grants access ends the search. Otherwise a
 * gray-license fallback is tried and a denial message naming the groups and modules is built.
 * Cached license data, circuit-breaker flags and the current time are read on every call.
 */
package kd.bos.license.service;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.bean.LicenseGroupCtrl;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.LicenseConfigUtil;
import kd.bos.license.util.LicenseDefauleDataUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseModuleUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;

public class LicenseServiceImpl implements ILicenseService {
  private static final String BOS_USER = "bos_user";
  private static Log LOG = LogFactory.getLog(LicenseServiceImpl.class);
  private static final String REG_USER_LOG = "lic_reguserlog";
  /**
   * Returns a result whose hasLicense and msg describe the decision, and whose groupIDs are set
   * whenever any controlling group exists. If writeCheckLog is true and the check-log form is
   * enabled, a denied result also carries a serialized check-log form parameter.
   */
  private LicenseCheckResult checkByAppAndBizObj(String bizAppID, String bizObjID, Long userID, Boolean isIsvProd, Boolean writeCheckLog) {
    LicenseCheckResult result = new LicenseCheckResult();
    // A null app or object id is denied at once, before any access is recorded or any cache is
    // read.
    if ((bizAppID == null) || (bizObjID == null)) {
      result.setHasLicense(false);
      result.setMsg(ResManager.loadKDString("验证不通过，请联系管理员", "LicenseServiceImpl_48", "bos-mservice-license", new Object[0]));
      return result;
    }
    // Access is recorded before the decision is made, so a request that is later denied is still
    // recorded.
    recordAccess(bizAppID, bizObjID, userID);
    // Denies everything while the "ctrl" circuit breaker is on and no cached version exists for
    // the control-group type. Both conditions must hold.
    if ((LicenseCache.isCircuitBreaker("ctrl")) && (StringUtils.isBlank(LicenseConfigUtil.getRedisVersion(LicenseCacheMrg.getType4CtrlGroup())))) {
      result.setHasLicense(false);
      result.setMsg(ResManager.loadKDString("许可信息有误，功能暂时无法使用，请联系管理员。", "LicenseServiceImpl_165", "bos-mservice-license", new Object[0]));
      return result;
    }
    LicenseGroupCtrl licenseGroupCtrl = LicenseCache.getLicenseGroupCtrl(bizAppID, bizObjID);
    Set<Long> curVersionGroups = licenseGroupCtrl.getCurVersionGroups();
    Set<Long> latestVersionGroups = licenseGroupCtrl.getLatestVersionGroups();
    Set<String> modules = licenseGroupCtrl.getModules();
    // A null module set becomes empty, so the modules.size() calls below never see null.
    if (null == modules) {
      modules = new HashSet(0);
    }
    LOG.debug("LicenseServiceImpl.checkByAppAndBizObj:bizAppID={},bizObjID={},userID={},isIsvProd={},curVerGroupId={},latestVersionGroups={},modules={}", new Object[] { bizAppID, bizObjID, userID, isIsvProd, curVersionGroups, latestVersionGroups, modules });
    // With no controlling group, the object may have been passed with the wrong app. In that case
    // the check is repeated with the app that actually owns the form. If the owner lookup returns
    // null, equals is false and the recursive call fails at the null-id check above.
    if ((curVersionGroups.isEmpty()) && (latestVersionGroups.isEmpty())) {
      String correctAppID = BizAppServiceHelp.getAppIdByFormNum(bizObjID);
      if (bizAppID.equals(correctAppID)) {
        // ISV products with no groups go through the separate ISV license check instead of passing
        // automatically.
        if (isIsvProd.booleanValue()) {
          return checkIsvLicense(userID, bizAppID, bizObjID);
        }
        result.setHasLicense(true);
        result.setMsg(ResManager.loadKDString("该应用没有分组,验证通过", "LicenseServiceImpl_49", "bos-mservice-license", new Object[0]));
        LicenseCheckResult grayRes = LicenseGrayServiceHelper.checkGrayLicense(bizObjID);
        // The pass is replaced by the gray result only when the form is not a gray form and the
        // gray check returned a non-null result without a license. A null gray result keeps the
        // pass.
        if (!isGrayForm(bizObjID) && ((null == grayRes) || (!grayRes.getHasLicense().booleanValue())) && (null != grayRes)) {
          return grayRes;
        }
        return result;
      }
      return checkByAppAndBizObj(correctAppID, bizObjID, userID, isIsvProd, writeCheckLog);
    }
    String version = getProductVersion();
    String moduleName;
    // Builds the display name from the controlled modules: kit modules and blank names are
    // skipped, and duplicate names are added once. For example, modules {A, B} that both map to
    // name X give “X”, not “X”/“X”. If no name survives, or a lookup throws, the app name is used
    // instead.
    if ((modules != null) && (modules.size() > 0)) {
      try {
        Map<String, String> allModuleNames = LicenseModuleUtil.getAllLicenseModuleName();
        StringBuilder sb = new StringBuilder();
        Set<String> moduleNames = new HashSet(modules.size());
        Iterator iter = modules.iterator();
        while (iter.hasNext()) {
          String moduleNumber = (String)iter.next();
          if (!LicenseDefauleDataUtil.isKitModule(moduleNumber)) {
            String name = (String)allModuleNames.get(moduleNumber);
            if (!StringUtils.isBlank(name)) {
              if (moduleNames.add(name)) {
                if (sb.length() > 0) {
                  sb.append("/");
                }
                sb.append(String.format("“%s”", new Object[] { name }));
              }
            }
          }
        }
        moduleName = sb.toString();
        if (sb.length() == 0) {
          moduleName = getAppName(bizAppID);
        }
      }
      catch (Exception e) {
        LOG.error("getModuleNmae error.", e);
        moduleName = getAppName(bizAppID);
      }
    } else {
      moduleName = getAppName(bizAppID);
    }
    // Group names come from the configured map keyed by the group id as a string. A missing or
    // blank entry falls back to the group record's own name field.
    Map<String, String> groupNameMap = LicenseGroupUtil.getLicenseGroup(null);
    Set<String> licenseModules = LicenseCache.getLicenseModules();
    
    StringJoiner groupNames = new StringJoiner("/");
    
    boolean isNoGroupAvailable = false;
    boolean hasLatestVersionGroup = false;
    
    int modeType = getModeType();
    // The default version threshold is 4.0. It is replaced by the value mapped to the form's isv,
    // if one exists, and for ISV products later by the cached module-control version.
    float defaultVersionLimit = 4.0F;
    String line = null;

    DynamicObject bizObjCache = BusinessDataServiceHelper
        .loadSingleFromCache("bos_formmeta", "number,isv"
            ,
            new QFilter[] { new QFilter("number", "=", bizObjID) });
    if (bizObjCache != null) {
      // The isv value is kept in line because it later forms the first half of the ISV
      // module-control cache key.
      line = bizObjCache.getString("isv");
      Float temp = (Float)LicenseDefauleDataUtil.kingdeeISVMap.get(line);
      if (temp != null) {
        defaultVersionLimit = temp.floatValue();
      }
    }
    // Current-version and latest-version groups are merged, so a group in both is checked once.
    // hasLatestVersionGroup records whether the latest set was non-empty.
    Set<Long> groupIds = new HashSet(4);
    if (!curVersionGroups.isEmpty()) {
      groupIds.addAll(curVersionGroups);
    }
    if (!latestVersionGroups.isEmpty()) {
      groupIds.addAll(latestVersionGroups);
      hasLatestVersionGroup = true;
    }
    List<Long> registerGroupIds = new ArrayList(groupIds.size());
    
    // Becomes true if any group's member check passed but the module check that followed it then
    // denied access. This triggers the gray fallback after the loop.
    Boolean checkFailed = Boolean.valueOf(false);
    Iterator<Long> iter = groupIds.iterator();
    while (iter.hasNext()) {
      Long groupId = (Long)iter.next();
      DynamicObject group = LicenseCache.getGroupByID(groupId);
      String groupName = (String)groupNameMap.get(groupId.toString());
      if (StringUtils.isBlank(groupName)) {
        groupName = group.getString("name");
      }
      groupNames.add(String.format("“%s”", new Object[] { groupName }));
      // Groups whose type is "2" are judged only by the group's own dates and seat count, not by
      // user membership. They are therefore never added to registerGroupIds and do not set
      // isNoGroupAvailable.
      if ("2".equals(String.valueOf(group.get("type")))) {
        result = checkGroupEffective(groupId, groupName, bizAppID, bizObjID, null, null);
      } else {
        try {
          // Marks that at least one membership-checked group exists. The final denial message uses
          // this to decide whether to name the modules as well as the groups.
          isNoGroupAvailable = true;
          result = checkUserInGroup(userID, groupId, bizAppID, bizObjID, true);
          // The group is registered as soon as the membership check returns, even if the version
          // parsing below then throws.
          registerGroupIds.add(groupId);
          if ((result.getHasLicense().booleanValue()) && 
            (!LicenseDefauleDataUtil.containsKitModule(modules))) {
            if (!isIsvProd.booleanValue()) {
              // Example: a version of "4.5" parses to 4.5, which is at least the 4.0 default, so
              // the module rule applies. With "3.9", the module check still runs unless modeType
              // is 3. When modeType is 3, access is denied only if a latest-version group exists;
              // otherwise the membership pass stands.
              boolean effect4NewModuleCtrlRule = Float.parseFloat(version) >= defaultVersionLimit;
              if ((effect4NewModuleCtrlRule) || (modeType != 3)) {
                licenseModuleCheck(modules, licenseModules, result, moduleName, bizAppID, bizObjID);
              } else if (hasLatestVersionGroup) {
                result.setHasLicense(Boolean.valueOf(false));
                result.setMsg(String.format(ResManager.loadKDString("没有%1$s模块许可，请联系管理员。", "LicenseServiceImpl_145", "bos-mservice-license", new Object[0]), new Object[] { moduleName }));
              }
            } else {
              // ISV products use the module control version registered for their ISV and product
              String cacheValue = LicenseCacheMrg.getCache(LicenseCacheMrg.getType4IsvBizObjProd(), bizObjID);
              // The module check runs only when both the product value and its module-control
              // version are cached, and the product version reaches that value. Otherwise the
              // membership result stands without a module check.
              if (LicenseCacheMrg.isData(cacheValue)) {
                String cacheKey = LicenseCacheMrg.getType4ModuleCtrlVersion();
                String ctrlKey = line + "-" + cacheValue;
                String prodVersion = LicenseCacheMrg.getCache(cacheKey, ctrlKey);
                LOG.info("type4ModuleCtrlVersion key " + ctrlKey + " ver " + prodVersion);
                if (LicenseCacheMrg.isData(prodVersion)) {
                  float ver = Float.parseFloat(prodVersion);
                  defaultVersionLimit = ver;
                  if (Float.parseFloat(version) >= defaultVersionLimit) {
                    licenseModuleCheck(modules, licenseModules, result, moduleName, bizAppID, bizObjID);
                  }
                }
              }
            }
            
            // Only the module check inside this branch can flip the result here, so checkFailed
            // tracks module-rule denials that follow a successful membership check.
            checkFailed = Boolean.valueOf(checkFailed.booleanValue() || (!result.getHasLicense().booleanValue()));
          }
          if (!result.getHasLicense().booleanValue()) {
            writeLog(bizAppID, bizObjID, result.getMsg());
          }
          
        }
        catch (NumberFormatException e)
        {

          // A version string that does not parse is logged. The result from checkUserInGroup is
          // then kept as it was, and no module check is applied for this group.
          LOG.error(e);
        }
      }
      // The first group that grants access returns at once and carries every merged group id, not
      // just the one that matched. A denied result is overwritten by the next group, so only the
      // last group's result reaches the code below.
      if (result.getHasLicense().booleanValue()) {
        result.setGroupIDs(groupIds);
        return result;
      }
    }
    // The gray license is tried only when no registered group is effective by its dates and seat
    // count, or when a module rule denied a member.
    if ((!anyGroupEffective(registerGroupIds)) || (checkFailed.booleanValue()))
    {

      LicenseCheckResult grayResult = LicenseGrayServiceHelper.checkGrayLicense(bizObjID);
      if ((null != grayResult) && (grayResult.getHasLicense().booleanValue())) {
        return grayResult;
      }
    }
    result.setHasLicense(Boolean.valueOf(false));
    
    String tip = "";
    // A module set made of a single kit module gets the groups-only message, since module names
    // are not meaningful for it.
    boolean isOnlyKitModule = (modules.size() == 1) && (LicenseDefauleDataUtil.containsKitModule(modules));
    // The message names the modules too when a member-checked group existed and the version
    // reached the threshold, or modeType is 2 or 4, or a latest-version group exists.
    if ((!isOnlyKitModule) && (isNoGroupAvailable) && ((Float.parseFloat(version) >= defaultVersionLimit) || (modeType == 2) || (modeType == 4) || (hasLatestVersionGroup))) {
      tip = String.format(ResManager.loadKDString("没有%1$s中%2$s模块许可，请联系管理员。", "LicenseServiceImpl_114", "bos-mservice-license", new Object[0]), new Object[] { groupNames.toString(), moduleName });
    } else {
      tip = String.format(ResManager.loadKDString("没有%1$s许可，请联系管理员。", "LicenseServiceImpl_115", "bos-mservice-license", new Object[0]), new Object[] { groupNames.toString() });
    }
    result.setMsg(tip);
    result.setGroupIDs(groupIds);
    if ((writeCheckLog.booleanValue()) && (LicenseUtil.showCheckLogForm())) {
      result.setCancelFormShowParameter(getCheckLogForm(bizAppID, bizObjID, result, Boolean.valueOf(false)).toString());
    }
    return result;
  }
  
  /**
   * Leaves result untouched on success, so the caller's membership pass survives. It only sets a
   * denial with a message. Access passes as soon as one controlled module is bought and inside a
   * valid date range.
   */
  private void licenseModuleCheck(Set<String> ctrlModulesNumbers, Set<String> buyModulesNumbers, LicenseCheckResult result, String moduleNames, String bizAppID, String bizObjID) { LOG.debug("LicenseServiceImpl.licenseModuleCheck:ctrlModulesNumbers={},buyModulesNumbers={},moduleNames={},bizAppID={},bizObjID={}", new Object[] { ctrlModulesNumbers, buyModulesNumbers, moduleNames, bizAppID, bizObjID });
    if (LicenseDefauleDataUtil.containsKitModule(ctrlModulesNumbers)) {
      return;
    }
    // Stopped modules deny access before any per-module check, and the denial is also written to
    // the registered-user log.
    if (LicenseCache.isStopModules(buyModulesNumbers)) {
      result.setHasLicense(Boolean.valueOf(false));
      String message = ResManager.loadKDString("您的产品权益因退货/换货/重新注册已失效，请使用有效许可或重新购买。如需支持，请联系您的客户经理或拨打示例公司官方热线：4000-000-000。", "LicenseServiceImpl_168", "bos-mservice-license", new Object[0]);
      result.setMsg(message);
      LOG.info(message);
      writeRegUserLog(bizAppID, bizObjID, Boolean.valueOf(true), message, "info");
      return;
    }
    
    Iterator iter = ctrlModulesNumbers.iterator();
    boolean hasModuleCtrl = false;
    boolean moduleCtrlInEffectivePeriod = false;
    Date currDate = new Date();
    Map<String, String> allModuleNames = LicenseModuleUtil.getAllLicenseModuleName();
    Map<String, List<Date[]>> licenseModulesValidDate = LicenseCache.getLicenseModuleValidDateCache();
    while (iter.hasNext()) {
      String controlModuleNumber = (String)iter.next();
      String name = (String)allModuleNames.get(controlModuleNumber);
      // A module that was not bought is only logged. Access is denied with the not-bought message
      // only if none of the controlled modules was bought.
      if (!buyModulesNumbers.contains(controlModuleNumber)) {
        writeRegUserLog(bizAppID, bizObjID, Boolean.valueOf(true), String.format(ResManager.loadKDString("没有购买“%1$s”模块许可。", "LicenseServiceImpl_154", "bos-mservice-license", new Object[0]), new Object[] { name }), "info");
      } else {
        hasModuleCtrl = true;
        String message = getModuleEffectiveMsg(controlModuleNumber, name, licenseModulesValidDate, currDate);
        if (StringUtils.isBlank(message)) {
          moduleCtrlInEffectivePeriod = true;
          break;
        }
        
        writeRegUserLog(bizAppID, bizObjID, Boolean.valueOf(true), message, "info");
      }
    }
    if (!hasModuleCtrl) {
      result.setHasLicense(Boolean.valueOf(false));
      String message = String.format(ResManager.loadKDString("没有%1$s模块许可，请联系管理员。", "LicenseServiceImpl_145",
          "bos-mservice-license", new Object[0]), new Object[] { moduleNames });
      result.setMsg(message);
      LOG.info(message);
      return;
    }
    // At least one module was bought, but none was inside a valid date range.
    if (!moduleCtrlInEffectivePeriod) {
      result.setHasLicense(Boolean.valueOf(false));
      String message = String.format(ResManager.loadKDString("%1$s模块许可不在有效期，请联系管理员。", "LicenseServiceImpl_147",
          "bos-mservice-license", new Object[0]), new Object[] { moduleNames });
      result.setMsg(message);
      LOG.info(message);
    }
  }
  
  /**
   * Returns an empty string when the module is usable, and otherwise the reason why not. The
   * ranges are read in order, and the first range that matches a branch decides, so a later valid
   * range is not reached after an expired first one.
   */
  private String getModuleEffectiveMsg(String moduleNumber, String moduleName, Map<String, List<Date[]>> licenseModulesValidDate, Date currDate) {
    List<Date[]> dates = (List)licenseModulesValidDate.get(moduleNumber);
    if (CollectionUtils.isEmpty(dates)) {
      return String.format(ResManager.loadKDString("没有购买“%1$s”模块许可。", "LicenseServiceImpl_154", "bos-mservice-license", new Object[0]), new Object[] { moduleName });
    }
    for (Date[] date : dates) {
      Date startTime = date[0];
      Date endTime = date[1];
      // The comparisons are strict: a start equal to now counts as not yet started, and an end
      // equal to now counts as expired.
      if ((startTime != null) && (endTime != null) && (startTime.before(currDate)) && (endTime.after(currDate)))
      {

        return ""; }
      if ((startTime != null) && (!startTime.before(currDate)))
      {
        return String.format(ResManager.loadKDString("“%1$s”许可模块未生效。", "LicenseServiceImpl_155",
            "bos-mservice-license", new Object[0]), new Object[] { moduleName }); }
      if ((endTime != null) && (!endTime.after(currDate)))
      {
        return String.format(ResManager.loadKDString("“%1$s”许可模块已过期。", "LicenseServiceImpl_156",
            "bos-mservice-license", new Object[0]), new Object[] { moduleName });
      }
    }
    // Reached only when every range lacks the dates its branches need, for example when both dates
    // are null. That case is treated as effective.
    return "";
  }
  
  /**
   * Checks the group by itself, with no user or logging to the registered-user log, for the
   * anyGroupEffective pass after the loop. The result starts as a denial naming the group and is
   * changed only if every condition holds.
   */
  private LicenseCheckResult checkGroupEffective(Long groupId) {
    LicenseCheckResult result = new LicenseCheckResult(Boolean.valueOf(false), String.format(ResManager.loadKDString("没有“%1$s”许可，请联系管理员。", "LicenseServiceImpl_144", "bos-mservice-license", new Object[0]), new Object[] { getGroupName(groupId.toString()) }));
    if (LicenseCache.isCircuitBreaker("group")) {
      result.setHasLicense(false);
      result.setMsg(ResManager.loadKDString("许可信息有误，功能暂时无法使用，请联系管理员。", "LicenseServiceImpl_165", "bos-mservice-license", new Object[0]));
      return result;
    }
    Date endDate = LicenseCache.getExpireDateByGroup(groupId);
    
    Date beginDate = LicenseCache.getBeginDateByGroup(groupId);
    // A group with no cached begin or end date is treated as not bought and stays denied.
    if ((beginDate == null) || (endDate == null)) {
      return result;
    }
    int totalNumber = getTotalNumber(groupId);
    Date currDate = new Date();
    // The group passes only when now is strictly between its dates and it has a positive seat
    // count. In an OEM environment, the group's license file must also be in a valid period.
    if ((endDate.after(currDate)) && (beginDate.before(currDate)) && (totalNumber > 0)
        && ((!DevVerifyServiceHelper.isOEMEnv()) || (isGroupLicFileEffective(groupId)))) {
      result.setHasLicense(Boolean.valueOf(true));
      result.setMsg("");
    }
    if (!result.getHasLicense().booleanValue()) {
      LOG.info("LicenseServiceImpl.checkGroupEffective:result={},msg={},groupid={},beginDate={},expdate={},current={},total={}", new Object[] { result.getHasLicense(), result.getMsg(), groupId, beginDate, endDate, currDate, Integer.valueOf(totalNumber) });
    }
    return result;
  }
  /**
   * Takes the user from the current request context so that registered-user log entries are
   * attributed to that user.
   */
  private LicenseCheckResult checkGroupEffective(Long groupId, String groupName, String bizAppID, String bizObjID, Date beginDate, Date endDate) {
    Long userId = Long.valueOf(RequestContext.get().getCurrUserId());
    return checkGroupEffective(groupId, groupName, bizAppID, bizObjID, beginDate, endDate, userId);
  }
  private LicenseCheckResult checkGroupEffective(Long groupId, String groupName, String bizAppID, String bizObjID, Date beginDate, Date endDate, Long userId)
  {
    LicenseCheckResult result = new LicenseCheckResult(Boolean.valueOf(false), String.format(ResManager.loadKDString("没有“%1$s”许可，请联系管理员。", "LicenseServiceImpl_144", "bos-mservice-license", new Object[0]), new Object[] { groupName }));
    // Callers may pass dates that are already known. If either one is null, both are reloaded from
    // the cache.
    if ((beginDate == null) || (endDate == null)) {
      beginDate = LicenseCache.getBeginDateByGroup(groupId);
      endDate = LicenseCache.getExpireDateByGroup(groupId);
    }
    if ((beginDate == null) || (endDate == null)) {
      writeRegUserLog(bizAppID, bizObjID, Boolean.valueOf(true), String.format(ResManager.loadKDString("租户未购买“%1$s”许可。", "LicenseServiceImpl_152", "bos-mservice-license", new Object[0]), new Object[] { groupName }), "info", userId);
      return result;
    }
    int totalNumber = getTotalNumber(groupId);
    Date currDate = new Date();
    Boolean afterEndDate = endDate.after(currDate);
    Boolean afterBeginDate = beginDate.before(currDate);
    if ((endDate.after(currDate)) && (beginDate.before(currDate)) && (totalNumber > 0))
    {

      // A group that is in its period but fails the OEM license-file check stays denied without a
      // registered-user log entry.
      if ((!DevVerifyServiceHelper.isOEMEnv()) || (isGroupLicFileEffective(groupId))) {
        result.setHasLicense(Boolean.valueOf(true));
        result.setMsg("");
      }
    } else {
      String message = "";
      // Only a clear expired or not-yet-started state gets a specific message. A zero seat count
      // inside the period is logged with an empty message.
      if ((!afterEndDate.booleanValue()) && (afterBeginDate.booleanValue())) {
        message = String.format(ResManager.loadKDString("“%1$s”许可已过期。", "LicenseServiceImpl_158", "bos-mservice-license", new Object[0]), new Object[] { groupName });
      }
      else if ((afterEndDate.booleanValue()) && (!afterBeginDate.booleanValue())) {
        message = String.format(ResManager.loadKDString("“%1$s”许可未生效。", "LicenseServiceImpl_157", "bos-mservice-license", new Object[0]), new Object[] { groupName });
      }
      
      writeRegUserLog(bizAppID, bizObjID, Boolean.valueOf(true), message, "info", userId);
    }
    if (!result.getHasLicense().booleanValue()) {
      LOG.info("LicenseServiceImpl.checkGroupEffective:result={},msg={},groupid={},beginDate={},expdate={},current={},total={},userId={}", new Object[] { result.getHasLicense(), result.getMsg(), groupId, beginDate, endDate, currDate, Integer.valueOf(totalNumber), userId });
    }
    
    return result;
  }
  
  /**
   * Falls back to the id itself when no app info is found, so the message always names something.
   * An empty id gives an empty name.
   */
  private static String getAppName(String appId) {
    if (StringUtils.isEmpty(appId)) {
      return "";
    }
    String name = appId;
    AppInfo appInfo = null;
    try {
      // The inner catch retries with the lower-case id only when it differs from the original. The
      // outer catch swallows a failure of that retry, leaving the id as the name.
      try {
        appInfo = AppMetadataCache.getAppInfo(appId);
      }
      catch (Exception e) {
        // retry with the lower-case app id
        String appIdToLower = appId.toLowerCase(Locale.ENGLISH);
        
        if (!appId.equals(appIdToLower)) {
          appInfo = AppMetadataCache.getAppInfo(appIdToLower);
        }
      }
    }
    catch (Exception e) {
      LOG.debug("cannot find app which id is " + appId, e);
    }
    if (appInfo != null) {
      name = appInfo.getName().getLocaleValue();
    }
    return name;
  }
  
  /**
   * An empty list means no group was checked by membership, so the caller treats this as "none
   * effective" and tries the gray license.
   */
  private boolean anyGroupEffective(List<Long> registerGroupIds) {
    if (registerGroupIds.size() == 0) {
      return false;
    }
    LOG.info("LicenseServiceImpl.anyGroupEffective registerGroupIds={}", registerGroupIds);
    
    Iterator<Long> iter = registerGroupIds.iterator();
    while (iter.hasNext()) {
      Long groupId = (Long)iter.next();
      LicenseCheckResult result = checkGroupEffective(groupId);
      if (result.getHasLicense().booleanValue()) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Each cached entry holds a begin and end date at index 0 and 1. One entry with now strictly
   * inside its range is enough. A null group id or an empty cache gives false.
   */
  private boolean isGroupLicFileEffective(Long groupId) {
    boolean isEffective = false;
    if (groupId == null) {
      return isEffective;
    }
    List<Object[]> groupLicFileValidDateCache = LicenseCache.getGroupLicFileValidDateCache(groupId);
    if ((groupLicFileValidDateCache != null) && (groupLicFileValidDateCache.size() > 0)) {
      Date currentDate = new Date();
      for (Object[] objs : groupLicFileValidDateCache) {
        Object beginDate = objs[0];
        Object endDate = objs[1];
        LOG.info("LicenseServiceImpl.checkGroupLicFileEffective:groupId={},beginDate={},endDate={}", new Object[] { groupId, beginDate, endDate });
        if ((beginDate != null) && (endDate != null) && (((Date)beginDate).before(currentDate)) && (((Date)endDate).after(currentDate)))
        {


          isEffective = true;
          break;
        }
      }
    }
    return isEffective;
  }
}
