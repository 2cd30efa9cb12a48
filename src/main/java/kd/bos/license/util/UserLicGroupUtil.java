/*
 * Assigns users to license groups and removes them. A user is assigned only to a bought group: one
 * that has a license detail row in its dates, of a license that is not stopped. Free seats are
 * counted per group as the lower of the remaining count on those rows less the rows still to sync
 * and their total minus the users holding the group. With legal-person assignment on, the seats
 * the org was given in lic_legalassign are counted too. Each assignment writes a
 * lic_userlicensegroup row (status '1', sync status '2' until synced to the cloud) and raises the
 * assigned count on the detail rows; as the service's getRemainNumber reads it, the remaining
 * count takes in a row only once it is synced. Removal deletes the rows, lowers the assigned count
 * and gives the seats of synced rows back to the remaining count. Both clear the cached user
 * groups when rows change and write an assign log per user and group assigned, removed or
 * refused. Users that could not be assigned or removed come back as LicenseErrors.
 */
package kd.bos.license.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.bean.LicenseError;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;

public class UserLicGroupUtil {

    private static final Log LOG = LogFactory.getLog(UserLicGroupUtil.class);
    private static final String PROJECT = "bos-mservice-license";

    /**
     * One row of t_lic_licensedetail.
     */
    static class Detail {
        long entryId;
        int total;
        int remain;
        int assigned;
    }

    public static List<LicenseError> addUserGroupsById(Set<Long> userIds, Set<Long> groupIds, Long legalPersonID) {
        return addUserGroupsById(userIds, groupIds, legalPersonID, 4, true);
    }

    /**
     * Users already holding a group are left as they are and are no error. The lock keeps two
     * assignments from sharing the same free seats.
     *
     * @param licenseFrom operate type of the assign logs
     * @param writeLog    whether the assign logs are published
     */
    public static synchronized List<LicenseError> addUserGroupsById(Set<Long> userIds, Set<Long> groupIds, Long legalPersonID,
            int licenseFrom, boolean writeLog) {
        List<LicenseError> errors = new ArrayList<>();
        List<Long> users = sortedIds(userIds);
        List<Long> groups = sortedIds(groupIds);
        if (users.isEmpty() || groups.isEmpty()) {
            return errors;
        }
        boolean orgAssign = LicenseServiceUtil.isEnableLegalPersonAssign();
        Set<Long> existUsers = queryIds("select fid from t_bos_user where fid in (" + marks(users.size()) + ")", users.toArray());
        Date now = TimeServiceHelper.now();
        Long currUserId = RequestContext.get().getCurrUserId();
        List<LicenseAssignLog> logs = new ArrayList<>();
        Set<Long> changedGroups = new HashSet<>();
        for (Long groupId : groups) {
            String groupName = getGroupName(groupId);
            List<Detail> details = getDetails(groupId, now);
            Set<Long> holders = queryIds("select fuserid from t_lic_userlicensegroup where fgroupid = ? and fstatus = '1' and fuserid in ("
                    + marks(users.size()) + ")", params(groupId, users));
            int free = details.isEmpty() ? 0 : getFreeCount(groupId, details);
            String shortage = ResManager.loadKDString("“%1$s”许可数量不足。", "UserLicGroupUtil_2", PROJECT, new Object[0]);
            if (orgAssign) {
                int orgFree = getOrgFreeCount(groupId, legalPersonID);
                if (orgFree < free) {
                    free = orgFree;
                    shortage = ResManager.loadKDString("法人组织分得的“%1$s”许可数量不足。", "UserLicGroupUtil_3", PROJECT, new Object[0]);
                }
            }
            Map<Long, String> failed = new LinkedHashMap<>();
            List<Long> toAssign = new ArrayList<>();
            for (Long userId : users) {
                if (!existUsers.contains(userId)) {
                    failed.put(userId, String.format(ResManager.loadKDString("未找到ID为“%1$s”的用户。", "UserLicGroupUtil_0", PROJECT, new Object[0]), userId));
                } else if (holders.contains(userId)) {
                    continue;
                } else if (details.isEmpty()) {
                    failed.put(userId, String.format(ResManager.loadKDString("租户未购买“%1$s”许可或许可不在有效期内。", "UserLicGroupUtil_1", PROJECT, new Object[0]), groupName));
                } else if (toAssign.size() >= free) {
                    failed.put(userId, String.format(shortage, groupName));
                } else {
                    toAssign.add(userId);
                }
            }
            if (!toAssign.isEmpty()) {
                try (TXHandle tx = TX.required()) {
                    try {
                        saveAssign(groupId, toAssign, legalPersonID, orgAssign, details, now);
                        changedGroups.add(groupId);
                    } catch (Exception e) {
                        tx.markRollback();
                        LOG.error("UserLicGroupUtil.addUserGroupsById error, groupId=" + groupId, e);
                        for (Long userId : toAssign) {
                            failed.put(userId, String.format(ResManager.loadKDString("分配“%1$s”许可失败。", "UserLicGroupUtil_4", PROJECT, new Object[0]), groupName));
                        }
                        toAssign.clear();
                    }
                }
            }
            for (Long userId : toAssign) {
                logs.add(new LicenseAssignLog(now, currUserId, userId,
                        String.format(ResManager.loadKDString("分配“%1$s”许可。", "UserLicGroupUtil_5", PROJECT, new Object[0]), groupName),
                        licenseFrom, 0, groupId, true));
            }
            for (Map.Entry<Long, String> entry : failed.entrySet()) {
                errors.add(new LicenseError(entry.getKey(), entry.getValue()));
                logs.add(new LicenseAssignLog(now, currUserId, entry.getKey(), entry.getValue(), licenseFrom, 0, groupId, false));
            }
        }
        afterChange(changedGroups);
        if (writeLog) {
            LicenseLogUtil.addAssignLogs(logs);
        }
        return errors;
    }

    /**
     * Removes the users' active rows of each group and gives their seats back. A user not holding
     * a group has nothing to remove and is no error; the users of a group whose removal fails are.
     */
    public static synchronized List<LicenseError> deleteUserGroupByGroupId(Set<Long> userIds, Set<Long> groupIds, Long legalPersonID) {
        List<LicenseError> errors = new ArrayList<>();
        List<Long> users = sortedIds(userIds);
        List<Long> groups = sortedIds(groupIds);
        if (users.isEmpty() || groups.isEmpty()) {
            return errors;
        }
        boolean orgAssign = LicenseServiceUtil.isEnableLegalPersonAssign();
        Date now = TimeServiceHelper.now();
        Long currUserId = RequestContext.get().getCurrUserId();
        List<LicenseAssignLog> logs = new ArrayList<>();
        Set<Long> changedGroups = new HashSet<>();
        Set<Long> removedUsers = new HashSet<>();
        for (Long groupId : groups) {
            // row id -> {user id, org id, 1 when synced}
            Map<Long, Long[]> rows = DB.query(DBRoute.base, "select fid, fuserid, forgid, fsyncstatus from t_lic_userlicensegroup where fgroupid = ? and fstatus = '1' and fuserid in ("
                    + marks(users.size()) + ")", params(groupId, users), rs -> {
                Map<Long, Long[]> map = new LinkedHashMap<>();
                while (rs.next()) {
                    long orgId = rs.getLong("forgid");
                    Long org = rs.wasNull() ? null : orgId;
                    map.put(rs.getLong("fid"), new Long[]{rs.getLong("fuserid"), org, "2".equals(rs.getString("fsyncstatus")) ? 0L : 1L});
                }
                return map;
            });
            if (rows.isEmpty()) {
                continue;
            }
            Set<Long> groupUsers = new TreeSet<>();
            Map<Long, Integer> orgCounts = new HashMap<>();
            int synced = 0;
            for (Long[] row : rows.values()) {
                groupUsers.add(row[0]);
                synced += row[2].intValue();
                if (row[1] != null) {
                    orgCounts.merge(row[1], 1, Integer::sum);
                }
            }
            String groupName = getGroupName(groupId);
            boolean success = true;
            try (TXHandle tx = TX.required()) {
                try {
                    DB.execute(DBRoute.base, "delete from t_lic_userlicensegroup where fid in (" + marks(rows.size()) + ")", rows.keySet().toArray());
                    giveBack(groupId, rows.size(), synced);
                    if (orgAssign) {
                        for (Map.Entry<Long, Integer> entry : orgCounts.entrySet()) {
                            DB.execute(DBRoute.base, "update t_lic_legalassign set fusednum = greatest(coalesce(fusednum, 0) - ?, 0) where fgroupid = ? and forgid = ?",
                                    new Object[]{entry.getValue(), groupId, entry.getKey()});
                        }
                    }
                } catch (Exception e) {
                    tx.markRollback();
                    LOG.error("UserLicGroupUtil.deleteUserGroupByGroupId error, groupId=" + groupId, e);
                    success = false;
                }
            }
            String msg = success
                    ? String.format(ResManager.loadKDString("释放“%1$s”许可。", "UserLicGroupUtil_6", PROJECT, new Object[0]), groupName)
                    : String.format(ResManager.loadKDString("释放“%1$s”许可失败。", "UserLicGroupUtil_7", PROJECT, new Object[0]), groupName);
            for (Long userId : groupUsers) {
                if (!success) {
                    errors.add(new LicenseError(userId, msg));
                }
                logs.add(new LicenseAssignLog(now, currUserId, userId, msg, 0, 1, groupId, success));
            }
            if (success) {
                changedGroups.add(groupId);
                removedUsers.addAll(groupUsers);
            }
        }
        afterChange(changedGroups);
        if (!removedUsers.isEmpty()) {
            // The changed users are sent to the cloud on the next sync.
            try {
                ServiceFactory.getService(ILicenseService.class).addUsers2LicGroupDif(removedUsers);
            } catch (Exception e) {
                LOG.error("UserLicGroupUtil.deleteUserGroupByGroupId addUsers2LicGroupDif error.", e);
            }
        }
        LicenseLogUtil.addAssignLogs(logs);
        return errors;
    }

    /**
     * Writes the rows (a released row of the user is taken up again), counts the seats as assigned
     * on the detail rows and as used by the org.
     */
    private static void saveAssign(Long groupId, List<Long> userIds, Long orgId, boolean orgAssign, List<Detail> details, Date now) {
        Timestamp assignTime = new Timestamp(now.getTime());
        Map<Long, Long> oldRows = DB.query(DBRoute.base, "select fid, fuserid from t_lic_userlicensegroup where fgroupid = ? and fuserid in ("
                + marks(userIds.size()) + ")", params(groupId, userIds), rs -> {
            Map<Long, Long> map = new HashMap<>();
            while (rs.next()) {
                map.put(rs.getLong("fuserid"), rs.getLong("fid"));
            }
            return map;
        });
        for (Long userId : userIds) {
            Long rowId = oldRows.get(userId);
            if (rowId == null) {
                DB.execute(DBRoute.base, "insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, forgid, fstatus, fsyncstatus, fassigntime) values (?, ?, ?, ?, '1', '2', ?)",
                        new Object[]{DB.genLongId("t_lic_userlicensegroup"), userId, groupId, orgId, assignTime});
            } else {
                DB.execute(DBRoute.base, "update t_lic_userlicensegroup set forgid = ?, fstatus = '1', fsyncstatus = '2', fassigntime = ? where fid = ?",
                        new Object[]{orgId, assignTime, rowId});
            }
        }
        int left = userIds.size();
        for (Detail detail : details) {
            int take = Math.min(left, detail.total - detail.assigned);
            if (take <= 0) {
                continue;
            }
            detail.assigned += take;
            saveDetail(detail);
            left -= take;
        }
        if (orgAssign) {
            DB.execute(DBRoute.base, "update t_lic_legalassign set fusednum = coalesce(fusednum, 0) + ? where fgroupid = ? and forgid = ?",
                    new Object[]{userIds.size(), groupId, orgId});
        }
    }

    /**
     * Takes count seats off the assigned count of the group's detail rows and gives the synced
     * ones back to the remaining count, none past a row's total.
     */
    static void giveBack(Long groupId, int count, int synced) {
        int left = count;
        int back = synced;
        for (Detail detail : getDetails(groupId, null)) {
            int take = Math.max(Math.min(left, detail.assigned), 0);
            int give = Math.max(Math.min(back, detail.total - detail.remain), 0);
            if (take == 0 && give == 0) {
                continue;
            }
            detail.assigned -= take;
            detail.remain += give;
            saveDetail(detail);
            left -= take;
            back -= give;
        }
    }

    /**
     * The group's detail rows; with a date, only those whose dates hold it (begin <= date < end)
     * and whose license is not stopped.
     */
    static List<Detail> getDetails(Long groupId, Date validAt) {
        String sql = "select d.fentryid, d.ftotalcount, d.fremaincount, d.fassignedcount from t_lic_licensedetail d"
                + " left join t_lic_license l on l.fid = d.fid where d.fgroupid = ?";
        Object[] params = new Object[]{groupId};
        if (validAt != null) {
            Timestamp ts = new Timestamp(validAt.getTime());
            sql += " and d.fbegindate <= ? and d.fenddate > ? and (l.fstop is null or l.fstop <> '1')";
            params = new Object[]{groupId, ts, ts};
        }
        return DB.query(DBRoute.base, sql + " order by d.fentryid", params, rs -> {
            List<Detail> list = new ArrayList<>();
            while (rs.next()) {
                Detail detail = new Detail();
                detail.entryId = rs.getLong("fentryid");
                detail.total = rs.getInt("ftotalcount");
                detail.remain = rs.getInt("fremaincount");
                detail.assigned = rs.getInt("fassignedcount");
                list.add(detail);
            }
            return list;
        });
    }

    static void saveDetail(Detail detail) {
        DB.execute(DBRoute.base, "update t_lic_licensedetail set fremaincount = ?, fassignedcount = ? where fentryid = ?",
                new Object[]{detail.remain, detail.assigned, detail.entryId});
    }

    /**
     * The lower of the remaining seats less the rows still to sync and the total less the users
     * holding the group.
     */
    private static int getFreeCount(Long groupId, List<Detail> details) {
        int total = 0;
        int remain = 0;
        for (Detail detail : details) {
            total += detail.total;
            remain += detail.remain;
        }
        int holders = DB.query(DBRoute.base, "select count(distinct fuserid) from t_lic_userlicensegroup where fgroupid = ? and fstatus = '1'",
                new Object[]{groupId}, rs -> rs.next() ? rs.getInt(1) : 0);
        int pending = DB.query(DBRoute.base, "select count(1) from t_lic_userlicensegroup where fgroupid = ? and fsyncstatus = '2'",
                new Object[]{groupId}, rs -> rs.next() ? rs.getInt(1) : 0);
        return Math.max(Math.min(remain - pending, total - holders), 0);
    }

    /**
     * Seats the org was given for the group and has not used; none without a lic_legalassign row.
     */
    private static int getOrgFreeCount(Long groupId, Long orgId) {
        if (orgId == null) {
            return 0;
        }
        return DB.query(DBRoute.base, "select fassignednum, fusednum from t_lic_legalassign where fgroupid = ? and forgid = ?",
                new Object[]{groupId, orgId}, rs -> rs.next() ? Math.max(rs.getInt("fassignednum") - rs.getInt("fusednum"), 0) : 0);
    }

    /**
     * Name in the current language, else the number, else the id.
     */
    static String getGroupName(Long groupId) {
        String name = DB.query(DBRoute.base, "select g.fnumber, l.fname from t_lic_group g left join t_lic_group_l l on l.fid = g.fid and l.flocaleid = ? where g.fid = ?",
                new Object[]{RequestContext.get().getLang().name(), groupId}, rs -> {
            if (!rs.next()) {
                return null;
            }
            String fname = rs.getString("fname");
            return StringUtils.isBlank(fname) ? rs.getString("fnumber") : fname;
        });
        return StringUtils.isBlank(name) ? String.valueOf(groupId) : name;
    }

    private static void afterChange(Set<Long> groupIds) {
        if (groupIds.isEmpty()) {
            return;
        }
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UserLicenseGroups());
        if (LicenseUtil.isHighAvailabilityMode()) {
            LicenseUserRelEngine.rebuildCurrAccountLicRelBit(groupIds);
        }
    }

    private static List<Long> sortedIds(Collection<Long> ids) {
        Set<Long> sorted = new TreeSet<>();
        if (ids != null) {
            for (Long id : ids) {
                if (id != null) {
                    sorted.add(id);
                }
            }
        }
        return new ArrayList<>(sorted);
    }

    static Set<Long> queryIds(String sql, Object[] params) {
        return DB.query(DBRoute.base, sql, params, rs -> {
            Set<Long> ids = new HashSet<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }

    public static String marks(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    private static Object[] params(Object first, List<Long> ids) {
        Object[] params = new Object[ids.size() + 1];
        params[0] = first;
        System.arraycopy(ids.toArray(), 0, params, 1, ids.size());
        return params;
    }
}
