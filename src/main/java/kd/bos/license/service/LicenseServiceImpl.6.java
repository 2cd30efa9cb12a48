/*
 * Implements the license service: it assigns users to a license group, keeps a group's assigned
 * and remaining counts, and builds the CloudUserInfo lists sent when users are synced to the
 * cloud. Assignment goes through UserLicGroupUtil, and the caller gets back its ids minus those
 * the utility reported as errors. Both getCloudUserInfo variants work in three steps. First they
 * collect local user ids and cloud uids from lic_userlicensegroup, lic_usergroupdif and bos_user,
 * with the id set capped at LicenseUtil.getInMaxSize() and the fixed ids in EXCLUDED_USER_IDS left
 * out. Next, uids with no usable user become delete entries. Last, each remaining user's
 * license-group numbers are joined with ";", and users with no matching group row are filled in by
 * looking them up by id.
 */
package kd.bos.license.service;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.LicenseError;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserLicGroupUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Has no instance fields; every method works only from queries made during the call, and each
 * getCloudUserInfo variant creates its own LicenseSyncLog.
 */
public class LicenseServiceImpl implements ILicenseService {
    /**
     * Entity queried by fuid in getCloudUserInfo(String) to build full delete entries for cloud
     * uids.
     */
    private static final String BOS_USER_ENTITY = "bos_user";
    private static Log logger = LogFactory.getLog(LicenseServiceImpl.class);
    private static final String USER_BITMAP_INDEX = "lic_userbitmapindex";
    private static final String OP_NAME = "opname";
    /**
     * 不参与同步的用户id
     */
    private static final List<String> EXCLUDED_USER_IDS = Arrays.asList("1", "2", "3", "10");

    /**
     * Works out the group id from its string form, so a null or non-numeric groupId returns an
     * empty list before anything is written. Example: userIds [5, 6, 7] with one error whose id is
     * 6 returns [5, 7].
     */
    @Override
    public List<Long> addUserListByGroupId(Object groupId, List<Long> userIds, Long legalPersonID, int licenseFrom) {
        logger.info("groupId:" + groupId + ",userIds:" + userIds + ",orgId:" + legalPersonID + ",licenseFrom:" + licenseFrom);
        Long gId;
        // String.valueOf turns null into the text "null", which fails to parse and ends in the
        // catch branch.
        String groupIdStr = String.valueOf(groupId);
        try {
            gId = Long.parseLong(groupIdStr);
        } catch (Exception e) {
            // The group id is checked before userIds, so a bad group id returns the immutable
            // EMPTY_LIST even when userIds is empty.
            return Collections.EMPTY_LIST;
        }
        // addUserGroupsById takes sets, so the single group is wrapped in a one-element set.
        Set<Long> groupIds = new HashSet<>(1);
        groupIds.add(gId);

        if (CollectionUtils.isEmpty(userIds)) {
            return new ArrayList<>(0);
        }
        // Duplicate ids collapse in the set handed to the utility, but the list returned still
        // keeps the caller's order and duplicates.
        Set<Long> uids = new HashSet<>(userIds.size());
        for (Long id : userIds) {
            uids.add(id);
        }
        // 添加用户组信息
        List<LicenseError> errors = UserLicGroupUtil.addUserGroupsById(uids, groupIds, legalPersonID, licenseFrom, true);
        if (!CollectionUtils.isEmpty(errors)) {
            // Removes from a copy, so the caller's list is left unchanged and may be an
            // unmodifiable list.
            userIds = new ArrayList<>(userIds);
            for (LicenseError error : errors) {
                userIds.remove(error.getId());
            }
            return userIds;
        }
        return userIds;
    }

    /**
     * 按授权组更新已分配数量和剩余数量
     *
     * @param groupId
     * @param totle
     */
    private void updateLicenseCount(Object groupId, int totle) {
        // The filter loads the whole license header that owns a detail row for this group, with
        // all of its detail rows, not only the matching one.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("lic_license",
                "lic_licensedetail.group,lic_licensedetail.remaincount, lic_licensedetail.assignedcount, lic_licensedetail.totalcount",
                new QFilter("lic_licensedetail.group", "=", groupId).toArray());
        // No license carries this group, so nothing is changed.
        if (null == dynamicObject) {
            return;
        }
        for (Object licenseDetail : dynamicObject.getDynamicObjectCollection("lic_licensedetail")) {
            DynamicObject detail = (DynamicObject) licenseDetail;
            // Rows of other groups under the same license are skipped by comparing primary keys as
            // strings.
            if (!groupId.toString().equals(detail.getDynamicObject("group").getPkValue().toString())) {
                continue;
            }
            int assignedCount = detail.getInt("assignedcount");
            int remainCount = detail.getInt("remaincount");
            // Moves totle seats from remaining to assigned. Example: assigned 10, remaining 5,
            // totle 3 gives 13 and 2; a negative totle moves seats back.
            detail.set("assignedcount", totle + assignedCount);
            detail.set("remaincount", remainCount - totle);
            // Saves the whole header after the first matching row is changed, and then stops the
            // loop.
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            break;
        }
    }

    /**
     * 根据licenseGroupId获取剩余授权数量
     */
    private int getRemainNumber(Long groupId, boolean flag, Long orgId) {
        // In high-availability mode the count comes from the engine: the group total minus the
        // number already allocated, or 0 when the engine returns no entry.
        if (LicenseUtil.isHighAvailabilityMode()) {
            Map<Long, Integer> map = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(Collections.singletonList(groupId));
            if (CollectionUtils.isEmpty(map)) {
                return 0;
            }
            return LicenseServiceHelper.getTotalNumber(groupId) - map.get(groupId);
        }
        // When legal-person assignment is on, the result is also limited by what this org was
        // given for the group.
        boolean orgAssign = LicenseServiceUtil.isEnableLegalPersonAssign();
        // 获取当前组的授权数量对象
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("lic_license",
                "lic_licensedetail.group,lic_licensedetail.remaincount",
                new QFilter("lic_licensedetail.group", "=", groupId).toArray());
        if (null == dynamicObject) {
            return 0;
        }
        int remainCount = 0;
        for (Object licenseDetail : dynamicObject.getDynamicObjectCollection("lic_licensedetail")) {
            DynamicObject detail = (DynamicObject) licenseDetail;
            if (!groupId.toString().equals(detail.getDynamicObject("group").getPkValue().toString())) {
                continue;
            }
            // 查询组内是否有存量用户
            remainCount = detail.getInt("remaincount");
            QFilter filter = new QFilter("group", "=", groupId);
            // User-group rows whose syncstatus is not "1" still hold a seat that remaincount does
            // not yet reflect, so they are counted and subtracted.
            filter.and("syncstatus", "<>", "1");
            if (orgAssign) {
                DynamicObject legalAssignData = QueryServiceHelper.queryOne("lic_legalassign", "assignednum, usednum",
                        new QFilter("group", "=", groupId).and("org", "=", orgId).toArray());
                // An org with no lic_legalassign row for the group has no seats, so 0 is returned.
                if (legalAssignData == null) {
                    return 0;
                }
                int assignedNum = legalAssignData.getInt("assignednum");
                int usedNum = legalAssignData.getInt("usednum");
                // Example: remaincount 20 with assignednum 8 and usednum 5 gives min(20, 3) = 3.
                remainCount = Integer.min(remainCount, assignedNum - usedNum);
                // Pending rows are then counted only within this org.
                filter.and("org", "=", orgId);
            }
            DynamicObjectCollection collections = QueryServiceHelper.query("lic_userlicensegroup", "id", filter.toArray());
            if (collections != null && !collections.isEmpty()) {
                // Continuing the example, 2 pending rows give 3 - 2 = 1; the result goes below
                // zero when pending rows outnumber the remaining seats.
                return remainCount - collections.size();
            }
        }
        // Reached when no pending rows were found, or when no detail row matched, in which case it
        // is 0.
        return remainCount;
    }


    /**
     * Gathers users from all license products. Each entry lists every product instance code, and
     * when no license rows exist an empty list is returned at once.
     */
    public List<CloudUserInfo> getCloudUserInfo() {
        LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
        Set<String> prodInstCodes = new HashSet<>(4);
        DynamicObjectCollection collection = QueryServiceHelper.query("lic_license", "prodinstcode", null);
        if (CollectionUtils.isEmpty(collection)) {
            return Collections.emptyList();
        }
        for (Object o : collection) {
            DynamicObject dynamicObject = (DynamicObject) o;
            prodInstCodes.add(dynamicObject.getString("prodinstcode"));
        }
        // Despite its name, this set holds every local user id to be sent, whether updated or
        // deleted; toRemoveUid holds cloud uids that have no usable local user.
        Set<Long> toRemoveUserIds = new HashSet<>(1024);
        Set<Long> toRemoveUid = new HashSet<>(16);
        // 查询所有用户信息
        // 1. 同步状态为2的用户
        DynamicObjectCollection synUserIds = QueryServiceHelper.query("lic_userlicensegroup", "user.id", new QFilter[]{new QFilter("syncstatus", "=", "2")});
        if (!CollectionUtils.isEmpty(synUserIds)) {
            for (Object u : synUserIds) {
                DynamicObject dynamicObject = (DynamicObject) u;
                String userId = dynamicObject.getString("user.id");
                // The cap is shared by all three sources, so earlier sources fill it first. For
                // example, if the limit is 1000 and this query already yields 1000 distinct ids,
                // the later sources add none. Ids already in the set do not make it grow.
                if (!StringUtils.isBlank(userId) && isSyncable(userId) && (toRemoveUserIds).size() < LicenseUtil.getInMaxSize()) {
                    toRemoveUserIds.add(Long.parseLong(userId));
                }
            }
        }
        // 2. 禁用用户
        DynamicObjectCollection notEnblUserIds = QueryServiceHelper.query("lic_userlicensegroup", "user.id", new QFilter[]{new QFilter("user.enable", "=", "0").or(new QFilter("user.isforbidden", "=", "1")), new QFilter("syncstatus", "in", new String[]{"1", "2"})});
        if (!CollectionUtils.isEmpty(notEnblUserIds)) {
            for (Object u : notEnblUserIds) {
                DynamicObject dynamicObject = (DynamicObject) u;
                String userId = dynamicObject.getString("user.id");
                if (StringUtils.isBlank(userId) || !isSyncable(userId) || (toRemoveUserIds).size() >= LicenseUtil.getInMaxSize()) {
                    continue;
                }
                toRemoveUserIds.add(Long.parseLong(userId));
            }
        }

        //3. 用户组差异记录
        DynamicObjectCollection groupDifs = QueryServiceHelper.query("lic_usergroupdif", "user.id,uid", null);
        if (!CollectionUtils.isEmpty(groupDifs)) {
            for (Object g : groupDifs) {
                DynamicObject dynamicObject = (DynamicObject) g;
                String userId = dynamicObject.getString("user.id");
                if (StringUtils.isBlank(userId) || "0".equals(userId)) {
                    long uid = dynamicObject.getLong("uid");
                    if (uid != 0L) {
                        toRemoveUid.add(uid);
                    }
                } else {
                    if (!StringUtils.isBlank(userId) && isSyncable(userId) && (toRemoveUserIds).size() < LicenseUtil.getInMaxSize()) {
                        toRemoveUserIds.add(Long.parseLong(userId));
                    }
                }
            }
        }
        // 构造返回结果
        List<CloudUserInfo> cloudUsers = new ArrayList<>(1024);
        // 根据uid删除的用户信息
        for (Long uid : toRemoveUid) {
            CloudUserInfo info = new CloudUserInfo();
            info.setIs_delete(1);
            info.setStatus(0);
            info.setUid(uid);
            List<Map<String, String>> instDetail = new ArrayList<>(2);
            for (String prodInstCode : prodInstCodes) {
                Map<String, String> instCode = new HashMap<>(2);
                instCode.put("prod_inst_code", prodInstCode);
                instCode.put("prod_group", "");
                instDetail.add(instCode);
            }
            info.setInstDetail(instDetail);
            cloudUsers.add(info);
        }
        // 查询用户信息
        DynamicObjectCollection userCol = QueryServiceHelper.query("lic_userlicensegroup",
                "group.id,group.number, syncstatus, user.id, user.number, user.phone,user.usertype, user.birthday, user.email, user.name, user.enable, user.fuid, user.gender, user.username,user.isforbidden",
                new QFilter[]{new QFilter("user", "in", toRemoveUserIds)});
        Map<Long, Map> tempUserMaps = new HashMap<>();
        for (Object userO : userCol) {
            DynamicObject user = (DynamicObject) userO;
            String userId = user.getString("user.id");
            if (StringUtils.isBlank(userId)) {
                // 没有id的用户是无法识别的用户,不同步
                continue;
            }

            // The user map is built before the group check, so a row with a blank group id is
            // dropped and its id stays in toRemoveUserIds for the fallback.
            Map<String, Object> userInfoMap = new HashMap<>(16);
            Long id = Long.valueOf(userId);
            userInfoMap.put("userId", id);
            userInfoMap.put("phone", user.getString("user.phone"));
            userInfoMap.put("number", user.getString("user.number"));
            userInfoMap.put("birthday", user.getDate("user.birthday"));
            userInfoMap.put("email", user.getString("user.email"));
            userInfoMap.put("name", user.getString("user.name"));
            userInfoMap.put("enable", user.getBoolean("user.enable"));
            userInfoMap.put("isforbidden", user.getBoolean("user.isforbidden"));
            userInfoMap.put("fuid", user.getLong("user.fuid"));
            userInfoMap.put("gender", user.getString("user.gender"));
            userInfoMap.put("username", user.getString("user.username"));
            userInfoMap.put("usertype", user.getString("user.usertype"));
            if (StringUtils.isBlank(user.getString("group.id"))) {
                continue;
            }
            String groupNumber = null;
            Map<String, Object> map = tempUserMaps.get(id);
            // When an earlier row for the same user left a map in tempUserMaps, ";" and this row's
            // group number are appended to it. For example, groups A and then B give "A;B".
            if (null != map) {
                groupNumber = map.get("group").toString() + ";";
            } else {
                map = new HashMap<>(16);
            }
            String number = groupNumber == null ? user.getString("group.number") : groupNumber + user.getString("group.number");
            map.put("group", number);
            addUserToMap(tempUserMaps, userInfoMap, map, licenseSyncLog);// 将用户信息与授权信息加入到map中
            // Users handled here are removed, so the fallback at the end only covers users with no
            // usable group row.
            toRemoveUserIds.remove(id);
        }
        // Turns the per-user maps into CloudUserInfo entries, one per product instance code.
        fillCloudUsers(cloudUsers, tempUserMaps, prodInstCodes);
        // The leftover ids are looked up by id and built with a null group map; getUsersByIds can
        // add entries to licenseSyncLog.
        if (!toRemoveUserIds.isEmpty()) {
            // 未在lic_userlicensegroup中处理的用户，按用户id补充
            cloudUsers.addAll(buildCloudUsers(getUsersByIds(toRemoveUserIds, licenseSyncLog), null, prodInstCodes));
        }
        return cloudUsers;
    }

    /**
     * Same result as the no-argument variant, but limited to the groups of one product instance.
     * Delete entries here come from bos_user data or a bare uid, not from instDetail.
     */
    public List<CloudUserInfo> getCloudUserInfo(String prodInstCode) {
        Set<Long> toRemoveUid = new HashSet<>();
        Set<Long> userIds = new HashSet<>();
        LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
        // Scans every assignment not yet at syncstatus "1". Enabled users become ids to send, and
        // disabled users add their fuid unless it is "0".
        DynamicObjectCollection childCol = QueryServiceHelper.query("lic_userlicensegroup", "user.id,user.enable,user.fuid", new QFilter[]{new QFilter("syncstatus", "<>", "1")});
        if (!CollectionUtils.isEmpty(childCol)) {
            for (Object u : childCol) {
                DynamicObject dynamicObject = (DynamicObject) u;
                if (StringUtils.isBlank(dynamicObject.getString("user.id"))){
                    continue;
                }
                if (dynamicObject.getBoolean("user.enable")) {
                    // Reaching the cap ends the whole scan, so later disabled users add no uids
                    // either.
                    if (userIds.size() >= LicenseUtil.getInMaxSize()) {
                        break;
                    }
                    userIds.add(Long.parseLong(dynamicObject.getLong("user.id") + ""));
                } else {
                    String fuid = dynamicObject.getString("user.fuid");
                    if (!"0".equals(fuid)) {
                        toRemoveUid.add(Long.parseLong(fuid));
                    }
                }
            }
        }
        List<CloudUserInfo> cloudUserInfos = new ArrayList<>(16);
        // Difference rows without a local user id are skipped here, unlike in the no-argument
        // variant.
        DynamicObjectCollection groupDifs = QueryServiceHelper.query("lic_usergroupdif", "user.id,user.enable,uid", null);
        if (!CollectionUtils.isEmpty(groupDifs)) {
            for (Object g : groupDifs) {
                DynamicObject dynamicObject = (DynamicObject) g;
                String userId = dynamicObject.getString("user.id");
                if (StringUtils.isBlank(userId) || "0".equals(userId)) {
                    continue;
                }
                // A disabled user with a nonzero uid is queued for deletion; any other user is
                // sent as an update unless it is in EXCLUDED_USER_IDS. Reaching either cap ends
                // the scan.
                if (!dynamicObject.getBoolean("user.enable") && dynamicObject.getLong("uid") != 0L) {
                    if (toRemoveUid.size() > LicenseUtil.getInMaxSize()) {
                        break;
                    }
                    toRemoveUid.add(dynamicObject.getLong("uid"));
                } else if (isSyncable(userId)) {
                    if (userIds.size() >= LicenseUtil.getInMaxSize()) {
                        break;
                    }
                    userIds.add(Long.parseLong(userId));
                }
            }
        }
        // Builds full delete entries for the queued uids from the local user records that carry
        // them.
        DynamicObjectCollection userCol = QueryServiceHelper.query(BOS_USER_ENTITY, "number,fuid,phone,birthday,email,name,gender,username,usertype", new QFilter[]{new QFilter("fuid", "in", toRemoveUid)});
        // Failures found in this loop are added to this list and written by addLicSyncLog once the
        // loop ends.
        List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
        if (!CollectionUtils.isEmpty(userCol)) {
            for (Object o : userCol) {
                DynamicObject bosUser = (DynamicObject) o;
                CloudUserInfo cloudUserInfo = new CloudUserInfo();
                cloudUserInfo.setPhone(bosUser.getString("phone"));
                String mid = bosUser.getString("number");
                // A user number of "0" falls back to the phone number for mid; a blank value or
                // the text "null" leaves mid empty.
                if ("0".equals(mid)) {
                    mid = bosUser.getString("phone");
                }
                cloudUserInfo.setMid("");
                if (mid != null && mid.trim().length() > 0 && !"null".equals(mid)) {
                    cloudUserInfo.setMid(mid);
                }
                cloudUserInfo.setBirthday("");
                // Formats the birthday as yyyy-MM-dd; any failure is logged and the field stays
                // empty.
                try {
                    Date birthday = bosUser.getDate("birthday");
                    if (birthday != null) {
                        String birthdayStr = String.valueOf(birthday.getTime());
                        cloudUserInfo.setBirthday(new SimpleDateFormat("yyyy-MM-dd").format(Long.valueOf(Long.parseLong(birthdayStr))));
                    }
                } catch (Exception e) {
                    logger.error("LicenseServiceImpl.getCloudUserInfo : e = " + e);
                }
                cloudUserInfo.setEmail("");
                if (StringUtils.isNotBlank(bosUser.getString("email"))) {
                    cloudUserInfo.setEmail(bosUser.getString("email"));
                }
                // The account falls back from username to phone and then to email.
                String erpAccount = bosUser.getString("username");
                if (StringUtils.isBlank(erpAccount)) {
                    erpAccount = bosUser.getString("phone");
                    if (StringUtils.isBlank(erpAccount)) {
                        erpAccount = bosUser.getString("email");
                    }
                }
                cloudUserInfo.setErp_account(erpAccount);
                cloudUserInfo.setName("");
                String username = bosUser.getString("name");
                // A user with no name in the current language is skipped. The reason goes to the
                // platform log, LicenseServiceHelper.addLog and the sync detail log as type "1"
                // and not successful. Its fuid stays queued, so it still gets a bare delete entry
                // below.
                if (username == null) {
                    String description = String.format(ResManager.loadKDString("编码为%1$s的用户在当前语言(%2$s)下没有名称,此用户无法同步,请修改用户信息", "LicenseServiceImpl_54", "bos-mservice-license", new Object[0]), bosUser.getString("number"), RequestContext.get().getLang());
                    logger.info("LicenseServiceImpl.getCloudUserInfo:" + description);
                    LicenseServiceHelper.addLog(ResManager.loadKDString("上传注册用户", "LicenseServiceImpl_59", "bos-mservice-license", new Object[0]), description);
                    LicenseSyncDetailLog log = new LicenseSyncDetailLog();
                    log.setLogType("1");
                    log.setOperation(ResManager.loadKDString("上传注册用户", "LicenseServiceImpl_59", "bos-mservice-license", new Object[0]));
                    log.setDescription(description);
                    log.setSuccess(false);
                    logs.add(log);
                    continue;
                }
                if (username != null && username.trim().length() > 0 && !"null".equals(username)) {
                    cloudUserInfo.setName(username);
                }
                String fuid = bosUser.getString("fuid");
                // A fuid that does not parse as a number is sent as uid 0.
                if (fuid != null && fuid.trim().length() > 0) {
                    try {
                        cloudUserInfo.setUid(Long.parseLong(fuid));
                    } catch (NumberFormatException e) {
                        cloudUserInfo.setUid(0L);
                    }
                }
                String gender = bosUser.getString("gender");
                // Gender "2" maps to 1; "1", blank and any other value map to 0.
                cloudUserInfo.setGender("1".equalsIgnoreCase(gender) ? 0 : ("2".equalsIgnoreCase(gender) ? 1 : 0));
                cloudUserInfo.setIs_delete(1);
                cloudUserInfo.setStatus(0);
                cloudUserInfo.setDepartment("");
                cloudUserInfo.setIdno("");
                cloudUserInfo.setIs_remove_network(getUserTypeText(bosUser.getString("usertype")));
                cloudUserInfos.add(cloudUserInfo);
                // The uid is removed once it has a full entry, so the bare-uid loop does not add
                // it again. Without a fuid, the phone is tried as the uid, and a non-numeric phone
                // is logged by user number.
                if (StringUtils.isNotBlank(bosUser.getString("fuid"))) {
                    toRemoveUid.remove(Long.parseLong(bosUser.getString("fuid")));
                } else if (StringUtils.isNotBlank(bosUser.getString("phone"))) {
                    try {
                        toRemoveUid.remove(Long.parseLong(bosUser.getString("phone")));
                    } catch (NumberFormatException e) {
                        logger.error("toRemoveUid.remove: number = " + bosUser.getString("number"));
                    }
                }
            }
        }
        // Called once the bos_user pass is done, with the detail log collected so far.
        addLicSyncLog(licenseSyncLog);
        // 根据uid删除的用户信息
        for (Long uid : toRemoveUid) {
            CloudUserInfo info = new CloudUserInfo();
            info.setIs_delete(1);
            info.setStatus(0);
            info.setMid(uid + "");
            cloudUserInfos.add(info);
        }
        // Only groups under this product instance count; see getGroupIdsByProdInstCode.
        Set<Long> groupIds = getGroupIdsByProdInstCode(prodInstCode);
        // 查询用户信息
        DynamicObjectCollection userGroupCol = QueryServiceHelper.query("lic_userlicensegroup",
                "group.id,group.number, syncstatus, user.id, user.number, user.phone,user.usertype, user.birthday, user.email, user.name, user.enable, user.fuid, user.gender, user.username,  user.isforbidden",
                new QFilter[]{new QFilter("user", "in", userIds)});
        Map<Long, Map> tempUserMaps = new HashMap<>();
        for (Object userO : userGroupCol) {
            DynamicObject user = (DynamicObject) userO;
            String userId = user.getString("user.id");
            if (StringUtils.isBlank(userId)) {
                // 没有id的用户是无法识别的用户,不同步
                continue;
            }
            Map<String, Object> userInfoMap = new HashMap<>(16);
            Long id = Long.valueOf(userId);
            userInfoMap.put("userId", id);
            userInfoMap.put("phone", user.getString("user.phone"));
            userInfoMap.put("number", user.getString("user.number"));
            userInfoMap.put("birthday", user.getDate("user.birthday"));
            userInfoMap.put("email", user.getString("user.email"));
            userInfoMap.put("name", user.getString("user.name"));
            userInfoMap.put("enable", user.getBoolean("user.enable"));
            userInfoMap.put("isforbidden", user.getBoolean("user.isforbidden"));
            userInfoMap.put("fuid", user.getLong("user.fuid"));
            userInfoMap.put("gender", user.getString("user.gender"));
            userInfoMap.put("username", user.getString("user.username"));
            userInfoMap.put("usertype", user.getString("user.usertype"));
            String groupId = user.getString("group.id");
            // A row whose group belongs to another product is skipped, so its user stays in
            // userIds and is sent through the fallback unless another row matched.
            if (StringUtils.isBlank(userId) || !groupIds.contains(Long.valueOf(groupId))) {
                continue;
            }
            String total = null;
            Map<String, Object> map = tempUserMaps.get(id);
            if (null != map) {
                total = map.get("group").toString() + ";";
            } else {
                map = new HashMap<>(16);
            }
            String number = total == null ? user.getString("group.number") : total + user.getString("group.number");
            map.put("group", number);
            addUserToMap(tempUserMaps, userInfoMap, map, licenseSyncLog);// 将用户信息与授权信息加入到map中
            userIds.remove(id);
        }
        // Entries carry only the requested product instance code.
        fillCloudUsers(cloudUserInfos, tempUserMaps, Collections.singleton(prodInstCode));
        if (!userIds.isEmpty()) {
            // 未在lic_userlicensegroup中处理的用户，按用户id补充
            cloudUserInfos.addAll(buildCloudUsers(getUsersByIds(userIds, licenseSyncLog), null, Collections.singleton(prodInstCode)));
        }
        return cloudUserInfos;
    }

    /**
     * Joins each detail row to its license header by fid and returns the group ids of headers
     * whose product instance code matches; the code is passed as a bind parameter.
     */
    private Set<Long> getGroupIdsByProdInstCode(String prodInstCode) {
        String sql = "select ld.fgroupid groupid FROM t_lic_licensedetail ld INNER JOIN t_lic_license l ON l.fid = ld.fid WHERE l.fprodinstcode = ?";
        return DB.query(DBRoute.base, sql, new Object[]{prodInstCode},
                rs -> {
                    Set<Long> groupIds = new HashSet<>(16);
                    while (rs.next()) {
                        groupIds.add(rs.getLong("groupid"));
                    }
                    return groupIds;
                });
    }

    /**
     * Matches the whole id string against EXCLUDED_USER_IDS, so only exact matches such as "1" are
     * excluded and "01" is not.
     */
    private boolean isSyncable(String userId) {
        if (EXCLUDED_USER_IDS.contains(userId)) {
            return false;
        }
        return true;
    }
}
