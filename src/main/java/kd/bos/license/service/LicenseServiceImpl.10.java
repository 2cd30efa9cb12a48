/*
 * Answers license questions for the current tenant and account: whether the deployment is public,
 * which license groups and business apps are bought, which apps may be used, how many seats a
 * group has left, per-group details for IGA callers, and which license label to show. Seat counts
 * come either from direct SQL on the license detail and user-group tables or from
 * LicenseUserRelEngine, chosen by LicenseCache.isCtrlAmountIgnoreTime. Several answers are kept in
 * LicenseCacheMrg or LicGroupRuntimeLocalCache, and later calls read them from there. Remote MC
 * calls go through LicenseMCApiUtil and report failure as KDBizException.
 */
package kd.bos.license.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.license.LocalCache.LicGroupRuntimeLocalCache;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.bean.LicenseGroup4IGA;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.engine.SnapshotType;
import kd.bos.license.pojo.LicenseGeneralSnapshot;
import kd.bos.license.pojo.LicenseSnapshot;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseMCApiUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Holds no instance fields; each call works from the current RequestContext, the caches and the
 * database.
 */
public class LicenseServiceImpl implements ILicenseService {
    private static Log log = LogFactory.getLog(LicenseServiceImpl.class);
    private static final String OP_NAME = "opname";
    private static final String OP_DESCRIPTION = "opdescription";
    private static final String OP_TIME = "optime";
    private static final String USER_KEY = "user";
    private static final int BATCH_SIZE = 500;
    private static final String USER_LIC_GROUP_TABLE = "lic_userlicensegroup";

    /**
     * Returns "true" or "false" as a string, not the raw tenant type. The cache key includes the
     * tenant id, so each tenant has its own entry, and MC is asked only when that entry is blank.
     */
    @Override
    public String getPubTenantType() {
        // 公有云标识
        String key = "tenant_type_" + RequestContext.get().getTenantId();
        String type = "tenant_type";
        String result = LicenseCacheMrg.getCache(key, type);
        if (StringUtils.isBlank(result)) {
            try {
                result = queryTenantTypeFromMc();
            } catch (Exception e) {
                log.error(String.format("获取环境部署方式异常，%s", e.getMessage()), e);
            }
            // Any value other than "public" maps to "false", including the null left when the MC
            // call throws, and that value is cached in the same way as a real answer.
            if ("public".equals(result)) {
                result = Boolean.TRUE.toString();
            } else {
                result = Boolean.FALSE.toString();
            }
            LicenseCacheMrg.putCache(key, type, result);
        }
        return result;
    }

    /**
     * 通知MC更新许可
     */
    private void notifyMcUpdateLicense() {
        // The tenant id, cluster name and URL built here feed only the log messages; the request
        // itself is made by LicenseMCApiUtil.notifyMcUpdateLicFile, which takes no arguments.
        String tenantId = RequestContext.get().getTenantId();
        Map<String, Object> param = new HashMap<>();
        param.put("tenantId", tenantId);
        // 当前环境编号
        param.put("envNumber", System.getProperty("clusterName"));

        String mcUrl = System.getProperty("mc.server.url");
        String getApi = mcUrl + "/kapi/app/mc/updateLicensefromEASCloud";

        String rtn = null;
        try {
            rtn = LicenseMCApiUtil.notifyMcUpdateLicFile();
            Object resultCode = JSON.parseObject(rtn).get("errorcode");
            // Success requires errorcode 100; a missing code or any other number throws. That
            // throw is caught by the catch below, so a bad code writes two error logs before the
            // same KDBizException is thrown again.
            if (resultCode == null || Integer.parseInt(resultCode.toString()) != 100) {
                log.error(String.format("调用MC接口更新许可时异常，接口CODE为：%s, 请求地址为：%s，请求参数为：%s，返回值为：%s",
                        resultCode, getApi,
                        JSON.toJSONString(param), rtn));
                throw new KDBizException(ResManager.loadKDString("从MC获取服务部署方式异常", "LicenseServiceImpl_80", "bos-mservice-license"));
            }
        } catch (Exception e) {
            log.error(String.format("调用MC接口更新许可时异常, 请求地址为：%s，请求参数为：%s，返回值为：%s",
                    getApi, JSON.toJSONString(param), rtn));
            throw new KDBizException(ResManager.loadKDString("从MC获取服务部署方式异常", "LicenseServiceImpl_80", "bos-mservice-license"));
        }
    }

    /**
     * 同步获取在MC登记的tenantType
     *
     * @return 环境部署方式
     */
    private String queryTenantTypeFromMc() {
        // As in the notify call, param and getApi only feed the log messages;
        // LicenseMCApiUtil.getEncryptLicFileFromMc makes the request.
        String tenantId = RequestContext.get().getTenantId();
        Map<String, Object> param = new HashMap<>();
        param.put("tenantId", tenantId);

        String mcUrl = System.getProperty("mc.server.url");
        String getApi = mcUrl + "/kapi/app/mc/getlicensebytenantid";

        param.remove("envNumber");
        String rtn = null;
        try {
            rtn = LicenseMCApiUtil.getEncryptLicFileFromMc();

            // code=100 成功
            JSONObject value = JSON.parseObject(rtn);
            Integer resultCode = value.getInteger("errorcode");
            // Only errorcode 100 goes on. The data may arrive encrypted and is decoded before it
            // is parsed as a JSON array. Only the first element's content.tenantType is read: data
            // [{content:{tenantType:"public"}}] yields "public".
            if (resultCode != null && Integer.parseInt(resultCode.toString()) == 100) {
                // 返回值，data = [{content: {fieldName: fieldValue},..}]
                String data = String.valueOf(value.get("data"));
                if (Encrypters.isEncrypted(data)) {
                    data = Encrypters.decode(data);
                }
                JSONArray jsonArray = JSON.parseArray(data);
                if (!CollectionUtils.isEmpty(jsonArray)) {
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    JSONObject content = jsonObject.getJSONObject("content");
                    // 环境部署方式
                    String tenantTypeResult = content.getString("tenantType");
                    if (StringUtils.isNotBlank(tenantTypeResult)) {
                        return tenantTypeResult;
                    }
                }
            }
            // Reached when the code is not 100, the array is empty or tenantType is blank; each
            // case logs and then reaches the exception at the end.
            log.error(String.format("从MC下载许可时异常,接口code为：%s, 请求地址为：%s，请求参数为：%s，返回值为：%s",
                    resultCode, getApi,
                    JSON.toJSONString(param), rtn));
        } catch (Exception e) {
            // A parse error or a missing content object lands here. The method never returns null:
            // it either returns a non-blank type or throws.
            log.error(String.format("从MC下载许可时异常, 请求地址为：%s，请求参数为：%s，返回值为：%s",
                    getApi, JSON.toJSONString(param), rtn));
        }
        throw new KDBizException(ResManager.loadKDString("从MC获取服务部署方式异常", "LicenseServiceImpl_80", "bos-mservice-license"));
    }

    /**
     * Reads one key from the cached parameters of a fixed app id, with view type "15", the
     * parameter root org and account book 0. Returns null when no parameter map is cached or the
     * key is absent.
     */
    private static Object getAppParamValue(String paramKey) {
        String appid = "83bfebc8000037ac";
        AppParam appParam = new AppParam();
        appParam.setAppId(appid);
        appParam.setViewType("15");
        appParam.setOrgId(((IParameterHelperService) ServiceSvcFactory
                .getService(IParameterHelperService.class)).getParamRootOrgId());
        appParam.setActBookId(0L);
        Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        if (paramMap == null) {
            return null;
        }
        return paramMap.get(paramKey);
    }

    private static boolean getBooleanAppParam(String paramKey) {
        Object value = getAppParamValue(paramKey);
        // A missing key reads as false; any other value is compared as text, so only "true" in any
        // letter case gives true.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    private static boolean isPermToLicEnabled() {
        return getBooleanAppParam("enablepermtolic");
    }

    private static boolean isAutoAssignAllUserLicEnabled() {
        return getBooleanAppParam("autoassignalluserlic");
    }

    /**
     * Maps each group id to its zh_CN name for every group that has a license detail with a
     * positive total count. A group with several such detail rows keeps one entry, because later
     * rows overwrite the same key.
     */
    @Override
    public Map<Long, String> getHasBoughtLicGroup() {
        Map<Long, String> map = new HashMap<>(32);
        String sql = "SELECT g.FID ID, gl.fNAME NAME FROM T_LIC_GROUP g" +
                " INNER JOIN T_LIC_GROUP_L gl ON ( gl.FID = g.FID AND gl.FLOCALEID = 'zh_CN' )" +
                " INNER JOIN T_LIC_LICENSEDETAIL ld ON ld.FGROUPID = g.fid" +
                " WHERE ld.ftotalCount > 0";
        try (DataSet dataSet = DB.queryDataSet("LicenseServiceImpl.getHasBoughtRegLicGroup", DBRoute.base, sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                map.put(row.getLong("ID"), row.getString("NAME"));
            }
            // For product versions 0.1, 1.0 and 1.5, names are replaced by those from
            // LicenseGroupUtil.getLicenseGroupV1, matched on the id as a string. Groups absent
            // from that map keep their database name, and no groups are added.
            Map<String, String> productInfoMap = getProductInfo();
            // 特定产品版本使用V1许可分组名称
            String productVersion = productInfoMap.get("productversion");
            if (productVersion == null) {
                return map;
            }
            if (productVersion.equals("0.1") || productVersion.equals("1.0") || productVersion.equals("1.5")) {
                Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroupV1("1");
                for (Long key : map.keySet()) {
                    if (!licenseGroup.containsKey(key.toString())) {
                        continue;
                    }
                    map.put(key, licenseGroup.get(key.toString()));
                }
            }
        } catch (Exception exception) {
            // Any failure, including in the product lookup, is logged and the map built so far is
            // returned, so callers can get a partial or empty map rather than an exception.
            log.error("LicenseServiceImpl.getHasBoughtLicGroup method error", exception);
        }
        return map;
    }

    /**
     * Collects the distinct bizapp values of lic_appgroup rows whose licgroup is one of the bought
     * group ids. Returns an empty mutable set when nothing matches.
     */
    @Override
    public Set<String> getHasBoughtBizApp() {
        Map<Long, String> licGroupMap = getHasBoughtLicGroup();
        QFilter boughtBizAppFilter = new QFilter("licgroup", "in", licGroupMap.keySet());
        DynamicObjectCollection boughtBizApps = QueryServiceHelper.query("lic_appgroup", "bizapp", new QFilter[]{boughtBizAppFilter});
        if (boughtBizApps == null || boughtBizApps.isEmpty()) {
            return new HashSet<>(0);
        }
        Set<String> boughtBizAppSet = new HashSet<>(boughtBizApps.size());
        for (DynamicObject dynamicObject : boughtBizApps) {
            boughtBizAppSet.add(dynamicObject.getString("bizapp"));
        }
        return boughtBizAppSet;
    }

    /**
     * Available apps are the union of the whitelisted apps and the bought apps. The set is cached
     * as JSON under a key built from the account id, not the tenant id.
     */
    @Override
    public Set<String> getAvailableApps() {
        String type = LicenseCacheMrg.getType4AvailableApp();
        String key = "AvailableApp" + RequestContext.get().getAccountId();
        String value = LicenseCacheMrg.getCache(type, key);
        if (StringUtils.isNotBlank(value)) {
            return SerializationUtils.fromJsonString(value, Set.class);
        }
        // With an empty whitelist the bought apps are returned directly and nothing is cached, so
        // each call repeats the queries until a whitelist row exists.
        DynamicObjectCollection whiteApps = QueryServiceHelper.query("lic_appwhitelist", "bizapp", null);
        if (whiteApps == null || whiteApps.isEmpty()) {
            return getHasBoughtBizApp();
        }
        Set<String> whiteAppSet = new HashSet<>(whiteApps.size());
        for (DynamicObject dynamicObject : whiteApps) {
            whiteAppSet.add(dynamicObject.getString("bizapp"));
        }
        whiteAppSet.addAll(getHasBoughtBizApp());
        LicenseCacheMrg.putCache(type, key, SerializationUtils.toJsonString(whiteAppSet));
        return whiteAppSet;
    }

    /**
     * A null id yields 0; a non-numeric id makes Long.valueOf throw NumberFormatException.
     */
    @Override
    public int getRemainNumber(Object groupId) {
        log.info("LicenseServiceImpl.getRemainNumber() - groupId : " + groupId);
        if (groupId == null) {
            return 0;
        }

        Long licGroupId = Long.valueOf(groupId.toString());
        Integer remainCount = 0;
        // 按总数减去已分配数计算
        if (!LicenseCache.isCtrlAmountIgnoreTime()) {
            Map<Long, Integer> groupUsedMap = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(Collections.singletonList(licGroupId));
            return this.getTotalNumber(groupId) - groupUsedMap.get(licGroupId);
        }
        // Otherwise the result is the stored fremaincount minus the users whose relation to the
        // group has fsyncstatus '2', floored at zero. For example, fremaincount 10 with 12 such
        // users gives 0, and with 7 users gives 3.
        String querySql = "select fremaincount from t_lic_licensedetail where fgroupid = ? ";
        Object[] _paramValue = new Object[]{licGroupId};
        // Each result-set callback keeps the value of the last row read, and yields 0 when the
        // query returns no row.
        remainCount = (Integer)DB.query(DBRoute.base, querySql, _paramValue, rs -> {
            int value = 0;
            while(rs.next()) {
                value = rs.getInt("fremaincount");
            }
            return value;
        });
        querySql = "select count(1) ucount from t_lic_userlicensegroup where fgroupid = ? and fsyncstatus = '2' ";
        _paramValue = new Object[]{licGroupId};
        final Integer usedCount = (Integer)DB.query(DBRoute.base, querySql, _paramValue, rs -> {
            int value = 0;
            while(rs.next()) {
                value = rs.getInt("ucount");
            }
            return value;
        });
        int tmpVar = remainCount - usedCount;
        return tmpVar > 0 ? tmpVar : 0;
    }

    @Override
    public int getRemainNumberByNumber(String groupIdOrNumber) {
        // -1 marks an unresolved group. The input is first tried as a numeric id, otherwise looked
        // up as an uppercased group number, so "abc01" and "ABC01" resolve alike; an unknown
        // number returns 0.
        long groupId = -1L;
        try {
            groupId = Long.parseLong(groupIdOrNumber);
        } catch (NumberFormatException e) {
            Map<String, String> allgroupNumberandId = LicenseGroupUtil.getAllLicGroupNumberAndId();
            String groupIdByAllGroupCache = allgroupNumberandId.get(groupIdOrNumber.toUpperCase());
            if (groupIdByAllGroupCache != null) {
                groupId = Long.parseLong(groupIdByAllGroupCache);
            }
        }

        if (groupId == -1L) {
            return 0;
        } else {
            log.info("LicenseServiceImpl.getRemainNumber() - groupId : " + groupId);
            // Groups returned by getAllGroupIdAndName("2") always use the stored-remaining count,
            // even when amounts are not controlled ignoring time; all other groups use total minus
            // allocated.
            Map<Long, String> productGroups = LicenseGroupUtil.getAllGroupIdAndName("2");
            Long licGroupId = groupId;
            Integer remainCount = 0;
            // 按剩余数量减去已同步用户数计算
            if (LicenseCache.isCtrlAmountIgnoreTime() || productGroups.containsKey(licGroupId)) {
                String querySql = "select fremaincount from t_lic_licensedetail where fgroupid = ? ";
                Object[] _paramValue = new Object[]{licGroupId};
                remainCount = (Integer)DB.query(DBRoute.base, querySql, _paramValue, (rs) -> {
                    int value = 0;

                    while(rs.next()) {
                        value = rs.getInt("fremaincount");
                    }

                    return value;
                });
                querySql = "select count(1) ucount from t_lic_userlicensegroup where fgroupid = ? and fsyncstatus = '2' ";
                _paramValue = new Object[]{licGroupId};
                final Integer usedCount = (Integer)DB.query(DBRoute.base, querySql, _paramValue, rs -> {
                    int value = 0;

                    while(rs.next()) {
                        value = rs.getInt("ucount");
                    }

                    return value;
                });
                // Same floor as in getRemainNumber: a negative difference is reported as 0.
                int tmpVar = remainCount - usedCount;
                return tmpVar > 0 ? tmpVar : 0;
            } else {
                Map<Long, Integer> groupUsedMap = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(Collections.singletonList(licGroupId));
                return this.getTotalNumber(licGroupId) - groupUsedMap.get(licGroupId);
            }
        }
    }

    /**
     * Looks groups up first in the runtime local cache, keyed by uppercase number. The rest are
     * rebuilt from the system snapshot and merged into that cache. Duplicate numbers in the input
     * collapse to one entry because numberSet is a set.
     */
    @Override
    public List<LicenseGroup4IGA> getLicenseGroupDetail(List<String> groupNumbers) {
        Map<String, LicenseGroup4IGA> groupCache = LicGroupRuntimeLocalCache.getLicGroupDetail();

        Set<String> numberSet = groupNumbers.stream().map(String::toUpperCase).collect(Collectors.toSet());
        List<LicenseGroup4IGA> groupList = new ArrayList<>(groupNumbers.size());
        if (groupCache != null) {
            Iterator<String> iterator = numberSet.iterator();
            while (iterator.hasNext()) {
                // Each cache hit gets its remain and assigned counts recomputed on every call
                // through its setters, so total 50 with 8 remaining sets assigned to 42. The hit
                // is then removed from numberSet, so only misses reach the snapshot step.
                String groupNumber = iterator.next();
                LicenseGroup4IGA group = groupCache.get(groupNumber);
                if (group != null) {
                    int total = group.getTotalCount();
                    int remain = getRemainNumberByNumber(groupNumber);
                    int assigned = total - remain;
                    group.setRemainCount(remain);
                    group.setAssignedCount(assigned);
                    groupList.add(group);
                    iterator.remove();
                }
            }
        }

        // When every number was found in the cache, the snapshot is not read.
        if (numberSet.isEmpty()) {
            return groupList;
        }

        /**
         * 当缓存中没有的时候取快照
         */
        LicenseGeneralSnapshot licenseGeneralSnapshot = LicenseSnapshotEngine.getSnapshotObj(SnapshotType.SYSTEM_SNAPSHOT, null);
        // Without a system snapshot the method returns an empty list.
        if (licenseGeneralSnapshot != null) {
            List<LicenseSnapshot> snapshotList = licenseGeneralSnapshot.getLicenseSnapshots();
            Map<String, LicenseGroup4IGA> licGroupMap = new HashMap<>(groupNumbers.size());
            for (LicenseSnapshot snapshot : snapshotList) {
                // Stopped snapshots, blank or unparsable license text, and licenses without
                // moduleDetails are skipped.
                if (snapshot.isStop()) {
                    continue;
                }
                String licenseOriginal = snapshot.getLicenseOriginal();
                if (StringUtils.isBlank(licenseOriginal)) {
                    continue;
                }
                JSONObject jsonObject = JSON.parseObject(licenseOriginal);
                if (null == jsonObject) {
                    continue;
                }
                JSONArray jsonArray = jsonObject.getJSONArray("moduleDetails");
                if (CollectionUtils.isEmpty(jsonArray)) {
                    continue;
                }
                for (Object details : jsonArray) {
                    JSONObject detailJson = (JSONObject) details;
                    String groupNumber = detailJson.getString("moduleName");
                    // moduleName must equal one of the uppercased request numbers exactly as
                    // written, before any trimming. The trimmed number is then mapped to the group
                    // id that both counts below use.
                    if (StringUtils.isBlank(groupNumber) || !numberSet.contains(groupNumber)) {
                        continue;
                    }
                    groupNumber = groupNumber.trim();
                    String groupId = LicenseGroupUtil.getAllLicGroupNumberAndId().get(groupNumber.toUpperCase());
                    if (StringUtils.isBlank(groupId)) {
                        continue;
                    }
                    int total = getTotalNumber(groupId);
                    // getRemainNumberByNumber receives the numeric id here, so it parses it
                    // directly and skips the number lookup.
                    int remain = getRemainNumberByNumber(groupId);
                    int assigned = total - remain;
                    Object beginDate = detailJson.get("beginDate");
                    Object endDate = detailJson.get("endDate");
                    // The entry in the returned list carries the lowercase number, while
                    // licGroupMap below is keyed by the number as matched.
                    LicenseGroup4IGA group4IGA = new LicenseGroup4IGA(groupNumber.toLowerCase(), total, assigned, remain, beginDate, endDate);

                    // A non-empty rentRange list adds one dated range per entry, and a missing
                    // count counts as 0; otherwise a single range spans the whole term with the
                    // total count. For example, rentRange [{count:5},{count:3}] adds ranges of 5
                    // and 3.
                    Object rentRangeObj = detailJson.get("rentRange");
                    boolean rentRangeIsEmpty = rentRangeObj == null || StringUtils.isBlank(rentRangeObj.toString())
                            || JSONObject.parseObject(rentRangeObj.toString(), List.class).isEmpty();
                    if (!rentRangeIsEmpty) {
                        List<Map<String, Object>> rentRangeList = JSONObject.parseObject(rentRangeObj.toString(), List.class);
                        for (Map<String, Object> rentRange : rentRangeList) {
                            Object rBeginDate = rentRange.get("beginDate");
                            Object rEndDate = rentRange.get("endDate");
                            Object countObj = rentRange.get("count");
                            group4IGA.addRangeDate(rBeginDate, rEndDate, countObj == null ? 0 : Integer.parseInt(countObj.toString()));
                        }
                    } else {
                        group4IGA.addRangeDate(beginDate, endDate, total);
                    }
                    groupList.add(group4IGA);
                    licGroupMap.put(groupNumber, group4IGA);
                }
            }
            // Cached entries are put last, so on a key clash the existing cached entry replaces
            // the one just built. The cache is replaced only when at least one snapshot group
            // matched.
            if (!licGroupMap.isEmpty()) {
                if (groupCache != null) {
                    licGroupMap.putAll(groupCache);
                }
                LicGroupRuntimeLocalCache.setLicGroupDetail(licGroupMap);
            }
            return groupList;
        }
        return Collections.emptyList();
    }

    @Override
    public String getLicenseType() {
        // Order of precedence: the isMC system property set to true always gives "", then a
        // non-blank watermark label, then the education label when softwarename matches that
        // edition string, else "".
        if (Boolean.getBoolean("isMC")) {
            return "";
        }
        String tempLicense = getTempLicenseLabel();
        if (!StringUtils.isBlank(tempLicense)) {
            return tempLicense;
        }
        Map<String, String> productInfo = getProductInfo();
        if (productInfo != null && "kingdee cloud 5.0 for education".equals(productInfo.get("softwarename"))) {
            return ResManager.loadKDString("教学版许可", "LicenseServiceImpl_130", "bos-mservice-license");
        }
        return "";
    }

    private boolean isTempLicense() {
        // True only when isTemLic is "1" and isShowWaterMark is not "0"; a blank isShowWaterMark
        // leaves the answer to isTemLic alone. For example, isTemLic "1" with isShowWaterMark "0"
        // gives false.
        Map<String, String> tempLicMap = LicenseCache.getTempLicenseCache();
        String temp_lic = tempLicMap.get("isTemLic");
        String isShowWaterMarkTemp = tempLicMap.get("isShowWaterMark");
        if ("1".equals(temp_lic) && !StringUtils.isBlank(isShowWaterMarkTemp) && "0".equals(isShowWaterMarkTemp)) {
            return false;
        } else {
            return "1".equals(temp_lic);
        }
    }

    /**
     * 水印展示的环境标签。
     * isShowWaterMark 为空或为 0 时不展示；sceneType 为空时，isTemLic 为 1 则展示临时许可；
     * 否则按 sceneType 展示：DEV 开发环境，SIT 集成测试环境，UAT 用户验收测试环境，TEMP 临时许可，其余不展示。
     */
    private String getTempLicenseLabel() {
        // Unlike isTempLicense, a blank isShowWaterMark suppresses the label here. The sceneType
        // match is exact and case-sensitive, so "dev" falls to the default and yields "".
        Map<String, String> tempLicMap = LicenseCache.getTempLicenseCache();
        String isShowWaterMarkTemp = tempLicMap.get("isShowWaterMark");
        String temp_lic = tempLicMap.get("isTemLic");
        if (!StringUtils.isBlank(isShowWaterMarkTemp) && !"0".equals(isShowWaterMarkTemp)) {
            String sceneType = tempLicMap.get("sceneType");
            if (StringUtils.isBlank(sceneType)) {
                return "1".equals(temp_lic) ? ResManager.loadKDString("临时许可", "LicenseServiceImpl_83", "bos-mservice-license") : "";
            }

            switch (sceneType) {
                case "TEMP":
                    return ResManager.loadKDString("临时许可", "LicenseServiceImpl_83", "bos-mservice-license");
                case "DEV":
                    return ResManager.loadKDString("开发环境", "LicenseServiceImpl_148", "bos-mservice-license");
                case "UAT":
                    return ResManager.loadKDString("用户验收测试环境", "LicenseServiceImpl_150", "bos-mservice-license");
                case "SIT":
                    return ResManager.loadKDString("集成测试环境", "LicenseServiceImpl_149", "bos-mservice-license");
                default:
                    return "";
            }
        } else {
            return "";
        }
    }

}
