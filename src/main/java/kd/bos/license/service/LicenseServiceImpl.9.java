/*
 * Decides whether a user may open a given form of a given app, and also signs and verifies text
 * with RSA. A check starts from the app's metadata, including its ISV, home form and license
 * groups, plus the system's mode type and product version. It then tests the user against one or
 * more license groups, falling back to group 13, which the code's own comment calls the
 * basic-version group. Nothing is kept between calls apart from the static app-id lists. Cached
 * license data comes from LicenseCache, metadata from AppMetadataCache, and the form configuration
 * is read from the database on every development-mode check.
 */
package kd.bos.license.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.bean.ISVProdInfo;
import kd.bos.license.config.RSAUtil;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;

public class LicenseServiceImpl implements ILicenseService {

    private static final String O8〇oO8〇88 = "bos_user";

    private static Log 〇Ooo = LogFactory.getLog(LicenseServiceImpl.class);

    private static final String 〇O8 = "lic_reguserlog";
    private static final String 〇o0〇o0 = "lic_userbitmapindex";
    private static final String 〇O = "optime";
    private static final String 〇o〇0O〇0O = "user";

    // 需要按用户类型过滤的应用
    private static List<String> o〇0〇8o〇 = Arrays.asList(new String[]{"/TSOQUVPJGHJ", "0WQD=94ZN+Q2",
            "1QZY/LSR+O+B", "1QZXKQR2I87+", "1QZXQ1QM0RHJ", "1QZWXGSDUB/A"});
    /**
     * An app in this list enters the app-group branch of the development check even with no
     * configured groups. On a failed group check it is treated as passing when
     * LicenseUtil.compareVersion("6.0", product version) returns false.
     */
    private static List<String> OoO08o = Collections.singletonList("/DNEA3QW/ATD");
    // 非初始版本时参与校验的应用
    private static List<String> 〇o08o = Arrays.asList(new String[]{"2AN7+R08B0/5", "0DUMFA=HL9S1", "101/NKY=9OLA",
            "eae607fb000152ac", "SE7/UZFDVIE"});

    /**
     * A tripped "isvCtrl" circuit breaker fails the check before any metadata is read. Otherwise,
     * for the one built-in ISV value with groups configured, the user is tried against each
     * ';'-separated group in order. For example, "101;102" tests 102 only if 101 fails. A pass
     * hands over to the four-argument overload; a failure returns the last group's result. A
     * non-numeric segment makes Long.parseLong throw.
     */
    private LicenseCheckResult O8〇oO8〇88(Long userID, String appId, String formId) {
        LicenseCheckResult checkRes = new LicenseCheckResult();
        if (LicenseCache.isCircuitBreaker("isvCtrl")) {
            checkRes.setHasLicense(false);
            checkRes.setMsg(ResManager.loadKDString("许可信息有误，功能暂时无法使用，请联系管理员。", "LicenseServiceImpl_165",
                    "bos-mservice-license", new Object[0]));
            return checkRes;
        }
        String isv = "";
        try {
            isv = AppMetadataCache.getAppInfo(appId).getIsv();
        } catch (Exception ex) {
            〇Ooo.error("App not found : appId=" + appId, ex);
        }
        〇Ooo.info("checkLicenseRight isv:" + isv);
        LicenseCheckResult result;
        if ("kingdee".equals(isv)) {
            String group = LicenseServiceHelper.checkAppInLicenseCtrl(appId);
            〇Ooo.info("checkLicenseRight group:" + group);
            if (StringUtils.isNotBlank(group)) {
                String[] groupsArr = group.split(";");
                for (String g : groupsArr) {
                    checkRes = checkUserInGroup(userID, Long.valueOf(Long.parseLong(g)), appId, formId, false);
                    // 只要有一个分组有许可即可
                    if (checkRes.getHasLicense()) {
                        break;
                    }
                }
                if (checkRes != null && checkRes.getHasLicense()) {
                    return O8〇oO8〇88(appId, formId, userID, Boolean.TRUE);
                }
                return checkRes;
            }
            result = O8〇oO8〇88(appId, formId, userID, Boolean.TRUE);
        } else {
            result = O8〇oO8〇88(appId, formId, userID, Boolean.TRUE);
        }
        return result;
    }

    /**
     * 获取模式类型
     * 
     * @return
     */
    @Override
    public int getModeType() {
        // Any non-null "enablemultiorg" value, even one meaning off, yields 4. A failed parameter
        // read counts as absent. Otherwise a positive cached model type wins, and 0 or a negative
        // value gives 3.
        int modelType;
        Object parameter = null;
        try {
            parameter = SystemParamServiceHelper.loadPublicParameterFromCache("enablemultiorg");
        } catch (Exception e) {
            〇Ooo.warn("获取‘启用多组织’参数异常。", e);
        }
        if (parameter != null) {
            return 4;
        }

        modelType = LicenseCache.getModelType();
        if (modelType > 0) {
            return modelType;
        }
        return 3;
    }

    // 校验用户和表单
    private LicenseCheckResult 〇Ooo(Long userID, String appId, String formId) {
        // The result starts as a pass, so no-code forms and the app's home form return at once.
        // Modes 2 and 4 go straight to the development check. An unknown appId or a null formId
        // ends the call with an exception, because neither lookup here is guarded.
        LicenseCheckResult checkResult = new LicenseCheckResult(Boolean.TRUE, "");
        // 无代码表单直接放行
        NoCodeRuntimeService noCodeRuntimeService = (NoCodeRuntimeService) ServiceFactory.getService(NoCodeRuntimeService.class);
        if (noCodeRuntimeService.isNoCodeBill(formId)) {
            return checkResult;
        }
        // 应用首页直接放行
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        String homeNum = appInfo.getHomeNum();
        if (formId.equals(homeNum)) {
            return checkResult;
        }
        int modeType = getModeType();

        if (modeType == 2 || modeType == 4) {
            return 〇O8(userID, appId, formId);
        }

        String productVersion = (String) LicenseServiceHelper.getProductInfo().get("productversion");
        // Normalisation example: "1.5" becomes "1.0" and takes the runtime-group check, and "0.2"
        // becomes "2.0". A missing version becomes "5.0", and "5.0" or any unlisted value goes to
        // the development check in the default branch.
        if (productVersion == null) {
            productVersion = "5.0";
        }
        if ("0.1".equals(productVersion) || "1.5".equals(productVersion) || "1.0".equals(productVersion)) {
            productVersion = "1.0";
        } else if ("0.2".equals(productVersion)) {
            productVersion = "2.0";
        }
        〇Ooo.info("checkLicenseRight productversion:" + productVersion);
        switch (productVersion) {
        case "1.0":
            checkResult = LicenseServiceHelper.checkUserInBOSRunTimeGroup(userID);
            break;
        case "2.0":
        case "0.2":
        case "3.0":
        case "0.3":
            checkResult = O8〇oO8〇88(userID, appId);
            break;
        default:
            // 其他版本
            checkResult = 〇O8(userID, appId, formId);
            break;
        }
        return checkResult;
    }

    /**
     * Returns true when any cached ISVProdInfo number matches isvNumber, ignoring case. If none
     * matches but the account's system-property ISV set does contain it, the method throws instead
     * of returning false. The property set is read before the loop on every call.
     */
    private boolean 〇O(String isvNumber) {
        boolean founded = false;
        List<ISVProdInfo> allISVProd = LicenseCache.getAllISVProd();
        Set<String> isvInfoSet = 〇O8();
        for (ISVProdInfo isvProdInfo : allISVProd) {
            String isvProdInfoNumber = isvProdInfo.getIsvNumber();
            if (!founded && StringUtils.isNotBlank(isvProdInfoNumber)
                    && isvProdInfoNumber.equalsIgnoreCase(isvNumber)) {
                founded = true;
            }
        }
        if (!founded) {
            for (String isvNumberInContext : isvInfoSet) {
                if (null != isvNumberInContext && isvNumberInContext.equalsIgnoreCase(isvNumber)) {
                    throw new KDBizException(ResManager.loadKDString("经检验ISV产品信息被从数据库中修改，请联系管理员。",
                            "LicenseServiceImpl_141", "bos-mservice-license", new Object[] {}));
                }
            }
        }
        return founded;
    }

    /**
     * 从系统属性中获取当前账套的ISV信息
     * 
     * @return
     */
    private Set<String> 〇O8() {
        // Returns an empty set when there is no request context or account id, or when the
        // property is blank. For example, account "100" reads system property "isv_info_100". That
        // value may be encrypted or plain JSON and is parsed as a Set.
        String accountId = null;
        try {
            accountId = RequestContext.get().getAccountId();
        } catch (Exception ex) {
            〇Ooo.warn("上下文获取账套ID失败，此时isv伙伴判断以数据库为准。");
        }

        if (null == accountId) {
            return Collections.emptySet();
        }
        String isvInfoKey = "isv_info_" + accountId;
        String isvInfo = System.getProperty(isvInfoKey);
        〇Ooo.info(isvInfoKey + "：" + isvInfo);
        if (StringUtils.isBlank(isvInfo)) {
            return Collections.emptySet();
        }
        isvInfo = 〇o〇0O〇0O(isvInfo);
        Set<String> isvProdInfoSet = SerializationUtils.fromJsonString(isvInfo, Set.class);
        return isvProdInfoSet;
    }

    /**
     * Only values that Encrypters recognises as encrypted are decoded, so a plain JSON property
     * passes through unchanged.
     */
    private String 〇o〇0O〇0O(String targetIsvInfo) {
        if (Encrypters.isEncrypted(targetIsvInfo)) {
            return Encrypters.decode(targetIsvInfo);
        }
        return targetIsvInfo;
    }

    /**
     * 2.0、3.0版本的许可检查
     * 
     * @param userID
     * @param appId
     * @return
     */
    private static LicenseCheckResult O8〇oO8〇88(Long userID, String appId) {
        // The default "无许可" (no license) result survives when the group text contains only
        // separators, because ";".split(";") is an empty array and the loop never runs. After a
        // passing app group, the user needs group 39 for all-user apps or group 40 otherwise.
        // Failing that group, or any earlier condition, leads to the final group 13 check.
        LicenseCheckResult groupRes = new LicenseCheckResult(Boolean.FALSE,
                ResManager.loadKDString("无许可", "LicenseServiceImpl_118", "bos-mservice-license", new Object[0]));
        Long groupID = 0L;
        String isv = "";
        boolean isAllUserApp = false;
        try {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
            isv = appInfo.getIsv();
            isAllUserApp = appInfo.isAllUserApp();
        } catch (Exception ex) {
            〇Ooo.error("App not found : appId=" + appId, ex);
        }
        〇Ooo.info("checkLicenseV2 isv:" + isv);
        if ("kingdee".equals(isv)) {
            String group = LicenseServiceHelper.checkAppInLicenseCtrl(appId);
            〇Ooo.info("checkLicenseV2 group:" + group);
            if (StringUtils.isNotBlank(group)) {
                String[] groupsArr = group.split(";");
                for (String g : groupsArr) {
                    groupRes = LicenseServiceHelper.checkUserInGroup(userID, Long.parseLong(g));
                    // 只要有一个分组有许可即可
                    if (groupRes.getHasLicense()) {
                        break;
                    }
                }
                // 指定应用中，用户类型为3的用户直接返回分组校验结果
                if (o〇0〇8o〇.contains(appId)) {
                    // For example, a usertype of "1,3" splits into {"1","3"} and matches "3". This
                    // shortcut returns the group result even when that result is a failure.
                    DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(userID, "bos_user");
                    if (userObj != null) {
                        String usertypestr = userObj.getString("usertype");
                        String[] typeArr = usertypestr.split(",");
                        if (typeArr != null) {
                            for (int i = 0; i < typeArr.length; i++) {
                                if ("3".equals(typeArr[i])) {
                                    return groupRes;
                                }
                            }
                        }
                    }
                }
                if (groupRes != null && groupRes.getHasLicense()) {
                    if (isAllUserApp) {
                        groupID = 39L;
                    } else {
                        groupID = 40L;
                    }
                    // If this returns null, groupID stays 39 or 40, and the final line repeats
                    // that same check.
                    LicenseCheckResult checkRes = LicenseServiceHelper.checkUserInGroup(userID, groupID);
                    if (checkRes != null && !checkRes.getHasLicense()) {
                        groupID = 13L;
                    } else if (checkRes != null && checkRes.getHasLicense()) {
                        return checkRes;
                    }
                } else {
                    groupID = 13L;
                }
            } else {
                groupID = 13L;
            }
        } else {
            groupID = 13L;
        }
        return LicenseServiceHelper.checkUserInGroup(userID, groupID);
    }

    /**
     * <p>
     * 开发模式及基础模式的许可判断：先校验应用所需的许可分组及开发服务运行时分组，
     * 不通过时再校验基础版许可分组
     * <p>
     * 
     * @param userID
     * @param appId
     * @param formId
     * @return
     */
    private LicenseCheckResult 〇O8(Long userID, String appId, String formId) {
        // appRes stays null unless the built-in ISV enters the app-group branch. A failed app
        // check still takes part in choosing the message at the end. A null appRes from a failed
        // CP_DEVB check leaves only the basic group 13 result.
        LicenseCheckResult appRes = null;
        AppInfo appInfo = null;
        String isv = "";
        try {
            appInfo = AppMetadataCache.getAppInfo(appId);
            isv = appInfo.getIsv();
        } catch (Exception ex) {
            〇Ooo.error("App not found : appId=" + appId, ex);
        }
        〇Ooo.info("checkDevLicenseV4 isv:" + isv);
        String tipsSelect = "";
        if ("kingdee".equals(isv)) {
            String group = LicenseServiceHelper.checkAppInLicenseCtrl(appId);
            〇Ooo.info("checkDevLicenseV4 group:" + group);
            int modeType = this.getModeType();
            if (StringUtils.isNotBlank(group) || OoO08o.contains(appId)
                    || (〇o08o.contains(appId) && !InitailVersionServiceHelper.isInitailVersion(6)
                            && 2 != modeType && 4 != modeType)) {
                if (StringUtils.isNotBlank(group)) {
                    String[] groupsArr = group.split(";");
                    for (String g : groupsArr) {
                        appRes = checkUserInGroup(userID, Long.valueOf(Long.parseLong(g)), appId, formId, false);
                        // 只要有一个分组有许可即可
                        if (appRes.getHasLicense()) {
                            break;
                        }
                    }
                    // The hint text is built from the configured groups whether or not the user
                    // passed one of them.
                    tipsSelect = this.O8〇oO8〇88(groupsArr);
                }
                // 指定应用中，用户类型为3的用户直接返回分组校验结果
                if (appRes != null && appRes.getHasLicense() && o〇0〇8o〇.contains(appId)) {
                    DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(userID, "bos_user");
                    if (userObj != null) {
                        String usertypestr = userObj.getString("usertype");
                        String[] typeArr = usertypestr.split(",");
                        if (typeArr != null) {
                            for (int i = 0; i < typeArr.length; i++) {
                                if ("3".equals(typeArr[i])) {
                                    return appRes;
                                }
                            }
                        }
                    }
                }
                // 应用未加入许可分组时，低于6.0版本的产品不校验应用分组
                if ((null == appRes || !appRes.getHasLicense()) && (OoO08o.contains(appId)
                        || (〇o08o.contains(appId) && !InitailVersionServiceHelper.isInitailVersion(6)))
                        && !LicenseUtil.compareVersion("6.0", getProductVersion())) {
                    if (null == appRes) {
                        appRes = new LicenseCheckResult();
                    }
                    appRes.setHasLicense(true);
                }
                if (appRes != null && appRes.getHasLicense()) {
                    // 获取开发服务运行时的分组
                    appRes = LicenseServiceHelper.checkPerformGroup("CP_DEVB");
                }
                // 判断有开发服务权限，这是前提
                if (appRes != null && appRes.getHasLicense()) {
                    // 当前表单未在配置表(lic_standdevconfig)中启用，或表单总数超过购买数量时，不允许使用
                    DynamicObjectCollection bizList = QueryServiceHelper.query("lic_stddevcfg",
                            "bizobject.number,status", null);
                    int formTotalNum = LicenseServiceHelper.getTotalNumber(252L);
                    int formCount = 〇o0〇o0();
                    〇Ooo.info("checkDevLicenseV4.getFormCount : " + formCount);
                    if (!CollectionUtils.isEmpty(bizList) && formCount <= formTotalNum) {
                        Set<String> whiteList = new HashSet<>(bizList.size()); // 状态为启用的表单实体
                        Set<String> blackList = new HashSet<>(bizList.size()); // 状态为未启用的表单实体
                        for (Iterator iterator = bizList.iterator(); iterator.hasNext();) {
                            DynamicObject obj = (DynamicObject) iterator.next();
                            String bizNum = obj.getString("bizobject.number");
                            if (StringUtils.isBlank(bizNum)) {
                                continue;
                            }
                            // Only the exact string "true" counts as enabled; any other status,
                            // including null, puts the form in the black list.
                            if ("true".equals(obj.getString("status"))) {
                                whiteList.add(bizNum);
                            } else {
                                blackList.add(bizNum);
                            }
                        }

                        // A form listed both enabled and disabled is allowed, because the white
                        // list wins. A form absent from both lists fails too, with message 122
                        // instead of 143.
                        if (!whiteList.contains(formId) && blackList.contains(formId)) {
                            appRes.setHasLicense(Boolean.FALSE);
                            appRes.setMsg(String.format(ResManager.loadKDString("许可验证失败，请联系管理员检查“开发服务运行时-融合版”配置中是否有该二开表单，或当前用户是否已添加到“%1$s”中。",
                                    "LicenseServiceImpl_143", "bos-mservice-license", new Object[0]),
                                    LicenseGroupUtil.getLicenseGroup(null).get("13")));
                        } else if (!whiteList.contains(formId)) {
                            appRes.setHasLicense(Boolean.FALSE);
                            appRes.setMsg(String.format(ResManager.loadKDString("“开发服务运行时-融合版”中未配置该应用表单，或没有“%1$s”许可，请联系管理员。",
                                    "LicenseServiceImpl_122", "bos-mservice-license", new Object[0]),
                                    LicenseGroupUtil.getLicenseGroup(null).get("13")));
                        }
                    } else if (formCount > formTotalNum) {
                        appRes.setHasLicense(Boolean.FALSE);
                        appRes.setMsg(String.format(ResManager.loadKDString("许可验证失败，请联系管理员检查“开发服务运行时-融合版”配置中的表单总数是否已超过购买的数量，或当前用户是否已添加到“%1$s”中。",
                                "LicenseServiceImpl_146", "bos-mservice-license", new Object[0]),
                                LicenseGroupUtil.getLicenseGroup(null).get("13")));
                    } else {
                        appRes.setHasLicense(Boolean.FALSE);
                        appRes.setMsg(String.format(ResManager.loadKDString("“开发服务运行时-融合版”中未配置该应用表单，或没有“%1$s”许可，请联系管理员。",
                                "LicenseServiceImpl_122", "bos-mservice-license", new Object[0]),
                                LicenseGroupUtil.getLicenseGroup(null).get("13")));
                    }
                } else {
                    // Dropping the failed CP_DEVB result here means the basic-group outcome alone
                    // decides the answer.
                    appRes = null;
                }
            }
        }
        if (appRes != null && appRes.getHasLicense()) {
            return appRes;
        }

        // 与基础版许可组进行校验
        LicenseCheckResult basicRes = checkUserInGroup(userID, Long.valueOf(13L), appId, formId, false);

        this.O8〇oO8〇88(appId, formId, appInfo, tipsSelect, appRes, basicRes);

        // When both checks fail, the more specific app-group failure is returned. The basic result
        // is returned when it passed or when appRes is null.
        if ((appRes != null) && ((basicRes != null && !basicRes.getHasLicense()) || (basicRes == null))) {
            return appRes;
        }
        return basicRes;
    }

    /**
     * 校验未通过时记录许可分配提示
     * 
     * @param appId
     * @param formId
     * @param appInfo
     * @param tipsSelect
     * @param appRes
     * @param basicRes
     */
    private void O8〇oO8〇88(String appId, String formId, AppInfo appInfo, String tipsSelect,
            LicenseCheckResult appRes, LicenseCheckResult basicRes) {
        // The only caller reaches this after appRes has not passed, so the guard is always true
        // there. Two separate "info" records can be written, one per active group.
        if (!(appRes != null && appRes.getHasLicense() && basicRes != null && basicRes.getHasLicense())) {

            // One list is reused, so each isStopGroups call sees a single group: first "252", then
            // "13".
            List groupList = new ArrayList<>(1);
            groupList.add("252");
            boolean isFormGroupActive = this.〇O8(Long.valueOf(252L)) && !LicenseCache.isStopGroups(groupList);
            groupList.remove("252");
            groupList.add("13");
            boolean isBasicGroupActive = this.〇O8(Long.valueOf(13L)) && !LicenseCache.isStopGroups(groupList);

            if (isFormGroupActive) {
                StringBuilder builder = new StringBuilder();
                builder.append(String.format(ResManager.loadKDString("表单所属应用“%1$s”需要在可融合应用范围内。",
                        "LicenseServiceImpl_159", "bos-mservice-license", new Object[0]), appInfo.getName()));
                if (!StringUtils.isBlank(tipsSelect)) {
                    builder.append(tipsSelect);
                } else {
                    builder.append(ResManager.loadKDString("用户需要分配表单所属应用对应的许可分组。",
                            "LicenseServiceImpl_160", "bos-mservice-license", new Object[0]));
                }
                builder.append(ResManager.loadKDString("表单需要加入到“开发服务融合版许可配置列表中”；（可融合应用的查看路径为：许可分组明细-开发服务融合版表单配置-查看可融合应用。）",
                        "LicenseServiceImpl_161", "bos-mservice-license", new Object[0]));
                O8〇oO8〇88(appId, formId, true, builder.toString(), "info");
            }

            if (isBasicGroupActive) {
                O8〇oO8〇88(appId, formId, true, String.format(ResManager.loadKDString("用户需要分配“%1$s”许可分组。",
                        "LicenseServiceImpl_162", "bos-mservice-license", new Object[0]), LicenseGroupUtil.getLicenseGroup(null).get("13")), "info");
            }
        }
    }

    /**
     * Each group's text from the single-String overload is wrapped in curly quotes and joined with
     * the localized "或" ("or"). For example, two groups give "“A”或“B”", which is inserted into
     * template 163.
     */
    private String O8〇oO8〇88(String[] groups) {
        StringJoiner joiner = new StringJoiner(ResManager.loadKDString("或", "LicenseServiceImpl_164", "bos-mservice-license", new Object[0]));
        Arrays.stream(groups).forEach(g -> {
            joiner.add(String.format("“%s”", this.O8〇oO8〇88(g)));
        });
        return String.format(ResManager.loadKDString("用户需要分配%1$s许可分组。", "LicenseServiceImpl_163", "bos-mservice-license", new Object[0]), joiner.toString());
    }

    // 统计配置表中已启用的表单数量
    private static int 〇o0〇o0() {
        // Reads the table directly on every call. Duplicate enabled rows for one entity count
        // once, so 3 enabled rows over 2 entities give 2.
        return DB.query(DBRoute.base, "select fid,fstatus,fentitytypeid from t_lic_standdevconfig", rs -> {
            Set<String> entitySet = new HashSet<>(16);
            while (rs.next()) {
                if ("true".equals(rs.getString("fstatus"))) {
                    entitySet.add(rs.getString("fentitytypeid"));
                }
            }
            return entitySet.size();
        });
    }

    @Override
    public String sign(String txt, String privateKey) {
        // Any signing failure is logged and yields "", so callers should treat an empty signature
        // as failure.
        String signStr = "";
        try {
            signStr = RSAUtil.sign(txt, privateKey);
        } catch (Exception e) {
            〇Ooo.error("LicenseServiceImpl.sign签名失败", e);
        }
        return signStr;
    }

    @Override
    public boolean verify(String cipherText, String publicKey, String signature) {
        // Exceptions are logged at info level with only their message and become false, the same
        // result as a signature that does not match.
        boolean verify = false;
        try {
            verify = RSAUtil.verify(cipherText, publicKey, signature);
        } catch (Exception e) {
            〇Ooo.info("LicenseServiceImpl.verif验签失败" + e.getMessage());
        }
        return verify;
    }

}
