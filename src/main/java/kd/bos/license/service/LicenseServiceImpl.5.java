/*
 * Answers license questions for the tenant and current user, picks the product record that fits
 * the deployment mode, counts rows in an entity table, and releases or registers users against
 * license groups. A group check runs in a fixed order: it records the access, looks up the group,
 * tests whether the group is stopped, applies a version shortcut, and only then runs the per-group
 * check. A refused result gets a cancel-form parameter attached. Releasing users reads their
 * lic_userlicensegroup rows first, because those rows are then deleted or marked released, and the
 * per-group counts taken from them hand the seats back in updateGroupRemainCount.
 */
package kd.bos.license.service;

import com.alibaba.fastjson.JSON;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.bean.UserIndex;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseLogUtil;
import kd.bos.license.util.LicenseProductUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserIndexUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Holds no instance fields; all state lives in the database and in caches reached through static
 * helpers.
 */
public class LicenseServiceImpl implements ILicenseService {

    /**
     * Entity name used to look up each user's fuid in addUsers2LicGroupDif.
     */
    private static final String BOS_USER = "bos_user";
    private static Log LOG = LogFactory.getLog(LicenseServiceImpl.class);

    /**
     * 判断当前用户所在组是否有授权,并写访问日志
     *
     * @param groupNumber    要检查的许可分组编码
     * @return 检查结果
     */
    public LicenseCheckResult checkPerformGroup(String groupNumber) {
        // A group check is not bound to a form, so these fixed ids stand in for the app and object
        // wherever recordUserAccess, writeLog and buildCancelParameter need them.
        String bizAppID = "virtuallyBizAppID";
        String bizObjID = "virtuallyBizObjID";
        // 记录访问日志
        recordUserAccess(bizAppID,bizObjID,Long.valueOf(RequestContext.get().getCurrUserId()));

        // queryOne returns null when no lic_group has this number, which the next branch treats as
        // a missing purchase.
        QFilter qFilter = new QFilter("number", "=", groupNumber);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("lic_group", "id,name", new QFilter[]{qFilter});
        if (dynamicObject == null) {
            //没有该分组，直接返回没有授权
            LOG.info("LicenseServiceImpl.checkPerformGroup:groupNumber=" + groupNumber);
            writeLog(bizAppID,bizObjID,true, String.format(ResManager.loadKDString("租户未购买“%1$s”许可。",
                    "LicenseServiceImpl_152", "bos-mservice-license", new Object[0]),groupNumber),
                    "info");
            // The refusal names the requested group number, and the cancel parameter built from
            // this result is stored on it as a string.
            LicenseCheckResult result = new LicenseCheckResult(Boolean.FALSE,
                    String.format(ResManager.loadKDString("请购买%1$s许可分组。", "LicenseServiceImpl_51", "bos-mservice-license", new Object[0]),groupNumber));
            result.setCancelFormShowParameter(buildCancelParameter(bizAppID,bizObjID,result,Boolean.FALSE).toString());
            return result;
        }
        Long groupID = dynamicObject.getLong("id");
        String name = dynamicObject.getString("name");

        LicenseCheckResult result = new LicenseCheckResult();
        // isStopGroups takes group ids as strings, so the single id is wrapped; for example, group
        // id 123 becomes the list ["123"].
        List list = new ArrayList(1);
        list.add(String.valueOf(groupID));

        // A stopped group is refused before the version shortcut and checkGroupLicense run, so no
        // later rule can grant it.
        if(LicenseCache.isStopGroups(list)){
            result.setHasLicense(false);
            result.setMsg(ResManager.loadKDString("您的产品权益因退货/换货/重新注册已失效，请使用有效许可或重新购买。如需支持，请联系您的客户经理或拨打示例公司官方热线：400-000-0000。", "LicenseServiceImpl_168", "bos-mservice-license", new Object[0]));

            writeLog(bizAppID, bizObjID, true,  ResManager.loadKDString("您的产品权益因退货/换货/重新注册已失效，请使用有效许可或重新购买。如需支持，请联系您的客户经理或拨打示例公司官方热线：400-000-0000。", "LicenseServiceImpl_168", "bos-mservice-license", new Object[0]), "info");
            result.setCancelFormShowParameter(buildCancelParameter(bizAppID,bizObjID,result,Boolean.FALSE).toString());
            return result;
        }

        // When getProductVersion returns "1.0", a group missing from the map from
        // getLicenseGroup(null) is granted at once with an empty message and no cancel parameter;
        // only groups found in that map go on to checkGroupLicense.
        if("1.0".equals(getProductVersion())) {
            if(!LicenseGroupUtil.getLicenseGroup(null).containsKey(String.valueOf(groupID))) {
                return new LicenseCheckResult(Boolean.TRUE,"");
            }
        }

        // 单独检查组
        result = checkGroupLicense(groupID, name, bizAppID, bizObjID, null, null);
        // The cancel parameter is attached only to refusals; a granted result from
        // checkGroupLicense is returned without one.
        if(!result.getHasLicense()) {
            result.setCancelFormShowParameter(buildCancelParameter(bizAppID, bizObjID, result, Boolean.FALSE).toString());
        }
        return result;
    }

    @Deprecated
    public LicenseCheckResult checkUserInBOSRunTimeGroup(Long userID) {

        LOG.info("LicenseServiceImpl.checkUserInBOSRunTimeGroup:userID=" + userID);

        // Refusal is the default; group 13 replaces it with getRunTimeGroupResult(13) only when
        // checkUserInGroup reports that the user has that group.
        LicenseCheckResult runTimeGroupResult = new LicenseCheckResult(Boolean.FALSE, ResManager.loadKDString("没有开发服务云分组许可，请联系管理员。", "LicenseServiceImpl_53", "bos-mservice-license", new Object[0]));
        if (checkUserInGroup(userID, Long.valueOf(13L)).getHasLicense()) {
            runTimeGroupResult = getRunTimeGroupResult(Long.valueOf(13L));
        }
        return runTimeGroupResult;
    }

    @Override
    public Map<String, String> getProductInfo() {
        List<Map<String, String>> productInfos = getProductInfos();
        // A null or empty product list yields an empty map rather than null, so callers can call
        // get without a null check.
        if (productInfos == null || productInfos.isEmpty()) {
            return new HashMap(0);
        }
        int modeType = getModeType();
        // Mode types 2 and 4 count as cosmic control; every other value, including 0, does not.
        boolean isCosmicControl = (2 == modeType || 4 == modeType);
        // Products are scanned in list order and the first match wins. Outside control,
        // 1I6CUBKTC4GZ and 1I6COPY94UBO always match, and 1I6CUBKTC4GY matches when compareVersion
        // against "6.0" is true; under control only 2D3=SA5XL/93 matches. For example, with mode 4
        // and the list [1I6CUBKTC4GZ, 2D3=SA5XL/93], the first entry is skipped and the second is
        // returned.
        for (Map<String, String> productInfo : productInfos) {
            String prodId = productInfo.get("prodid");
            String productVersion = productInfo.get("productversion");
            // 先根据产品id判断，接着根据版本号判断
            if (("1I6CUBKTC4GZ".equals(prodId) || ("1I6CUBKTC4GY".equals(prodId) && LicenseUtil.compareVersion(productVersion, "6.0")))&& !isCosmicControl) {
                return productInfo;
            }
            if("1I6COPY94UBO".equals(prodId) && !isCosmicControl) {
                return productInfo;
            }
            if("2D3=SA5XL/93".equals(prodId) && isCosmicControl) {
                return productInfo;
            }
        }
        // When nothing matches, the first product is the fallback, so a non-empty list never
        // yields an empty map.
        return productInfos.get(0);
    }

    @Override
    public List<Map<String, String>> getProductInfos() {
        return LicenseProductUtil.getProductInfos();
    }

    @Override
    public String getProductInstCode()
    {
        return LicenseProductUtil.getProductInstCode();
    }

    @Override
    public boolean isCosmic() {
        // Cosmic is defined only as the negation of single-org manage mode.
        return !isSingleOrgManageMode();
    }

    /**
     * @see kd.bos.license.service.LicenseServiceImpl#checkPerformGroup(java.lang.String)
     */
    @Override
    public LicenseCheckResult checkGroup(String groupNumber) {
        // Kept as the interface entry point; it goes through the same access record and checks as
        // checkPerformGroup.
        return checkPerformGroup(groupNumber);
    }

    @Override
    public LicenseCheckResult checkMutiOrgQuery(String bizAppID,String bizObjID,Long userID){
        // The result depends only on the PRO_FSS group, whatever app, object or user is passed.
        return checkGroup("PRO_FSS");
    }

    @Override
    public boolean checkEntityMaxData(String entityNumber){
        // The entity metadata supplies both the table alias and the DB route key, so the count
        // runs against the database that holds that entity.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String alias = dataEntityType.getAlias();
        Integer number = DB.query(new DBRoute(dataEntityType.getDBRouteKey()), "select COUNT(1) from " + alias, null, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet resultSet) throws Exception {
                // An empty result set leaves the count at 0, so the comparison below never sees
                // null.
                Integer dataCount = 0;
                if (resultSet.next()) {
                    dataCount = resultSet.getInt(1);
                }
                return dataCount;
            }
        });
        // True only above 500 rows; a table with exactly 500 rows gives false.
        int maxCount = 500;
        return number > maxCount;
    }

    /**
     * 删除用户lic_userlicensegroup记录的方法
     *
     * @param userIDs 用户id集合
     */
    @Override
    public void deleteUserLic(Set<Long> userIDs) {
        // 释放用户的记录，并更新许可详情分配数
        releaseUserLicenses(userIDs);
    }

    /**
     * 释放禁用人员的许可分组
     * @param userIDs 用户id集合
     */
    public void disposeDisableUserLic(Set<Long> userIDs) {
        // A null or empty set returns before any query or log is written.
        if(CollectionUtils.isEmpty(userIDs)) return;
        // With the switch off, rows are kept but marked released and a sync log is written; with
        // it on, rows are deleted through releaseUserLicenses, which writes assign logs instead.
        if(!LicenseServiceUtil.isEnableDeleteDisenableUserLic()){
            try {
                LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
                // The global id is generated before anything else because the same id is later
                // written into fsynclogid of every updated row, linking those rows to this log.
                licenseSyncLog.setPkId(DB.genGlobalLongId());
                licenseSyncLog.setOperation("syncChange");
                List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
                String enableRemark = ResManager.loadKDString("用户的状态为“禁用”。", "UpdateLicGroupUser_35", "bos-license-business", new Object[0]);
                String disableRemark = ResManager.loadKDString("人员的状态为“禁用”。", "UpdateLicGroupUser_45", "bos-license-business", new Object[0]);
                // Returns one row per user-group pair, so a user holding several groups appears
                // several times.
                DynamicObjectCollection users = QueryServiceHelper.query("lic_userlicensegroup", "id,user.id,user.enable,user.phone,user.email,user.username,group.id", new QFilter("user.id", "in",  userIDs).toArray());
                if(!CollectionUtils.isEmpty(users)) {
                    Map<Long, Set<Long>> groupIdUserIdsMap = new HashMap<>(16);
                    Map<Long, Integer> groupIdNumberMap = new HashMap<>(16);
                    List<Long> licUserGroupIds = new ArrayList(userIDs.size());
                    Set<Long> userIds = new HashSet(userIDs.size());

                    Iterator iterator = users.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject dynamicObject = (DynamicObject) iterator.next();
                        Long groupId = dynamicObject.getLong("group.id");
                        Long userId = dynamicObject.getLong("user.id");
                        Long id = dynamicObject.getLong("id");
                        boolean enable = dynamicObject.getBoolean("user.enable");
                        groupIdUserIdsMap.computeIfAbsent(groupId, k -> new HashSet<>()).add(userId);
                        licUserGroupIds.add(id);
                        Integer number = groupIdNumberMap.get(groupId);
                        // Counts rows per group; for example, user A in groups 1 and 2 plus user B
                        // in group 1 gives {1=2, 2=1}, the seats to hand back.
                        groupIdNumberMap.put(groupId, number != null ? number + 1 : 1);
                        // Set.add returns false for a repeated user, so each user gets exactly one
                        // detail entry however many groups they held.
                        if(userIds.add(userId)) {
                            LicenseSyncDetailLog detailLog = new LicenseSyncDetailLog();
                            detailLog.setUser(dynamicObject.getString("user.username"));
                            detailLog.setPhone(dynamicObject.getString("user.phone"));
                            detailLog.setEmail(dynamicObject.getString("user.email"));
                            detailLog.setLogType("3");
                            detailLog.setOperation(ResManager.loadKDString("许可状态变更", "LicenseServiceImpl_142", "bos-mservice-license", new Object[0]));
                            detailLog.setReason(enable ? enableRemark : disableRemark);
                            detailLog.setDescription(ResManager.loadKDString("禁用人员自动释放许可", "LicenseSnapshotEngine_10", "bos-license-business", new Object[0]));
                            detailLog.setSuccess(false);
                            logs.add(detailLog);
                        }
                    }

                    // The sync log is saved before the count and status updates, and no
                    // transaction is opened here, so a failure in a later step still leaves the
                    // log saved.
                    LicenseLogUtil.addLicSyncLog(licenseSyncLog);
                    if(!CollectionUtils.isEmpty(groupIdNumberMap)) {
                        // 更新分组上可用数
                        updateGroupRemainCount(groupIdNumberMap);
                    }
                    if(!CollectionUtils.isEmpty(licUserGroupIds)) {
                        // 更新用户分组状态
                        SqlBuilder sqlBuilder = new SqlBuilder();
                        // Rows stay in the table with their status columns changed and fassigntime
                        // set to the database now(); appendIn turns the collected row ids into the
                        // IN list.
                        sqlBuilder.append("UPDATE T_LIC_USERLICENSEGROUP SET FSYNCSTATUS = '4',FSTATUS = '0', ");
                        sqlBuilder.append("fsynclogid = ").append(String.valueOf(licenseSyncLog.getPkId()));
                        sqlBuilder.append(",fassigntime = now() WHERE ");
                        sqlBuilder.appendIn("FID", licUserGroupIds);
                        DB.execute(DBRoute.base, sqlBuilder);
                    }
                    // Users with no UserIndex entry, or with index 0, are skipped, so the relation
                    // engine never receives index 0.
                    Map<Long, UserIndex> userIndexListBySet = UserIndexUtil.getUserIndexListBySet(userIDs);
                    Map<Long, List<Integer>> groupIdUserIndexIdsMap = new HashMap(groupIdUserIdsMap.size());
                    Iterator<Map.Entry<Long, Set<Long>>> iterator1 = groupIdUserIdsMap.entrySet().iterator();
                    while (iterator1.hasNext()) {
                        Map.Entry<Long, Set<Long>> next = iterator1.next();
                        Long groupId = next.getKey();
                        Set<Long> usersId = next.getValue();
                        Iterator<Long> iterator2 = usersId.iterator();
                        while (iterator2.hasNext()) {
                            Long userId = iterator2.next();
                            // 根据人员id来查询人员索引
                            UserIndex userIndex = userIndexListBySet.get(userId);
                            if(userIndex != null && userIndex.getIndex() != 0) {

                                groupIdUserIndexIdsMap.computeIfAbsent(groupId, k -> new ArrayList<>()).add(userIndex.getIndex());
                            }
                        }
                    }
                    // Unlike releaseUserLicenses, this removal runs without checking
                    // high-availability mode.
                    LicenseUserRelEngine.removeLicUserGroup(groupIdUserIndexIdsMap);
                }

            } catch (Exception exception) {
                // Every failure is logged with the user ids as JSON and then swallowed, so the
                // caller gets no exception.
                LOG.error(String.format("通过接口删除用户许可分组失败，可手动删除，人员id为：%s",JSON.toJSONString(userIDs)), exception);
            }
        } else {
            releaseUserLicenses(userIDs);
        }


    }

    /**
     * Deletes the users' group rows, clears their bitmap relations in high-availability mode,
     * writes one assign log per released row, and returns the seats to lic_license details.
     */
    private void releaseUserLicenses(Set<Long> userIDs) {
        if (CollectionUtils.isEmpty(userIDs)) {
            return;
        }

        boolean isHA = LicenseUtil.isHighAvailabilityMode();
        Long currUserId = RequestContext.get().getCurrUserId();
        // TX.required wraps the database work; any exception marks rollback and the finally block
        // always closes the handle.
        TXHandle currentTX = TX.required();
        try {
            // The rows are read before the delete because the same collection drives the bitmap
            // grouping, the assign logs and the seat counts afterwards.
            DynamicObjectCollection query = QueryServiceHelper.query("lic_userlicensegroup", "user.id,group.id", new QFilter("user.id", "in", userIDs).toArray());
            // An early return still passes through finally, so the transaction handle is closed on
            // this path too.
            if (CollectionUtils.isEmpty(query)) return;
            Map<Long, Set<Long>> groupIdUserIdsMap = new HashMap<>(16);
            Iterator iterator = query.iterator();
            while (iterator.hasNext()) {
                DynamicObject dynamicObject = (DynamicObject) iterator.next();
                groupIdUserIdsMap.computeIfAbsent(dynamicObject.getLong("group.id"), k -> new HashSet<>()).add(dynamicObject.getLong("user.id"));
            }
            // 删除人员分组数据
            DeleteServiceHelper.delete("lic_userlicensegroup", new QFilter[]{new QFilter("user", "in", userIDs)});

            if (isHA) {

                // 删除位图索引中组对用户的对应关系
                Map<Long, Integer> userIdBitmapIndexMap = new HashMap(userIDs.size());
                // The id of lic_userbitmapindex is matched against user ids, so the resulting map
                // is keyed by user id with the bitmap index as its value.
                DynamicObjectCollection userBitmapIndex = QueryServiceHelper.query("lic_userbitmapindex", "id, bitmapindex", new QFilter("id", "in", userIDs).toArray());
                Iterator iterator1 = userBitmapIndex.iterator();
                while (iterator1.hasNext()) {
                    DynamicObject dynamicObject = (DynamicObject) iterator1.next();
                    userIdBitmapIndexMap.put(dynamicObject.getLong("id"), dynamicObject.getInt("bitmapindex"));
                }
                Map<Long, List<Integer>> groupIdUserIndexIdsMap = new HashMap(groupIdUserIdsMap.size());
                Iterator<Map.Entry<Long, Set<Long>>> iterator2 = groupIdUserIdsMap.entrySet().iterator();
                while (iterator2.hasNext()) {
                    Map.Entry<Long, Set<Long>> next = iterator2.next();
                    Long groupId = next.getKey();
                    Set<Long> usersId = next.getValue();
                    Iterator<Long> iterator3 = usersId.iterator();
                    while (iterator3.hasNext()) {
                        Long userId = iterator3.next();
                        // 根据人员id来查询人员索引
                        Integer userIndex = userIdBitmapIndexMap.get(userId);
                        // A missing or zero bitmap index is skipped, so such users are left out of
                        // the removal passed to LicenseUserRelEngine.
                        if(userIndex != null && userIndex != 0) {
                            groupIdUserIndexIdsMap.computeIfAbsent(groupId, k -> new ArrayList<>()).add(userIndex);
                        }
                    }
                }
                LicenseUserRelEngine.removeLicUserGroup(groupIdUserIndexIdsMap);
            }

            // 释放许可后更新分配数
            Map<Long, Integer> groupIdNumberMap = new HashMap<>(16);
            List<LicenseAssignLog> licenseAssignLogs = new ArrayList<>(16);
            Iterator iterator4 = query.iterator();
            while (iterator4.hasNext()) {
                DynamicObject dynamicObject = (DynamicObject) iterator4.next();
                Long userId = dynamicObject.getLong("user.id");
                Long groupId = dynamicObject.getLong("group.id");
                // One assign log per released user-group row, stamped with TimeServiceHelper.now()
                // and with the current user as operator.
                licenseAssignLogs.add(new LicenseAssignLog(TimeServiceHelper.now(), currUserId, userId, ResManager.loadKDString("调用接口释放许可", "LicenseServiceImpl_137", "bos-mservice-license", new Object[0]), 0, 1, groupId, true));
                Integer number = groupIdNumberMap.get(groupId);
                groupIdNumberMap.put(groupId, number != null ? number + 1 : 1);
            }
            addAssignLogs(licenseAssignLogs);
            // An empty map is possible only when query had no rows, which already returned
            // earlier; the guard avoids loading every license for nothing.
            if (!groupIdNumberMap.isEmpty()) {
                // 更新分组上可用数
                updateGroupRemainCount(groupIdNumberMap);
            }

        } catch (Exception exception) {
            LOG.error(String.format("通过接口删除用户许可分组失败，可手动删除，人员id为：%s",JSON.toJSONString(userIDs)), exception);
            // Rollback is only marked here and the exception is not rethrown, so the caller cannot
            // tell success from failure.
            currentTX.markRollback();
        } finally {

            currentTX.close();
        }
    }

    /**
     * 按释放数量更新分组的剩余数与分配数
     *
     * @param groupIdNumberMap 分组id与释放数量
     */
    private void updateGroupRemainCount(Map<Long, Integer> groupIdNumberMap) {
        // 查询许可分配信息
        DynamicObject[] licenseLs = BusinessDataServiceHelper.load("lic_license",
                "softwarename,productno,type,activedate,expdate,industry,productversion,lic_licensedetail.group,lic_licensedetail.totalcount,lic_licensedetail.assignedcount,lic_licensedetail.remaincount", new QFilter[]{});
        // Loads every lic_license, because the filter array is empty, and then adjusts only the
        // details whose group appears in the map.
        if (null == licenseLs) {
            return;
        }
        for (DynamicObject license : licenseLs) {
            DynamicObjectCollection licDetails = license.getDynamicObjectCollection("lic_licensedetail");
            for (DynamicObject licDetail : licDetails) {
                DynamicObject licGroup = licDetail.getDynamicObject("group");
                // A detail without a group cannot match any released group id and is skipped.
                if (licGroup == null) {
                    continue;
                }
                // The primary key goes through its string form into a Long so it matches the Long
                // keys of groupIdNumberMap.
                String groupId = licGroup.getPkValue().toString();
                Integer remainCount = groupIdNumberMap.get(Long.valueOf(groupId));
                if (null == remainCount) {
                    continue;
                }
                int licRemainCount = licDetail.getInt("remaincount");
                int licenseTotalCount = licDetail.getInt("totalcount");
                // Remaining seats are capped at the total and assigned seats floored at 0; for
                // example, total 10, remaining 9, assigned 1 and 3 released gives remaining 10 and
                // assigned 0. A group found in several licenses gets the full count added to each
                // of its details.
                licDetail.set("remaincount", Math.min(licRemainCount + remainCount, licenseTotalCount));
                licDetail.set("assignedcount", Math.max(licDetail.getInt("assignedcount") - remainCount, 0));
            }
        }
        // All loaded licenses are saved, including those whose details were not changed.
        SaveServiceHelper.save(licenseLs);
    }

    @Override
    public void addUsers2LicGroupDif(Set<Long> userIDs) {
        // The passed set is changed in place: user 1 and users who already have a lic_usergroupdif
        // row are removed from it.
        if(userIDs == null){
            return;
        }
        LOG.debug("addUsers2LicGroupDif size -> "+userIDs.size()+", userIDs -> "+userIDs);
        // 不处理id为1的用户
        userIDs.remove(1L);
        // Existing lic_usergroupdif rows are read before any filtering, so only users without such
        // a row get a new one.
        Map<Object, DynamicObject> oldUsers = BusinessDataServiceHelper.loadFromCache("lic_usergroupdif", "user",new QFilter[]{new QFilter("user","in",userIDs)});

        // 先根据用户找到uid
        Map<Object, DynamicObject> uids = BusinessDataServiceHelper.loadFromCache(BOS_USER,"fuid,phone",new QFilter[]{new QFilter("id","in",userIDs)});
        Map<Long, Long> userUid = new HashMap<>(userIDs.size());
        if (uids != null) {
            for (DynamicObject uidObj : uids.values()) {
                Long uid = uidObj.getLong("fuid");
                // A fuid of 0 is not stored, so those users, like users the cache does not return,
                // get a null uid on their new row.
                if("0".equals(String.valueOf(uid))){
                    continue;
                }
                userUid.put(uidObj.getLong("id"),uid);
            }
        }

        if(oldUsers != null && oldUsers.size() >0){
            for (DynamicObject oldUser :oldUsers.values()) {
                DynamicObject user = oldUser.getDynamicObject("user");
                if(user != null){
                    // Users who already have a row are dropped here, so adding the same users
                    // again creates no duplicates.
                    userIDs.remove(user.getPkValue());
                }
            }
        }
        if(!userIDs.isEmpty()){
            MainEntityType licUsergroupdif = EntityMetadataCache.getDataEntityType("lic_usergroupdif");
            // One new row per remaining user, all saved in a single batch; an empty set saves
            // nothing.
            DynamicObject[] addData = new DynamicObject[userIDs.size()];
            int i =0;
            for (Long newId : userIDs) {
                DynamicObject dynamicObject = new DynamicObject(licUsergroupdif);
                dynamicObject.set("user",newId);
                dynamicObject.set("uid",userUid.get(newId));
                addData[i++] = dynamicObject;
            }
            SaveServiceHelper.save(licUsergroupdif,addData);
            LOG.debug("addUsers2LicGroupDif success : "+addData.length);
        }

    }

    @Override
    public List<Long> addUserListByGroupNum(String groupCode, List<Long> userIds) {
        // The group is found by number; when none exists an empty list comes back and no
        // assignment is attempted.
        DynamicObjectCollection groups = QueryServiceHelper.query("lic_group", "id", new QFilter[]{new QFilter("number", "=", groupCode)});
        if (CollectionUtils.isEmpty(groups)) {
            return new ArrayList<>();
        }
        // Only the first matching group's id is used if several rows share the number.
        Object groupId = ((DynamicObject) groups.get(0)).get("id");
        return addUserListByGroupId(groupId, userIds);
    }

    /**
     * 通过分组id分配许可分组
     *
     * @param groupId 分组id
     */
    @Override
    public List<Long> addUserListByGroupId(Object groupId, List<Long> userIds) {
        // Supplies 100000L as legalPersonID and returns the three-argument overload's result
        // unchanged.
        return addUserListByGroupId(groupId, userIds, 100000L);
    }

    public List<Long> addUserListByGroupId(Object groupId, List<Long> userIds, Long legalPersonID) {
        // Supplies 4 as the final argument of the four-argument overload and returns its list
        // unchanged.
        return addUserListByGroupId(groupId, userIds, legalPersonID, 4);
    }
}
