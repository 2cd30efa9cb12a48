/*
 * Answers license questions for the platform: whether an app module is licensed, which licenses
 * are close to expiry, and what time range a license group covers. It also publishes
 * license-assignment logs in batches to a message queue and writes back assigned and remaining
 * counts for feature groups. Module checks read from LicenseCache, while expiry notices and time
 * ranges query the license tables directly. A private recursive check decides whether a form may
 * open without a product license. It tests the form's model type, static form-id lists, custom
 * page parameters and the parent pages held in the current session.
 */
package kd.bos.license.service;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.QueryEntityType;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.config.LicenseConfigHelper;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.EncryptUtil;
import kd.bos.license.util.FeatureLicGroupUtil;
import kd.bos.license.util.LicenseDefauleDataUtil;
import kd.bos.license.util.LicenseExpireUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.AdminInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Holds no instance state; every public method works on shared caches, the database or the current
 * RequestContext, and the static form-id lists are shared by all callers.
 */
public class LicenseServiceImpl implements ILicenseService {
    private static Log LOGGER = LogFactory.getLog(LicenseServiceImpl.class);

    private static final String LIC_MODULE_KEY = "lic_module";
    private static final String BOS_USER_KEY = "bos_user";

    /**
     * Forms of these model types always pass the license check; under a listed parent, the entity
     * behind a query entity type is tested against the same list.
     */
    private static List<String> BASE_MODEL_TYPES = Collections.singletonList("base");
    /**
     * A form of this model type passes only when its parent is bos_param_console,
     * bos_parameterconsole or bos_billparamset.
     */
    private static String PARAMETER_MODEL_TYPE = "parameter";

    /**
     * When the page is opened with isIgnoreLicense, a form passes if its entity form id, or its
     * parent form id, is in this list.
     */
    private static List<String> IGNORE_LICENSE_FORMS = new ArrayList<>(64);

    /**
     * 这个列表中的页面的子页面可以忽略授权校验。
     */
    private static List<String> EXCLUDED_FORM_IDS = new ArrayList<>(64);

    /**
     * If the parent form id is in this set and the entity is a QueryEntityType, it passes when its
     * underlying entity form has a base model type.
     */
    private static final Set<String> PARENT_FORM_IDS = new HashSet<>();

    public Set<String> getLicenseModules() {
        return LicenseCache.getLicenseModules();
    }

    /**
     * hasLicense starts as false with an empty message. It becomes true for kit modules and for
     * modules in the cached license set. The stopped-module test runs before the license lookup,
     * so a stopped module fails with its own message even if it is also licensed.
     */
    public LicenseCheckResult checkLicenseModules(String module) {
        LOGGER.info("LicenseServiceImpl.checkLicenseModules() bizAppId : " + module);
        LicenseCheckResult result = new LicenseCheckResult(Boolean.FALSE, "");
        if (LicenseDefauleDataUtil.isKitModule(module)) {
            result.setHasLicense(Boolean.TRUE);
            return result;
        }
        // isStopModules takes a set, so the single module id is wrapped in a one-element set.
        Set<String> oneBizApp = new HashSet<>(1);
        oneBizApp.add(module);
        if(LicenseCache.isStopModules(oneBizApp)){
            result.setHasLicense(Boolean.FALSE);
            result.setMsg(ResManager.loadKDString("您的产品权益因退货/换货/重新注册已失效，请使用有效许可或重新购买。如需支持，请联系您的客户经理或拨打示例官方热线：400-000-0000。",
                    "LicenseServiceImpl_168", "bos-mservice-license"));
            return result;
        }
        Set<String> licenseModules = getLicenseModules();
        // A null or empty cached set counts as no license for every module except kit modules.
        if (licenseModules != null && !licenseModules.isEmpty() && licenseModules.contains(module)) {
            result.setHasLicense(Boolean.TRUE);
        } else {
            AppInfo appInfo = null;
            // The app lookup only supplies a readable name for the failure message. If both the
            // exact lookup and the lower-case lookup throw, the raw module id is shown instead.
            try {
                appInfo = AppMetadataCache.getAppInfo(module);
            } catch (Exception e) {
                try {
                    //按小写应用编码重试
                    appInfo = AppMetadataCache.getAppInfo(module.toLowerCase(Locale.ENGLISH));
                } catch (Exception ex) {
                }
            }

            String licModuleName = module;
            if (appInfo != null) {
                String fname = appInfo.getName().getLocaleValue();
                licModuleName = fname;
            }
            // hasLicense stays false on this path; the message names the app by its localized name
            // when it was found.
            result.setMsg(String.format(ResManager.loadKDString("无“%1$s”应用模块许可，请联系管理员。", "LicenseServiceImpl_119", "bos-mservice-license"), licModuleName));

        }
        return result;
    }

    public void addAssignLog(LicenseAssignLog log) {
        // Wraps the single log in a one-element list so both entry points share the batching path.
        addAssignLogs(Collections.singletonList(log));
    }

    @Override
    public void addAssignLogs(List<LicenseAssignLog> logs) {
        if (null == logs || logs.isEmpty()) {
            return;
        }
        // The publisher is created for "base" and "license_service" before the try, so the finally
        // block below can always close it.
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("base", "license_service");

        try {
            int maxMQPublishCnt = LicenseUtil.getMaxMQPulishCount();
            // Batch size is one hundredth of the configured maximum publish count. For example, a
            // maximum of 5000 gives batches of 50, so 120 logs go out as 50, 50 and 20.
            int maxUbound = maxMQPublishCnt / 100;
            for (int i = 0; i < logs.size(); i += maxUbound) {
                // subList is a view over the caller's list, so that list must not change
                // structurally while the batches are being published.
                List<LicenseAssignLog> batchProcDatas = logs.subList(i, Math.min(logs.size(), i + maxUbound));
                publisher.publish(batchProcDatas);
            }

        } catch (Exception e) {
            // A failure stops publishing the remaining batches and is only logged; batches already
            // published are not withdrawn, and the caller sees no exception.
            LOGGER.error("记录许可分配日志异常", e);
            return;
        } finally {
            // Runs on every path, including the early return in the catch block.
            publisher.close();
        }
    }

    private static String getMetadataKey() {
        return EncryptUtil.getKey("LicenseConfigPublicKey_METADATA");
    }

    /**
     * encrypt and decrypt both delegate to LicenseConfigHelper and form a pair: decrypt reverses
     * the string produced by encrypt.
     */
    public String encrypt(String input) {
        return LicenseConfigHelper.StringToEncryString(input);
    }

    public String decrypt(String input) {
        return LicenseConfigHelper.EncryStringToString(input);
    }

    public Date getExpireDateByGroup(Long groupId) {
        return LicenseCache.getExpireDateByGroup(groupId);
    }

    /**
     * 获取许可到期提醒；若尚未购买许可，则返回提醒购买许可的消息。
     * 没有已到期的许可时，只有管理员能收到提醒。
     *
     * @return 数据格式：[{msg消息, overTime是否过期或者即将过期, days剩余天数}]
     */
    public List<Map<String, Object>> getLicenseExpireNotice() {
        // Gets one entry per license row in ascending expiry order, plus a second entry with the
        // same days for the special product handled below.
        List<Map<String, Object>> list = new ArrayList<>(2);
        // Set when even the latest-expiring license is already past due; in that case the notice
        // goes to every user, not only the administrator.
        boolean importMessage = false;
        boolean hasLicense = false;
        String langId = RequestContext.get().getLang().name();
        StringBuilder builder = new StringBuilder();
        builder.append("select tll.fexpdate expire_date, tlil.fname fname, tll.fproductid productId, tli.fid prodid , tli.fprodname prodname, tll.fproductversion prodver ");
        builder.append("from t_lic_license tll ");
        builder.append("left join t_lic_isvprod tli on tll.fprodid = tli.fid ");
        builder.append("left join t_lic_isvprod_l tlil on tli.fid = tlil.fid ");
        // The locale condition sits in the join, so every license row is kept. fname is null when
        // no translation exists, and prodname is used for the message instead.
        builder.append(String.format(" and tlil.flocaleid = '%s' ", langId));
        builder.append(" order by expire_date asc ");
        // try-with-resources closes the DataSet. A query or parse error is logged, and the entries
        // already collected are kept.
        try (DataSet dataSet = DB.queryDataSet("select_expire_date", DBRoute.basedata, builder.toString())) {
            while (dataSet.hasNext()) {
                hasLicense = true;
                Row rs = dataSet.next();
                Timestamp expireTime = rs.getTimestamp("expire_date");
                String productId = rs.getString("prodid");
                String ftname = rs.getString("fname");
                String prodver = rs.getString("prodver");
                // differentDays compares now with the expiry time; a negative result means the
                // license has already expired.
                int differentDays = LicenseExpireUtil.differentDays(new Date(), expireTime);
                addExpireMessage(list, null == ftname ? rs.getString("prodname") : ftname, differentDays);
                //5.0以下版本的该产品额外按内置产品到期来提醒
                if ("1I6COPY94UBO".equals(productId) && Float.parseFloat(prodver) < 5.0F) {
                    addExpireMessage(list, ResManager.loadKDString("示例AI·星瀚", "LicenseServiceImpl_127", "bos-mservice-license"), differentDays);
                }
            }
        } catch (Exception ex) {
            LOGGER.error("GetLicenseExpireNotice throw Exception", ex);
        }
        // Rows are sorted ascending, so the last entry has the largest days value. If even that
        // value is negative, for example -3, every license has expired.
        if (!CollectionUtils.isEmpty(list) && (Integer) list.get(list.size() - 1).get("days") < 0) {
            importMessage = true;
        }
        // With no license rows at all, every user gets one purchase prompt carrying days 0 and
        // overTime false.
        if (!hasLicense) {
            Map<String, Object> expire = new HashMap<>(3);
            expire.put("msg", ResManager.loadKDString("未购买许可，请先购买许可并进行同步。", "LicenseServiceImpl_125", "bos-mservice-license"));
            expire.put("overTime", false);
            expire.put("days", 0);
            list.add(expire);
        }
        // While at least one license is still valid, the list is returned only when the
        // administrator's user id equals the current user id. A null administrator, or any other
        // user, gets an empty list, even if some licenses are near expiry.
        if (!importMessage && hasLicense) {
            AdminInfo admin = LicenseExpireUtil.getAdministratorInfo();
            if (null != admin && admin.getUserid().equals(RequestContext.get().getCurrUserId())) {
                return list;
            }
            return new ArrayList<>(2);
        }
        return list;
    }

    /**
     * Every license gets an entry whatever its days value: below 0 gives the expired text, 0 the
     * due-today text, and 1 to 30 a countdown, so 7 yields a seven-day message. Above 30 the entry
     * has no msg key. overTime is true in all of these cases.
     */
    private void addExpireMessage(List<Map<String, Object>> list, String licenseName, int days) {
        Map<String, Object> expire = new HashMap<>(3);
        if (days < 0) {
            expire.put("msg", ResManager.loadKDString("%s许可已到期，请尽快购买。到期后，您仍可登录，但无法使用受许可控制的功能。", "LicenseServiceImpl_123",
                    "bos-mservice-license", licenseName));
            // 已到期
        } else if (days == 0) {
            expire.put("msg", ResManager.loadKDString("%s许可今天到期，请及时续费。", "LicenseServiceImpl_128",
                    "bos-mservice-license", licenseName));
        } else if (days <= 30) {
            expire.put("msg", String.format(ResManager.loadKDString("%1$s许可还有%2$s天到期，请及时续费。", "LicenseServiceImpl_124",
                    "bos-mservice-license"), licenseName, days));
        }
        expire.put("overTime", true);
        expire.put("days", days);
        list.add(expire);
    }

    /**
     * Loads every license with its detail entries and adjusts only details whose group type is "2"
     * and whose group id is a key of the map. Those get assignedcount set to the given count and
     * remaincount to totalcount minus it. All licenses are saved in one call, and any exception
     * makes the method return false.
     */
    public boolean updateLicGroupAssignCount(Map<Long, Integer> groupIdAndCount) {
        boolean result = false;
        if (CollectionUtils.isEmpty(groupIdAndCount)) {
            return false;
        }
        LOGGER.info("特性分组反写 groupIdAndCount : " + groupIdAndCount);
        Long groupId;
        Integer acount;

        try {
            // A null filter loads all lic_license records, with only the listed detail fields.
            DynamicObject[] licenseObjs = BusinessDataServiceHelper.load("lic_license", "lic_licensedetail.assignedcount," +
                    "lic_licensedetail.group,lic_licensedetail.totalcount,lic_licensedetail.group.type,lic_licensedetail.remaincount", null);
            for (DynamicObject licenseObj : licenseObjs) {
                for (Iterator iterator = licenseObj.getDynamicObjectCollection("lic_licensedetail").iterator(); iterator.hasNext(); ) {
                    DynamicObject licenseDetail = (DynamicObject) iterator.next();
                    Object type = licenseDetail.get("group.type");
                    // The group type is compared with the string "2", so a type value of another
                    // class never matches.
                    if (null != type && "2".equals(type)) {
                        groupId = (Long) licenseDetail.get("group.id");
                        // The group id is read as a Long and must match the map's Long keys; a
                        // detail whose group is not in the map keeps its loaded counts.
                        acount = (Integer) groupIdAndCount.get(groupId);
                        Object totalcountObj = licenseDetail.get("totalcount");
                        if (null != acount && null != totalcountObj) {
                            Integer totalcount = Integer.valueOf(totalcountObj.toString());
                            // For example, a total of 10 with 4 assigned stores remaining 6. A
                            // count of 12 exceeds the total, so a warning is logged and remaining
                            // is clamped to 0 while 12 is still stored as assigned.
                            Integer remaincount = totalcount - acount;
                            if (acount > totalcount) {
                                LOGGER.warn("许可分组（id：" + groupId + "）已分配数大于总数" + totalcountObj);
                                remaincount = 0;
                            }

                            licenseDetail.set("assignedcount", acount);
                            licenseDetail.set("remaincount", remaincount);
                        }
                    }
                }
            }

            // Saves every loaded license, including those with no changed detail.
            SaveServiceHelper.save(licenseObjs);
            result = true;
        } catch (Exception e) {
            LOGGER.error("反写许可详情出错", e);
            result = false;
        }
        return result;
    }

    /**
     * Only the first entry, in the map's iteration order, is turned into a request; any further
     * entries are not processed.
     */
    public boolean updateLicGroupAssignCountByNumber(Map<String, Integer> groupNumberAndCount) {
        if (groupNumberAndCount == null || groupNumberAndCount.isEmpty()) {
            return false;
        }
        
        try {
            // 获取第一个键值对
            Map.Entry<String, Integer> entry = groupNumberAndCount.entrySet().iterator().next();
            
            // 构造参数调用updateGroupCount
            Map<String, Object> params = new HashMap<>(3);
            params.put("groupCode", entry.getKey());
            // The request carries the group code, the deduct type and the count, which is the
            // parameter shape updateGroupCount expects.
            params.put("type", "deduct");
            params.put("count", entry.getValue());
            
            // 调用updateGroupCount进行扣减，并返回结果
            Map<String, Object> result = FeatureLicGroupUtil.updateGroupCount(params);
            // The success flag is unboxed directly; if it is missing, the resulting exception is
            // caught below and false is returned.
            return (boolean) result.get("success");
        } catch (Exception e) {
            LOGGER.error("扣减许可失败：", e);
            return false;
        }
    }

    /**
     * Passes the parameter map unchanged to FeatureLicGroupUtil, so callers get the same result
     * map as the by-number variant reads from.
     */
    public Map<String, Object> updateGroupCount(Map<String, Object> params) {
        return FeatureLicGroupUtil.updateGroupCount(params);
    }

    /**
     * 检查是否有产品权益
     *
     * @param formShowParameter       当前页面显示参数
     * @param parentFormShowParameter 父页面显示参数
     * @param entityFormId            实体表单标识
     * @param deep                    已向上追溯的父页面层数
     * @return 是否通过校验
     */
    private static boolean checkFormLicenseRight(FormShowParameter formShowParameter,
                                                 FormShowParameter parentFormShowParameter, String entityFormId, int deep) {
        // A missing show parameter for the current page always fails the check.
        if (null == formShowParameter) {
            return false;
        }

        //匿名用户控制权限，不需要校验产品授权
        PermissionControlType pct =  EntityMetadataCache.getPermissionControlType(entityFormId);
        // Anonymous-controlled entities pass only when the current user id is -1 or 0; any other
        // user goes on to the checks below.
        if(pct!=null){
            long currUserId  = RequestContext.get().getCurrUserId();
            if (pct.isAnonymousUserControl() && (currUserId==-1||currUserId==0))
                return true;
        }
        // The model type of the entity form, not of the page, decides the first exemptions.
        String modelType = FormMetadataCache.getFormConfig(entityFormId).getModelType();

        if (BASE_MODEL_TYPES.contains(modelType)) {
            return true;
        }
        if (PARAMETER_MODEL_TYPE.equals(modelType) && null != parentFormShowParameter &&
                ("bos_param_console".equals(parentFormShowParameter.getFormId()) ||
                        "bos_parameterconsole".equals(parentFormShowParameter.getFormId()) ||
                        "bos_billparamset".equals(parentFormShowParameter.getFormId()))) {
            //参数控制台打开的参数页面
            return true;
        }

        //许可设置页面
        if ("lic_updatelicense".equals(formShowParameter.getFormId())) {

            return true;
        }
        //许可到期提醒动态表单，或扩展页面
        if ("lic_licchecknotice".equals(entityFormId) || "lic_licchecknotice_m".equals(entityFormId) || "license_except_notice".equals(entityFormId)) {

            return true;
        }
        //error_403表示没权限
        if("error_403".equals(formShowParameter.getFormId())){
            return true;
        }
        // Without a parent the id stays empty, so the set lookup below uses an empty string
        // instead of null.
        String parentFormId = "";
        if (null != parentFormShowParameter) {
            parentFormId = parentFormShowParameter.getFormId();
        }
        LOGGER.debug("checkLicenseRight parentFormId {}", parentFormId);
        if (PARENT_FORM_IDS.contains(parentFormId)) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityFormId);
            // parent form 存在的情况下，只对QueryEntityType进行判断
            if (mainType instanceof QueryEntityType) {
                String queryFormId = ((QueryEntityType) mainType).getEntityName();
                String modelTypeOfQueryForm = FormMetadataCache.getFormConfig(queryFormId).getModelType();
                if (BASE_MODEL_TYPES.contains(modelTypeOfQueryForm)) {
                    return true;
                }
            }
        }

        //页面打开参数包含忽略授权校验的参数 isIgnoreLicense = true
        Object customParam = formShowParameter.getCustomParam("isIgnoreLicense");
        // A String counts only when it equals "true"; any other value is taken as a Boolean, and
        // null means the flag is not set.
        Boolean isIgnoreLicense = null;
        if (customParam instanceof String) {
            isIgnoreLicense = "true".equals(customParam);
        } else {
            isIgnoreLicense = (Boolean) customParam;
        }
        // 忽略授权校验
        if (isIgnoreLicense != null && isIgnoreLicense) {
            // This scene passes whatever the parent page is, as long as the ignore flag is set.
            if ("wf_mbillsummary_cfg".equals((String) formShowParameter.getCustomParam("scene"))) {
                return true;
            }
            //忽略，直接退出
            if (IGNORE_LICENSE_FORMS.contains(entityFormId)) {
                return true;
            }

            // These parent-based exemptions apply only when the ignore flag is set; without it,
            // only the designer and preview parents below can let the form through.
            if (null != parentFormShowParameter) {
                // 当parentFormShowParameter不为空时，才继续校验
                String parentEntityFormId = parentFormShowParameter.getFormId();
                // 如果父页面是忽略授权，则忽略
                if (IGNORE_LICENSE_FORMS.contains(parentEntityFormId)) {
                    return true;
                } else if ("bos_ctbotp_lookuptracker".equals(parentEntityFormId)) {
                    return true;
                } else if ("botp_lookuptracker".equals(parentEntityFormId)) {
                    return true;
                } else if ("botp_convertop".equals(parentEntityFormId) && formShowParameter instanceof  ListShowParameter) {
                    return true;
                } else if ("botp_mobiledraw".equals(parentEntityFormId) || "botp_mobile_draw".equals(parentEntityFormId)) {
                    return true;
                } else if (hasConvertOperationResult(formShowParameter, parentFormShowParameter, entityFormId)) {
                    //父页面有转换操作结果
                    return true;
                } else if ("gl_voucher".equals(parentEntityFormId) || "gl_voucher".equals(entityFormId)) {
                    return true;

                } else if ("gl_vchralt_form".equals(parentEntityFormId) || "gl_vchralt_form".equals(entityFormId)) {
                    return true;

                }
            }
        }


        // 页面打开页面是devp或devn的页面，跳过校验
        if (parentFormShowParameter != null) {
            // Designer and preview parents, or parents in EXCLUDED_FORM_IDS, pass even when the
            // ignore flag is not set.
            String parentId = parentFormShowParameter.getFormId();
            if ("ide_formdesigner".equals(parentId) || "bos_devp_pagepreview".equals(parentId)
                    || "bos_devportal_bizpagelist".equals(parentId) || "bos_mobilepreview".equals(parentId)
                    || "bos_devpn_formdesign".equals(parentId) || "devpn_formpreview".equals(parentId)
                    || "bos_devn_appdetail".equals(parentId) || "bos_bizextpreview".equals(parentId)) {
                return true;
            } else if (EXCLUDED_FORM_IDS.contains(parentId)) {
                return true;
            }

            // 最多向上追溯三层父页面
            if (++deep >= 3) {
                return false;
            }
            try {
                // The grandparent is found in the current session by the parent's parent page id.
                FormShowParameter parent = SessionManager.getCurrent().getFormShowParameter(parentFormShowParameter
                        .getParentPageId());
                // One level up, the parent becomes the current page and the session page becomes
                // its parent. entityFormId stays that of the original form, so model-type and
                // ignore-list tests still concern it.
                return checkFormLicenseRight(parentFormShowParameter, parent, entityFormId, deep);
            } catch (Exception e) {
                LOGGER.error("Get ParentShowParameter Exception.", e);
                return false;
            }
        }

        // With no parent and no exemption matched, the form has no license right.
        return false;
    }

    /**
     * 判断父页面缓存中是否有转换操作结果
     */
    private static boolean hasConvertOperationResult(FormShowParameter formShowParameter,
                                                     FormShowParameter parentFormShowParameter, String entityFormId) {
        if (parentFormShowParameter == null) {
            return false;
        }
        // The parent view is fetched without plugins by page id, and a missing view means there is
        // no conversion result.
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(parentFormShowParameter.getPageId());
        if (parentView == null) {
            return false;
        }
        IPageCache parentPageCache = (IPageCache) parentView.getService(IPageCache.class);
        String operationResultId = parentPageCache.get("ConvertOperationResult");
        // Any non-blank ConvertOperationResult entry in the parent's page cache counts as a
        // conversion result; its content is not checked.
        if (StringUtils.isNotBlank(operationResultId)) {
            return true;
        }
        return false;
    }

    /**
     * Picks the entity form id that is checked for license. A list uses its bill form's entity
     * type, or its own form id when it has no bill form. Bill and mobile forms use the entity type
     * from their form config, and any other page uses its own form id.
     */
    private static String resolveEntityFormId(FormShowParameter formShowParameter) {
        String entityFormId = null;
        if (formShowParameter instanceof ListShowParameter) {
            String billFormId = ((ListShowParameter) formShowParameter).getBillFormId();
            if (StringUtils.isBlank(billFormId)) {
                entityFormId = formShowParameter.getFormId();
            } else {
                entityFormId = FormMetadataCache.getFormConfig(billFormId).getEntityTypeId();
            }
        } else if (formShowParameter instanceof BillShowParameter || formShowParameter instanceof MobileFormShowParameter
                || formShowParameter instanceof MobileBillShowParameter) {
            entityFormId = formShowParameter.getFormConfig().getEntityTypeId();
        } else {
            entityFormId = formShowParameter.getFormId();
        }
        return entityFormId;
    }

    /**
     * Returns beginDate and expireDate from the first row only. A non-zero group id reads that
     * group's license detail, while null or 0 reads the license header. When no row is found, the
     * map is empty.
     */
    public Map<String, Date> getGroupTimeRange(Long groupId) {
        Map<String, Date> resultMap = new HashMap<>(2);
        if (null != groupId && groupId.longValue() != 0L) {
            String beginEndTimeSQL = "SELECT ld.fbegindate BEGINDATE, ld.fenddate ENDDATE FROM T_LIC_LICENSEDETAIL ld INNER JOIN T_LIC_LICENSE l ON l.FID = ld.FID AND ld.fgroupid = " + groupId;
            return (Map) DB.query(DBRoute.base, beginEndTimeSQL, new ResultSetHandler<Map<String, Date>>() {
                @Override
                public Map<String, Date> handle(ResultSet resultSet) throws Exception {
                    Map<String, Date> resultMap = new HashMap(2);
                    if (resultSet.next()) {
                        // The formatter is created inside the handler, so no instance is shared
                        // between threads. A date string in another layout makes parse throw out
                        // of the query.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String beginDate = resultSet.getString("BEGINDATE");
                        String endDate = resultSet.getString("ENDDATE");
                        resultMap.put("beginDate", sdf.parse(beginDate));
                        resultMap.put("expireDate", sdf.parse(endDate));
                    }

                    return resultMap;
                }
            });
        } else {
            // Without a group, the license's active date and expiry date serve as the range; if
            // several licenses exist, only the first row returned is used.
            return (Map) DB.query(DBRoute.base, "select factivedate BEGINDATE,fexpdate ENDDATE from t_lic_license", new ResultSetHandler<Map<String, Date>>() {
                @Override
                public Map<String, Date> handle(ResultSet resultSet) throws Exception {
                    Map<String, Date> resultMap = new HashMap(2);
                    if (resultSet.next()) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String beginDate = resultSet.getString("BEGINDATE");
                        String endDate = resultSet.getString("ENDDATE");
                        resultMap.put("beginDate", sdf.parse(beginDate));
                        resultMap.put("expireDate", sdf.parse(endDate));
                    }
                    return resultMap;
                }
            });
        }
    }
}
