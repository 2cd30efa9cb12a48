/*
 * Answers license questions for the rest of the platform: who may use a module, how many seats
 * each license group has and uses, which product records a group covers, and how license-control
 * settings map to groups and modules. Most methods read the lic_license records or the license
 * caches on their own and share no instance state. Seat counts come from the license detail rows
 * and, for groups of type "1", are recomputed from user assignments. Adding users to the all-user
 * groups is handed to a shared background pool, so callers return before the assignment is
 * written.
 */
package kd.bos.license.service;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.bean.LicenseControlPolicy;
import kd.bos.license.api.bean.LicenseError;
import kd.bos.license.api.bean.LicenseGroupInfo;
import kd.bos.license.api.bean.licenseControl.LicenseConstrainedSituation;
import kd.bos.license.api.bean.licenseControl.LicenseControl;
import kd.bos.license.api.bean.licenseControl.LicenseGroup;
import kd.bos.license.api.bean.licenseControl.LicenseModule;
import kd.bos.license.config.LicenseConfigHelper;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.pojo.HuaWeiAuthSnapshot;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.AddUserLicGroupThread;
import kd.bos.license.util.LicenseConfigUtil;
import kd.bos.license.util.LicenseDefauleDataUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseModuleUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserLicGroupUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.message.api.IMessageCenterService;

public class LicenseServiceImpl implements ILicenseService {

    private static final String USER_ENTITY = "bos_user";

    private static Log LOG = LogFactory.getLog(LicenseServiceImpl.class);

    private static final String REG_USER_LOG_ENTITY = "lic_reguserlog";

    private static final String USER_BITMAP_INDEX_ENTITY = "lic_userbitmapindex";
    private static final String OP_DESCRIPTION_FIELD = "opdescription";
    private static final String OP_TIME_FIELD = "optime";
    private static final String USER_FIELD = "user";

    private static final int BATCH_SIZE = 500;

    /**
     * Fixed pool of 15 threads shared by every instance, so bulk all-user group assignments run
     * asynchronously and at most 15 run at once.
     */
    private static final ThreadPool ADD_USER_POOL = ThreadPools.newFixedThreadPool("LIC_ADD_USER_POOL", 15);

    @Override
    public void addUserAllUserLicGroup(List<Long> userIds) {
        if (!isUserLicenseEnabled()){
            return;
        }
        if (userIds == null || userIds.isEmpty()) return;
        LOG.info("addUserAllUserLicGroup userIds- " + userIds);

        // 缓存的全员组信息
        List<HashMap<String, Object>> allUserLicGroup = (List<HashMap<String, Object>>) loadCachedData("alluserlicegroup");

        // A set, so a group listed twice in the cache is passed to the worker only once.
        Set<Long> groupIdSet = new HashSet<>(2);
        for (Object group : allUserLicGroup) {
            // Each cached entry is a map whose "fbasedataid" value is itself a map carrying the
            // group "id".
            groupIdSet.add(Long.valueOf(((Map) ((Map) group).get("fbasedataid")).get("id").toString()));
        }

        AddUserLicGroupThread thread = new AddUserLicGroupThread(userIds, groupIdSet.toArray(new Long[0]));
        // Fire-and-forget: the method never waits for the worker, so errors in the assignment
        // never reach the caller.
        ADD_USER_POOL.execute(thread);
    }

    @Override
    public boolean isSingleOrgManageMode() {
        int group = 0;
        int modeType = getModeType();
        if(modeType == 1){
            return true;
        }
        if(modeType != 4){
            return false;
        }
        Object enableMultiOrg = SystemParamServiceHelper.loadPublicParameterFromCache("enablemultiorg");
        // True only when the parameter is the Boolean false. A null value, an empty string,
        // Boolean true or any other type all give false.
        return enableMultiOrg == null || enableMultiOrg instanceof String && StringUtils.isEmpty((String)enableMultiOrg)?false:(enableMultiOrg instanceof Boolean && !(Boolean)enableMultiOrg?true:false);
    }
    
    @Override
    public List<LicenseError> addUserGroupById(Set<Long> userIds, Set<Long> groupIds, Long legalPersonID) {
        return UserLicGroupUtil.addUserGroupsById(userIds, groupIds, legalPersonID);
    }

    @Override
    public List<LicenseError> deleteUserGroupById(Set<Long> userIds, Set<Long> groupIds, Long legalPersonID) {
        return UserLicGroupUtil.deleteUserGroupByGroupId(userIds, groupIds, legalPersonID);
    }

    @Override
    public Map<Long, Integer> getUsedQuantityByGroups(List<Long> groupIds) {
        if (groupIds == null || groupIds.isEmpty()) {
            return Collections.emptyMap();
        }
        boolean isHighAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
        boolean isCtrlAmountIgnoreTime = LicenseCache.isCtrlAmountIgnoreTime();
        boolean isSaas = Boolean.parseBoolean(getPubTenantType());
        // The merge function keeps the first value, so duplicate ids in the input list do not make
        // toMap throw.
        Map<Long, Integer> assignmentResult = groupIds.stream().collect(Collectors.toMap(Function.identity(), r->0, (a, b)->a));
        DynamicObjectCollection qd = QueryServiceHelper.query("lic_license",
                "lic_licensedetail.group.id,lic_licensedetail.group.type, lic_licensedetail.assignedCount", null);
        if (CollectionUtils.isEmpty(qd)) {
            return assignmentResult;
        }
        Set<Long> perLicGroupIds = new HashSet<>(groupIds.size());
        for (DynamicObject d : qd) {
            Long groupId = d.getLong("lic_licensedetail.group.id");
            // The query has no filter and returns every license detail row, so rows for groups not
            // asked about are dropped here.
            if(!groupIds.contains(groupId)) continue;
            if ("1".equals(d.getString("lic_licensedetail.group.type"))) {
                perLicGroupIds.add(groupId);
            }
            // When a group has several detail rows, the last row read overwrites the earlier
            // counts.
            assignmentResult.put(groupId, d.getInt("lic_licensedetail.assignedCount"));
        }
        // Only in high-availability mode are type "1" group counts replaced. The replacement comes
        // from account assignment totals when amount control ignores time or the tenant is SaaS,
        // otherwise from the user-relation engine.
        if (isHighAvailabilityMode) {
            if(isCtrlAmountIgnoreTime || isSaas){
                //高可用模式，控制数量时不区分时间或租户类型标记为真
                assignmentResult.putAll(LicenseGroupUtil.getCurAccountAssignByGroupIds(perLicGroupIds.stream().map(String::valueOf).collect(Collectors.toList())));
            }else{
                //高可用模式，按用户分配关系计算分配数
                assignmentResult.putAll(LicenseUserRelEngine.getLicAllocateNumberByGroupIds(new ArrayList<>(perLicGroupIds)));
            }
        }
        return assignmentResult;
    }

    @Override
    public Object getLicenseConfig() {
        return LicenseConfigHelper.getLicenseConfigImpl();
    }

    @Override
    public String getLicenseConfig(String fileName) {
        return LicenseConfigHelper.getLicenseConfig(fileName);
    }

    @Override
    public List<Map<String, String>> getProdInfosByGroup(String groupNumber) {
        if (groupNumber == null)
            return Collections.emptyList();
        List<Map<String, String>> result = new ArrayList<>(2);
        QFilter filter = new QFilter("lic_licensedetail.group.number", "=", groupNumber);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("lic_license",
                "softwarename,type,prodinstcode,product,productno,softwarecode,expdate,productversion,prodid",
                new QFilter[]{filter});
        Set<Map.Entry<Object, DynamicObject>> es = map.entrySet();
        for (Map.Entry<Object, DynamicObject> e : es) {
            DynamicObject db = e.getValue();
            Map<String, String> m = new HashMap<>(16);
            m.put("prodInstCode", db.getString("prodinstcode"));
            String softwarename = db.getString("softwarename");
            m.put("softwarename", softwarename);
            m.put("productID", db.getString("product"));
            m.put("productNo", db.getString("productno"));
            m.put("softwareCode", db.getString("softwarecode"));
            
            // A new formatter is built for each record, and no formatter instance is shared.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = db.getDate("expdate");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            
            
            m.put("expdate", sdf.format(db.getDate("expdate")));
            // Expiry years before 2099 are shown as the date itself, later ones as the localized
            // "unlimited" label. Example: 2030-06-30 shows "2030-06-30", 2099-12-31 shows the
            // label.
            if (calendar.get(Calendar.YEAR)<2099) {
            	m.put("expdateDes", sdf.format(db.getDate("expdate")));
            }else {
            	m.put("expdateDes",ResManager.loadKDString("不限", "LicenseServiceImpl_129", "bos-mservice-license", new Object[0]));
            }
            m.put("type", db.getString("type"));
            m.put("productversion", db.getString("productversion"));
            
            // Default localized product name, replaced by a second one when softwarename starts
            // with the given saas prefix.
            String productName = ResManager.loadKDString("苍穹", "LicenseServiceImpl_116", "bos-mservice-license", new Object[0]);
            if (softwarename.startsWith("kingdee eas nextcloud saas")) {
                productName = ResManager.loadKDString("星瀚", "LicenseServiceImpl_117", "bos-mservice-license", new Object[0]);
            }
            m.put("productName", productName);

            String prodid = "";

            // A fixed prodid is used for this one software name, but a non-null prodid reference
            // on the record always takes precedence.
            if(softwarename.equals("kingdee cloud 5.0 for education")) {
                prodid="1I6COPY94UBO";
            }
            DynamicObject prodiddy = db.getDynamicObject("prodid");
            if (prodiddy!=null) {
                prodid = prodiddy.getPkValue().toString();
            }
            m.put("prodid", prodid);
            result.add(m);
        }
        return result;
    }

    @Override
    public boolean isXkSuperKit() {
        int modeType = LicenseServiceHelper.getModeType();
        boolean xkSupplier = 4 == modeType || 2 == modeType ;
        if(!xkSupplier){
            return false;
        }
        String productVersion0 = null;
        List<Map<String, String>> prodInfos = LicenseServiceHelper.getProductInfos();
        if(!kd.bos.util.CollectionUtils.isEmpty(prodInfos)){
            for(Map<String, String> m : prodInfos){
                String productversion = m.get("productversion");
                String prodid = m.get("prodid");
                if("2D3=SA5XL/93".equals(prodid) || "2D3=SA5XL/92".equals(prodid)){
                    // If several products match, the last one in the list decides the version.
                    productVersion0 = productversion;
                }
            }
        }
        return "2.6".equals(productVersion0);
    }
    
    /**
     * Compares against 999999, the total that getSubscribedGroupInfo also treats as unlimited.
     */
    private boolean isUnlimitedTotal(Long groupId) {
    	int totalNumber = getTotalNumber(groupId);
    	if(999999 == totalNumber) {
    		return true;
    	}else {
    		return false;
    	}
    }

    @Override
    public boolean isIsv(String entityTypeId) {
        if (StringUtils.isBlank(entityTypeId)) return false;
        String isv = "";
        DynamicObject dbFormmeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "number,isv",
                new QFilter[]{new QFilter("number", "=", entityTypeId)});
        if (dbFormmeta != null) isv = dbFormmeta.getString("isv");
        return checkIsvFlag(isv);
    }

    @Override
    public Map<Long, LicenseGroupInfo> getSubscribedGroupInfo(List<Long> groupIds) {
        Map<Long, LicenseGroupInfo> licenseGroupInfoMap = new HashMap<>(CollectionUtils.isEmpty(groupIds) ? 16 : groupIds.size());
        DynamicObjectCollection dbCollection = QueryServiceHelper.query("lic_license", "lic_licensedetail.group.id," +
                "lic_licensedetail.group.type,lic_licensedetail.group.name," +
                "lic_licensedetail.totalcount,lic_licensedetail.assignedcount", null);
        if (CollectionUtils.isEmpty(dbCollection)) {
            return licenseGroupInfoMap;
        }
        // Ids of type "1" groups, whose used and remaining counts are recomputed from user
        // assignments after the main loop.
        Set<Long> hwCloudGroupIds = new HashSet<>(licenseGroupInfoMap.size());
        String unlimited = ResManager.loadKDString("不限", "LicenseServiceImpl_129", "bos-mservice-license", new Object[0]);
        for (DynamicObject row : dbCollection) {
            Long groupId = row.getLong("lic_licensedetail.group.id");
            //不在入参里，跳过计算
            if (!CollectionUtils.isEmpty(groupIds) && !groupIds.contains(groupId)) {
                continue;
            }
            String groupType = row.getString("lic_licensedetail.group.type");
            if ("1".equals(groupType)) {
                hwCloudGroupIds.add(groupId);
            }
            // computeIfAbsent reuses the object when a group has several detail rows, so the last
            // row's values win.
            LicenseGroupInfo licenseGroupInfo = licenseGroupInfoMap.computeIfAbsent(groupId, g -> new LicenseGroupInfo());
            licenseGroupInfo.setId(groupId);
            licenseGroupInfo.setName(row.getString("lic_licensedetail.group.name"));
            licenseGroupInfo.setType(groupType);
            
            long total_count = 0;
            long assigned_count = 0;
            long remain_count = 0;
            // Group 16 is counted in messages, so its total is scaled by 10000 and its usage comes
            // from the message center's successful send count. Example: total 5 gives 50000, and
            // 12000 sent leaves 38000.
            if("16".equals(String.valueOf(groupId))) {
            	// 短信单位是万条
            	total_count = row.getLong("lic_licensedetail.totalcount")*10000; // 总授权数
            	Long successSum = ((IMessageCenterService) ServiceFactory.getService(IMessageCenterService.class)).getSmsUsingQuantitySummary().getSuccessSum();// 已用
            	if(null != successSum) {
            		assigned_count = successSum;
            	}
            	remain_count = total_count-assigned_count;// 可用
            	if(remain_count<0) {
            		remain_count=0;
            	}
            }else {
            	// 其它
            	total_count = row.getLong("lic_licensedetail.totalcount");// 总授权数
            	assigned_count = row.getLong("lic_licensedetail.assignedcount");// 已分配
            	// Remaining seats never go below zero, even when more are assigned than licensed.
            	remain_count = total_count-assigned_count;// 可用
            	if(remain_count<0) {
            		remain_count=0;
            	}
            }
            
            
            
            licenseGroupInfo.setTotalCount(total_count);
            licenseGroupInfo.setUsedCount(assigned_count);
            licenseGroupInfo.setRemainCount(remain_count);

            // A total of 999999 is shown as the unlimited label with "-" for used. All other
            // totals get empty display strings, so callers fall back to the numbers.
            boolean isUnlimited = 999999L == total_count;
            licenseGroupInfo.setUDD(isUnlimited);
            licenseGroupInfo.setTotalCountStr(isUnlimited?unlimited:"");
            licenseGroupInfo.setUsedCountStr(isUnlimited?"-":"");
            licenseGroupInfo.setRemainCountStr(isUnlimited?unlimited:"");
        }
        // Called even when no type "1" groups were found. Only groups present in its result get
        // their counts replaced.
        Map<Long, Integer> hwGroupAssignedResult = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(new ArrayList<>(hwCloudGroupIds));
        for (Map.Entry<Long, LicenseGroupInfo> entry : licenseGroupInfoMap.entrySet()) {
            Integer assignedVal = hwGroupAssignedResult.get(entry.getKey());
            if (assignedVal != null) {
                Long assignedCount = Long.parseLong(String.valueOf(assignedVal));
                LicenseGroupInfo licenseGroupInfo = entry.getValue();
                // Remaining is recomputed from the stored total, so for group 16 it would use the
                // scaled total.
                long remainCount = licenseGroupInfo.getTotalCount() - assignedCount ;
                if(remainCount < 0) remainCount = 0;
                licenseGroupInfo.setUsedCount(assignedCount);
                licenseGroupInfo.setRemainCount(remainCount);
            }
        }
        return licenseGroupInfoMap;
    }

    @Override
    public FormShowParameter buildNoticeFormShowParameter(String title, List<String> details) {
        FormShowParameter noticeTips = shouldUseModalNotice(null) ? createModalFormParameter() : createNoticeFormParameter();
        noticeTips.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isBlank(title)) {
            // A blank title is replaced by a localized default message about the missing license.
            title = ResManager.loadKDString("没有许可，请联系管理员。", "LicenseServiceImpl_166", "bos-mservice-license",
                    new Object[0]);
        }
        noticeTips.setCustomParam("cancelmessage", title);
        // The messages parameter is set only when there are details, so the form never receives an
        // empty list.
        if (!CollectionUtils.isEmpty(details)) {
            noticeTips.setCustomParam("messages", details);
        }
        return noticeTips;
    }

    @Override
    public LicenseControl getLicCtrlFromCurrVersion(String bizAppID, String bizObjID) {
        return getLicenseControlFromConfig(bizAppID, bizObjID, "curr");
    }

    @Override
    public LicenseControl getLicCtrlFromLatestVersion(String bizAppID, String bizObjID) {
        return getLicenseControlFromConfig(bizAppID, bizObjID, "latest");
    }

    /**
     * Builds the control info for the configuration key formed by concatenating the two ids, for
     * example "app" + "obj" gives "appobj". The version string selects current or latest config.
     */
    private LicenseControl getLicenseControlFromConfig(String bizAppID, String bizObjID, String version) {
        String licenseConfigKey = bizAppID + bizObjID;
        String groupAndModule = "curr".equals(version) ?
                LicenseConfigUtil.getCurrLicenseConfig(licenseConfigKey) : LicenseConfigUtil.getLatestLicenseConfig(licenseConfigKey);
        LicenseControl licenseControl = new LicenseControl(bizAppID, bizObjID);
        Set<LicenseConstrainedSituation> licenseConstrainedSituations = licenseControl.getLicenseConstrainedSituation();
        // A blank config string or one that parses to no entries gives a control with no
        // situations.
        if (StringUtils.isBlank(groupAndModule)) {
            return new LicenseControl(bizAppID, bizObjID);
        }
        Map<String, String> groupIdAndModuleNum = LicenseConfigUtil.analysisGroupAndModuleFromConfigCacheStr(groupAndModule);
        if (CollectionUtils.isEmpty(groupIdAndModuleNum)) {
            return new LicenseControl(bizAppID, bizObjID);
        }
        // Group and module name lookups are loaded once, before the loop, not once per entry.
        Map<String, kd.bos.license.bean.LicenseGroupInfo> configMap = LicenseGroupUtil.getLicenseGroupInfos(null);
        Map<String, String> licenseModuleNameMap = LicenseModuleUtil.getAllLicenseModuleName();
        for (Map.Entry<String, String> entry : groupIdAndModuleNum.entrySet()) {
            try {
                LicenseConstrainedSituation licenseConstrainedSituation = new LicenseConstrainedSituation();
                LicenseGroup licenseGroup = new LicenseGroup();
                licenseConstrainedSituation.setLicenseGroup(licenseGroup);
                // The situation is added before its group is filled in. An entry whose group id
                // cannot be parsed is logged but still leaves its situation in the set.
                licenseConstrainedSituations.add(licenseConstrainedSituation);
                String groupId = entry.getKey();
                kd.bos.license.bean.LicenseGroupInfo licenseGroupInfo1 = configMap.get(groupId);
                // A group not found in the configured groups uses the raw id string as its id,
                // number and name.
                if (null == licenseGroupInfo1) {
                    licenseGroup.setGroupId(Long.parseLong(groupId));
                    licenseGroup.setGroupNumber(groupId);
                    licenseGroup.setGroupName(groupId);
                } else {
                    licenseGroup.setGroupId(Long.parseLong(licenseGroupInfo1.getId()));
                    licenseGroup.setGroupNumber(licenseGroupInfo1.getNumber());
                    ILocaleString groupName = licenseGroupInfo1.getName();
                    if (null != groupName) {
                        // 优先使用当前语言版本的信息.当前语言版本不存在的使用简体中文.
                        licenseGroup.setGroupName(StringUtils.isBlank(groupName.getLocaleValue()) ?
                                groupName.getLocaleValue_zh_CN() : groupName.getLocaleValue());
                    }
                }
                String moduleNumber = entry.getValue();
                // Entries with no module number keep their group but have no module set.
                if (StringUtils.isBlank(moduleNumber)) {
                    continue;
                }
                LicenseModule licenseModule = new LicenseModule();
                String moduleName = licenseModuleNameMap.get(moduleNumber);
                // An unknown module number is also used as its display name.
                if (null == moduleName) {
                    licenseModule.setModuleNumber(moduleNumber);
                    licenseModule.setModuleName(moduleNumber);
                } else {
                    licenseModule.setModuleNumber(moduleNumber);
                    licenseModule.setModuleName(moduleName);
                }
                licenseConstrainedSituation.setLicensemodule(licenseModule);
            } catch (Exception e) {
                LOG.error("getLicCtrlFromCurrVersion erro. groupIdAndModuleNum is " + entry, e);
            }
        }
        return licenseControl;
    }

    @Override
    public List<String> getHuaWeiCodes() {
        Map<String, List<HuaWeiAuthSnapshot>> authSnapshotMap = LicenseCache.getHuaWei(false);
        List<String> huaweiAuthCodeList = new ArrayList<>(8);
        Date now = new Date();
        Collection<List<HuaWeiAuthSnapshot>> allHuaWeiAuthCodeSnapshot = authSnapshotMap.values();
        if (CollectionUtils.isEmpty(allHuaWeiAuthCodeSnapshot)) {
            return Collections.emptyList();
        }
        for (List<HuaWeiAuthSnapshot> perGroupAuthSnapshot : allHuaWeiAuthCodeSnapshot) {
            for (HuaWeiAuthSnapshot perAuthSnapshot : perGroupAuthSnapshot) {
                if (null == perAuthSnapshot) {
                    continue;
                }
                Date beginDate = perAuthSnapshot.getBeginDate();
                Date endDate = perAuthSnapshot.getEndDate();
                if (null == beginDate || null == endDate) {
                    continue;
                }
                // Both bounds are strict, so a snapshot that begins or ends exactly now is
                // excluded.
                if (beginDate.before(now) && endDate.after(now)) {
                    huaweiAuthCodeList.add(perAuthSnapshot.getAuthCode());
                }
            }
        }
        return huaweiAuthCodeList;
    }

    @Override
    public Set<LicenseControlPolicy> getLicControlPolicy() {
        // A new set is built on each call, so callers can change it without affecting other calls.
        // It always holds only MODULE.
        Set<LicenseControlPolicy> licenseControlPolicySet = new HashSet<>(1);
        licenseControlPolicySet.add(LicenseControlPolicy.MODULE);
        return licenseControlPolicySet;
    }

    @Override
    public LicenseCheckResult checkLicenseModulesAndValid(String appIdOrModuleNum) {
        LOG.debug("LicenseServiceImpl.checkLicenseModules() bizAppId : " + appIdOrModuleNum);
        // Starts as unlicensed with an empty message. Every refusal path fills in the message, and
        // success leaves it empty.
        LicenseCheckResult licenseCheckResult = new LicenseCheckResult(Boolean.FALSE, "");
        if (LicenseDefauleDataUtil.isKitModule(appIdOrModuleNum)) {
            licenseCheckResult.setHasLicense(Boolean.TRUE);
            return licenseCheckResult;
        }
        Set<String> checkModule = new HashSet<>(1);
        checkModule.add(appIdOrModuleNum);
        boolean stopModule = LicenseCache.isStopModules(checkModule);
        if (stopModule) {
            licenseCheckResult.setHasLicense(Boolean.FALSE);
            licenseCheckResult.setMsg(ResManager.loadKDString("您的产品权益因退货/换货/重新注册已失效，请使用有效许可或重新购买。" +
                            "如需支持，请联系您的客户经理或拨打示例公司官方热线：4000-000-000。",
                    "LicenseServiceImpl_168", "bos-mservice-license", new Object[0]));
            return licenseCheckResult;
        }
        Set<String> licenseModules = getLicenseModules();
        Map<String, String> licenseModuleMap = LicenseModuleUtil.getAllLicenseModuleName();
        String moduleName = licenseModuleMap.get(appIdOrModuleNum);
        if(StringUtils.isBlank(moduleName)){
            // Used when no name is registered for the id, so the refusal message still names the
            // module.
            moduleName = getDefaultModuleName(appIdOrModuleNum);
        }
        // A null or empty module set refuses every module that reaches this point.
        if (licenseModules == null || licenseModules.isEmpty() || !licenseModules.contains(appIdOrModuleNum)) {
            licenseCheckResult.setMsg(String.format(
                    ResManager.loadKDString("无“%1$s”应用模块许可，请联系管理员。",
                            "LicenseServiceImpl_119", "bos-mservice-license", new Object[0]), moduleName));
        } else {
            Map<String, List<Date[]>> moduleValidDateMap = LicenseCache.getLicenseModuleValidDateCache();
            String msg = getModuleValidMessage(appIdOrModuleNum, moduleName, moduleValidDateMap, new Date());
            // A blank validity message means the module is within a valid date range, and only
            // then is the result marked licensed.
            if (StringUtils.isBlank(msg)) {
                licenseCheckResult.setHasLicense(Boolean.TRUE);
            } else {
                licenseCheckResult.setMsg(msg);
            }
        }
        return licenseCheckResult;
    }
}
