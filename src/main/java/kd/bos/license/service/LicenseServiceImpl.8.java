package kd.bos.license.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.gray.MetaGrayInfo;
import kd.bos.exception.ErrorPageCode;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.bean.LicGroupRuntime;
import kd.bos.license.bean.LicenseCheckLog;
import kd.bos.license.config.RSAUtil;
import kd.bos.license.handshake.util.HandshakeUtil;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.AddUserLicGroupThread;
import kd.bos.license.util.LicGroupRuntimeUtil;
import kd.bos.license.util.LicenseDefauleDataUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseLogUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserLicGroupUtil;
import kd.bos.list.MobileListShowParameter;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.enums.HtmlTypeEnum;
import kd.bos.metagray.MetaGrayService;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.portal.PortalMainFormServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class LicenseServiceImpl implements ILicenseService {

  private static final String O8〇oO8〇88 = "bos_user";

  private static Log 〇Ooo = LogFactory.getLog(LicenseServiceImpl.class);

  private static final String 〇O8 = "lic_reguserlog";

  private static final String Oo0 = "opdescription";

  private static final String 〇O = "optime";

  
  private static final String OO〇8 = "lic_module";
  private static final ThreadPool O〇8O08OOo = ThreadPools.newFixedThreadPool("LIC_ADD_USER_POOL", 15);

  @Override
  public void reLoadLicenseCache() {
    LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UserLicenseGroups());
  }

  @Override
  public Map<String, Object> addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> bizAppAndObjInfo) {
    Map<String, Object> res = new HashMap<>(1);

    try {
      if (〇O()) {
        AddUserLicGroupThread addUserLicGroup = new AddUserLicGroupThread(userIds, bizAppAndObjInfo);
        O〇8O08OOo.execute(addUserLicGroup);
      }
    } catch (Exception e) {
      〇Ooo.error("Get isEnablePermToLicense error.Default enable", e);
    }
    res.put("success", Boolean.TRUE);
    return res;
  }

  @Override
  public Map<String, Object> addUserLicGroupByBizAppAndBizObj(Long userId, Map<String, List<String>> bizAppAndObjInfo) {
    return addUsersLicGroupByBizAppAndBizObj(Collections.singletonList(userId), bizAppAndObjInfo);
  }

  @Override
  public boolean removeUserLicGroupById(Long userId, Set<Long> groupId) {
    if (CollectionUtils.isEmpty(groupId)) {
      return true;
    }
    〇Ooo.debug("用户id:" + userId + "移除分组:" + groupId);
    Set<Long> userIds = new HashSet<>(1);
    userIds.add(userId);
    return !CollectionUtils.isEmpty(UserLicGroupUtil.deleteUserGroupByGroupId(userIds, groupId, null));
  }

  @Override
  public boolean removeUserLicGroupByNum(Long userId, Set<String> groupNum) {
    DynamicObjectCollection query = QueryServiceHelper.query("lic_group", "id",
        new QFilter[] {new QFilter("number", "in", groupNum)});
    if (CollectionUtils.isEmpty(query)) {
      return false;
    }
    Set<Long> groupId = new HashSet<>();
    for (Object item : query) {
      DynamicObject dy = (DynamicObject) item;
      if (dy != null) {
        groupId.add(dy.getLong("id"));
      }
    }

    return removeUserLicGroupById(userId, groupId);
  }

  @Override
  public boolean clearUserLicGroup(Long userId) {
    QFilter q1 = new QFilter("user", "=", userId);
    QFilter q2 = new QFilter("syncstatus", "!=", "2");
    try (TXHandle handle = TX.required()) {
      try {
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UserLicenseGroups(), userId + "");
        Set<Long> userIDs = new HashSet<>();
        userIDs.add(userId);
        deleteUserLic(userIDs);
        DeleteServiceHelper.delete("lic_userlicensegroup", new QFilter[] {q1, q2});
      } catch (Exception e) {
        handle.markRollback();
        return false;
      }
    }
    return true;
  }

  @Override
  public void deleteUserLicGroup(Set<Long> userID, Boolean deleteSyncGroup) {
    if (deleteSyncGroup == null || deleteSyncGroup.booleanValue()) {
      O8〇oO8〇88(userID);
    }
  }

  // ----------------------start循环验证许可start-----------------------------------
  @Override
  public boolean isLicenseVerificationTime(String groupNumber) {
    return HandshakeUtil.isLicenseVerificationTime(groupNumber);
  }

  public static void writeLog(String bizAppId, String bizObjId, String opDescription) {
    OpLogAppInfo logInfo = new OpLogAppInfo();
    long userId = RequestContext.get().getCurrUserId();
    logInfo.setOpName("licenseCheck", new MultiLangEnumBridge("许可校验", "LicenseServiceImpl_77", "bos-mservice-license"));
    logInfo.setUserID(userId);
    logInfo.setOrgID(RequestContext.get().getOrgId());
    logInfo.setOpTime(new Date());
    logInfo.setBizAppID(bizAppId);
    logInfo.setBizObjID(bizObjId);
    logInfo.setClientType(RequestContext.get().getClient());
    logInfo.setClientIP(RequestContext.get().getLoginIP());// 填写请求IP
    LogServiceHelper.addLog(logInfo);
  }

  @Override
  public boolean isTemporaryLicense() {
    return "1".equals((String) LicenseCache.getTempLicenseCache().get("isTemLic"));
  }

  // ----------------------end循环验证许可end-----------------------------------

  public int getTotalNumberByNumber(String groupNumber) {
    Map<String, String> numAndId = LicenseGroupUtil.getAllLicGroupNumberAndId();
    String groupId = numAndId.get(groupNumber.toUpperCase());
    return O8〇oO8〇88(groupId, false);
  }

  @Override
  public int getTotalNumber(Object groupId) {
    return O8〇oO8〇88(groupId, false);
  }

  @Override
  public int getTotalNumberNoUpdateCache(Object groupId) {
    return O8〇oO8〇88(groupId, true);
  }

  private int O8〇oO8〇88(Object groupId, boolean noUpdateCache) {
    int count = 0;
    String groupIdStr = String.valueOf(groupId);
    Map<String, LicGroupRuntime> groupRumtimeInfosById =
        LicGroupRuntimeUtil.getGroupRumtimeInfosById(Collections.singletonList(groupIdStr));
    if (!CollectionUtils.isEmpty(groupRumtimeInfosById)
        && null != groupRumtimeInfosById.get(groupIdStr)) {
      count = groupRumtimeInfosById.get(groupIdStr).getTotalNumber();
      〇Ooo.debug("LicenseServiceImpl.getTotalNumber groupId={}，totalCountStr={}", groupId, count);
      return count;
    }
    〇Ooo.info("LicenseServiceImpl.getTotalNumber groupId={}，totalCountStr={}", groupId, count);
    return 0;
  }

  @Override
  public String checkAppInLicenseCtrl(String appId) {
    return LicenseCache.checkAppInLicenseCtrl(appId);
  }

  // ----------------------------校验表单--------------------------------
  private LicenseCheckResult O8〇oO8〇88(String appId, String formNumber) {
    LicenseCheckResult checkResult = new LicenseCheckResult(true, "");
    if (StringUtils.isBlank(appId) || StringUtils.isBlank(formNumber)) {
      checkResult.setHasLicense(false);
      return checkResult;
    }
    Set<String> licGroups = LicenseCache.getLicenseGroupCtrl(appId, formNumber).getCurVersionGroups();
    String appIdByForm = BizAppServiceHelp.getAppIdByFormNum(formNumber);

    if (appId.equals(appIdByForm)) {
      if (CollectionUtils.isEmpty(licGroups)) {
        checkResult.setHasLicense(false);
        checkResult.setMsg(ResManager.loadKDString("该表单不在当前应用的许可范围内，请联系产品厂商。", "LicenseServiceImpl_151", "bos-mservice-license"));
      }
      return checkResult;
    }
    if (CollectionUtils.isEmpty(licGroups)) {
      return O8〇oO8〇88(appIdByForm, formNumber);
    }
    return checkResult;
  }



  private boolean 〇O8(Long groupId) {
    Date endDate = LicenseCache.getExpireDateByGroup(groupId);
    Date beginDate = LicenseCache.getBeginDateByGroup(groupId);

    return endDate != null && beginDate != null;
  }

  public LicenseCheckResult checkLicenseRight(Long userId, String bizAppId, String entityTypeId) {
    String isv = "";
    DynamicObject formMetaDynamicObject =
        BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "number,isv", new QFilter[] {new QFilter("number", "=", entityTypeId)});
    if (formMetaDynamicObject != null) {
      isv = formMetaDynamicObject.getString("isv");
    }
    if ("kingdee".equals(isv)) {
      try {
        String text = isv + entityTypeId;
        text = RSAUtil.getMD5Checksum(text);
        DynamicObject metaSignDynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_metasign", "sign", new QFilter[] {new QFilter("number", "=", entityTypeId)});
        if (metaSignDynamicObject == null) {
          〇Ooo.info("entityTypeId:" + entityTypeId + "找不到签名信息。");
        } else {
          String sign = metaSignDynamicObject.getString("sign");
          boolean verifyResult = verify(text, OO〇8(), sign);
          if (!verifyResult) {
            〇Ooo.info("entityTypeId:" + entityTypeId + "签名验证失败。");
          }
        }
      } catch (Exception e) {
        〇Ooo.error("LicenseServiceImpl.checkLicenseRight verify error.", e);
      }
    }
    if (!LicenseDefauleDataUtil.kingdeeISVMap.containsKey(isv)) {
      〇Ooo.info("checkLicenseRight isCustomForm:" + entityTypeId);
      if (DevVerifyServiceHelper.isOEMEnv()) {
        LicenseCheckResult result = O8〇oO8〇88(bizAppId, entityTypeId);
        boolean boe = 〇O8(Long.valueOf(13L));
        if (!(result.getHasLicense() || boe)) {
          return result;
        }
      }
      LicenseCheckResult result;
      if (〇O(isv)) {
        result = O8〇oO8〇88(userId, bizAppId, entityTypeId);
      } else {
        result = 〇Ooo(userId, bizAppId, entityTypeId);
      }
      return result;
    } else {
      return O8〇oO8〇88(bizAppId, entityTypeId, userId, Boolean.FALSE);
    }
  }

  private void O8〇oO8〇88(String appId, String entityTypeId, boolean checkResult, String msg, String groupNumber,
                           Long userId) {
    if (!checkResult || !LicenseUtil.showCheckLogForm()) {
      return;
    }
    String cacheKey = String.format("%s_%s", userId, entityTypeId);

    LicenseCheckLog licCheck = (LicenseCheckLog) ThreadCache.get(cacheKey);
    if (licCheck == null) {
      〇Ooo.info("LicenseServiceImpl#addLicenseCheckLog:bizAppId={},entityTypeId={},message={},logLevel={},userId={}", appId, entityTypeId,
              msg, groupNumber, userId);
      return;
    }
    licCheck.addLog(msg, groupNumber);
  }

  private void O8〇oO8〇88(String appId, String entityTypeId, boolean checkResult, String msg, String groupNumber) {
    Long userId = RequestContext.get().getCurrUserId();
    O8〇oO8〇88(appId, entityTypeId, checkResult, msg, groupNumber, userId);
  }

  @Override
  public void checkLicenseRight(FormShowParameter formShowParameter, Map<String, Object> ret) {
    Long userId = RequestContext.get().getCurrUserId();
    String bizAppId = formShowParameter.getCheckRightAppId();
    String entityTypeId = O8〇oO8〇88(formShowParameter);
    String formId = formShowParameter.getFormId();
    〇Ooo.info("checkLicenseRight:userId=" + userId + ",appId=" + bizAppId + ",entityTypeId=" + entityTypeId + ",formId="
        + formId);
    FormShowParameter parentFsp = SessionManager.getCurrent().getFormShowParameter(formShowParameter.getParentPageId());
    // 跳过通用列表F7
    if (Arrays.asList(
        "bos_listf7",
        "bos_treelistf7",
        "bos_templatetreelistf7",
        "bos_moblistf7",
        "bos_mobtreelistf7",
        "bos_customlistf7",
        "bos_moblisttabf7"
        ).contains(formId)) {
      return;
    }

    // 门户和应用自定义卡片首页
    if (O8〇oO8〇88(formShowParameter, parentFsp, entityTypeId)) {
      return;
    }

    // 可忽略的
    if (O8〇oO8〇88(formShowParameter, parentFsp, entityTypeId, 0)) {
      〇Ooo.debug("checkLicenseRight#isIgnoreLicense");
      return;
    }

    // 获取应用标识
    String appId;
    if (StringUtils.isBlank(bizAppId)) {
      FormConfig formConfig = FormMetadataCache.getFormConfig(entityTypeId);
      if (StringUtils.isBlank(formConfig.getBizAppNumber())) {
        appId = BizAppServiceHelp.getAppIdByFormNum(entityTypeId);
      } else {
        appId = BizAppServiceHelp.getAppIdByAppNumber(formConfig.getBizAppNumber());
      }
    } else {
      AppInfo appInfo = AppMetadataCache.getAppInfo(bizAppId);
      appId = appInfo.getId();
    }

    LicenseCheckResult result = null;
    boolean hasRight = true;
    /**
     * 灰度单据不校验许可
     */
    Map<String, String> userAppGroup = GrayStrategy.getUserAppGroup(String.valueOf(RequestContext.get().getCurrUserId()), RequestContext.get().getAccountId());
    if(userAppGroup.containsKey(bizAppId)){
      String grayGroup = userAppGroup.get(bizAppId);
      List<MetaGrayInfo> grayGroupInfo = new MetaGrayService().getGrayInfoByGroup(grayGroup);
      if(!CollectionUtils.isEmpty(grayGroupInfo)){
        for(MetaGrayInfo gray : grayGroupInfo){
          if(entityTypeId.equals(gray.getNumber())){
            return;
          }
        }
      }
    }
    //初始化提示信息
    O8〇oO8〇88(appId, entityTypeId, userId);
    // 移动端优先按表单标识检查许可，若没有分组,再按实体标识检查
    if (formShowParameter instanceof MobileBillShowParameter || formShowParameter instanceof MobileListShowParameter || formShowParameter instanceof MobileFormShowParameter) {
      result = checkLicenseRight(userId, appId, formId);
    }
    if (result == null || result.getGroupIDs().isEmpty()) {
      result = checkLicenseRight(userId, appId, entityTypeId);
    }


    if (result != null) {
      hasRight = result.getHasLicense();
    }
    if (!hasRight) {
      ret.put("cancel", Boolean.TRUE);
      ret.put("errorCode", ErrorPageCode.ERROR_403);
      if (result != null) {
        ret.put("cancelMessage", result.getMsg());
        if (LicenseUtil.showCheckLogForm()) {
          ret.put("cancelFormShowParameter", O8〇oO8〇88(appId, entityTypeId, result, Boolean.TRUE).toString());
        }
      } else {
        ret.put("cancelMessage", "");
      }
    }
  }

  private FormShowParameter O8〇oO8〇88(){
    FormShowParameter formShowParameter = new FormShowParameter();
    formShowParameter.setFormId("lic_licchecknotice");
    return formShowParameter;
  }

  private FormShowParameter 〇Ooo(){
    MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
    Map<String, String> custParam = new HashMap<>(2);
    custParam.put("position", "center");
    formShowParameter.getOpenStyle().setCustParam(custParam);
    formShowParameter.setFormId("lic_licchecknotice_m");
    return formShowParameter;
  }

  private FormShowParameter O8〇oO8〇88(String appId, String entityTypeId, LicenseCheckResult result, Boolean saveCheckLog) {
    return O8〇oO8〇88(appId, entityTypeId, result, saveCheckLog, Long.valueOf(RequestContext.get().getCurrUserId()));
  }

  private FormShowParameter O8〇oO8〇88(String appId, String entityTypeId, LicenseCheckResult result, Boolean saveCheckLog,
                                                 Long userId) {
    FormShowParameter formShowParameter;
    if (Oo0(entityTypeId)){
      formShowParameter = 〇Ooo();
    }else {
      formShowParameter = O8〇oO8〇88();
    }

    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    // 设置返回警告消息
    String cacheKey = String.format("%s_%s", userId, entityTypeId);

    LicenseCheckLog licenseCheckLog = (LicenseCheckLog) ThreadCache.get(cacheKey);
    List<String> messages = new ArrayList<>();
    if (licenseCheckLog != null && licenseCheckLog.getLogs().size() > 0) {
      licenseCheckLog.getLogs().forEach(l -> messages.add(l.getMessage()));
    }
    formShowParameter.setCustomParam("messages", messages);
    formShowParameter.setCustomParam("cancelmessage", result.getMsg());
    if (saveCheckLog) {
      long licCheckId = O8〇oO8〇88(appId, entityTypeId, result, userId);
      formShowParameter.setCustomParam("licchecklogid", String.valueOf(licCheckId));
    }
    return formShowParameter;
  }

  private boolean Oo0(String formId) {
    return Optional.ofNullable(RequestContext.get())
            .map(requestContext -> requestContext.getHtmlType())
            .map(htmlType -> {
              〇Ooo.debug("RequestContext.get() htmlType: {}", htmlType);
              return htmlType;
            })
            .filter(o -> {
              return o != null;
            })
            .map(htmlType -> htmlType == HtmlTypeEnum.MOBILE)
            .orElse(false);
  }

  private long O8〇oO8〇88(String appId, String entityTypeId, LicenseCheckResult result, Long userId) {
    String cacheKey = String.format("%s_%s", userId, entityTypeId);
    LicenseCheckLog licenseCheckLog = (LicenseCheckLog) ThreadCache.get(cacheKey);

    long newId = DB.genLongId("t_lic_licchecklog");
    licenseCheckLog.setId(newId);
    licenseCheckLog.setCancelMessage(result.getMsg());
    LicenseLogUtil.addLicCheckLog(licenseCheckLog);
    return newId;
  }

  private void O8〇oO8〇88(String appId, String entityTypeId, Long userId) {
    LicenseCheckLog licenseCheckLog = (LicenseCheckLog) ThreadCache.get(String.format("%s_%s", userId, entityTypeId), () -> new LicenseCheckLog());
    licenseCheckLog.setBizAppId(appId);
    licenseCheckLog.setBizObjId(entityTypeId);
  }

  private boolean O8〇oO8〇88(FormShowParameter formShowParameter, FormShowParameter parentFsp, String formId) {
    if (parentFsp == null) {
      return false;
    }

    try {
      boolean isOwnHome = false;
      boolean isBancard = false;
      String parentFormId = parentFsp.getFormId();
      if (StringUtils.equals(PortalMainFormServiceHelper.getOldPortalForm(), parentFormId) ||
          StringUtils.equals(PortalMainFormServiceHelper.getNewPortalForm(), parentFormId)) {
        isOwnHome = true;
      } else {
        String appId = parentFsp.getAppId();
        if (StringUtils.isNotBlank(appId)) {
          AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
          if (appInfo == null) {
            return false;
          }
          isOwnHome = appInfo.getHomeNum().equals(parentFormId);
        }
      }

      if (isOwnHome) {
        // 判断是否自定义卡片
        DynamicObject formMeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "inheritpath",
            new QFilter("number", "=", formId).toArray());
        if (formMeta != null) {
          isBancard = formMeta.getString("inheritpath").contains("/910EZ6ZX680");
        }
      }
      return isBancard;
    } catch (Exception ex) {
      〇Ooo.error("判断是否门户首页/应用首页的自定义卡片时出现异常", ex);
    }

    return false;
  }
}
