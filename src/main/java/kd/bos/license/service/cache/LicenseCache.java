/*
 * The license data of the current account, read from the license tables and kept in
 * LicenseCacheMrg (type LicenseCacheMrg.TYPE_LICENSE, user groups under getType4UserLicenseGroups).
 * Only licenses that are not stopped count as bought; a group or module that only stopped licenses
 * hold is stopped. Dates are compared with the current time on every call.
 */
package kd.bos.license.service.cache;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.api.bean.ISVProdInfo;
import kd.bos.license.bean.LicenseGroupCtrl;
import kd.bos.license.pojo.HuaWeiAuthSnapshot;
import kd.bos.license.util.LicenseConfigUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Every public read goes through data() or a keyed LicenseCacheMrg entry, so a change to the
 * license tables shows only after the matching entry is cleared; clearing the whole License type
 * drops the loaded data, the group records and the auth codes together.
 */
public class LicenseCache {

    private static final String TYPE = LicenseCacheMrg.TYPE_LICENSE;
    /**
     * A type of its own, so clearing the License type leaves the stored upload progress in place.
     */
    private static final String UPLOAD_PROGRESS_TYPE = "UploadRegUserProgress";

    /**
     * What the license tables held when read.
     */
    private static class Data {
        /** group id -> {begin, end, total} of each detail of a bought license */
        final Map<Long, List<Object[]>> groupDetails = new HashMap<>();
        /**
         * Group id -> number, filled only from rows of licenses that are not stopped; its keys are
         * the bought groups.
         */
        final Map<Long, String> groupNumbers = new HashMap<>();
        /** group id -> {activedate, expdate} of each bought license that holds the group */
        final Map<Long, List<Object[]>> groupLicFileDates = new HashMap<>();
        /**
         * Ids, as strings, of groups that only stopped licenses hold.
         */
        final Set<String> stopGroups = new HashSet<>();
        /**
         * Numbers of modules that a license that is not stopped holds, with or without dates.
         */
        final Set<String> modules = new HashSet<>();
        final Map<String, List<Date[]>> moduleDates = new HashMap<>();
        /**
         * Modules that only stopped licenses hold.
         */
        final Set<String> stopModules = new HashSet<>();
        /**
         * Keys isTemLic, isShowWaterMark and sceneType; empty when no license that is not stopped
         * was read.
         */
        final Map<String, String> tempLic = new HashMap<>();
        int modelType;
        /**
         * True when any license that is not stopped has fctrlamountignoretime "1".
         */
        boolean ctrlAmountIgnoreTime;
        /**
         * Types of the circuit breakers whose status is '1'.
         */
        final Set<String> circuitBreakers = new HashSet<>();
        /**
         * Only the ISV number of each product is filled, in fid order.
         */
        final List<ISVProdInfo> isvProds = new ArrayList<>();
    }

    /**
     * The loader runs on a miss; load never returns null, so its result stays under key "data" of
     * this account until cleared.
     */
    private static Data data() {
        return LicenseCacheMrg.getObject(TYPE, "data", LicenseCache::load);
    }

    /**
     * Five queries in turn; the group and module passes gather stopped ids apart and filter them
     * only after all live rows are known.
     */
    private static Data load() {
        Data data = new Data();
        // The temporary-license flags come from the first temporary license, else the first license.
        DB.query(DBRoute.base, "select fstop, fmodetype, fistemlic, fisshowwatermark, fscenetype, fctrlamountignoretime from t_lic_license order by fid", rs -> {
            while (rs.next()) {
                // A stopped license adds nothing to the flags.
                if ("1".equals(rs.getString("fstop"))) {
                    continue;
                }
                // Keeps reading until a positive mode type arrives: values 0, 2, 3 in fid order
                // end at 2; with no positive value it ends at the last one read.
                if (data.modelType <= 0) {
                    data.modelType = rs.getInt("fmodetype");
                }
                data.ctrlAmountIgnoreTime |= "1".equals(rs.getString("fctrlamountignoretime"));
                // Trace for rows A (fistemlic "0"), B ("1"), C ("1"): A fills the empty map, B
                // replaces it, C leaves it because isTemLic is already "1".
                if (data.tempLic.isEmpty() || ("1".equals(rs.getString("fistemlic")) && !"1".equals(data.tempLic.get("isTemLic")))) {
                    data.tempLic.put("isTemLic", rs.getString("fistemlic"));
                    data.tempLic.put("isShowWaterMark", rs.getString("fisshowwatermark"));
                    data.tempLic.put("sceneType", rs.getString("fscenetype"));
                }
            }
            // The callback's return value is unused; results go into data.
            return null;
        });
        // Ids of groups seen under stopped licenses, filtered below.
        Set<String> stoppedGroups = new HashSet<>();
        // The left join keeps a detail whose group row is missing; its number is then null.
        DB.query(DBRoute.base, "select d.fgroupid, g.fnumber, d.fbegindate, d.fenddate, d.ftotalcount, l.factivedate, l.fexpdate, l.fstop"
                + " from t_lic_licensedetail d inner join t_lic_license l on l.fid = d.fid left join t_lic_group g on g.fid = d.fgroupid", rs -> {
            while (rs.next()) {
                long groupId = rs.getLong("fgroupid");
                // getLong yields 0 for a null group id, so details without a group are skipped.
                if (groupId == 0L) {
                    continue;
                }
                if ("1".equals(rs.getString("fstop"))) {
                    stoppedGroups.add(String.valueOf(groupId));
                    continue;
                }
                data.groupNumbers.put(groupId, rs.getString("fnumber"));
                // One entry per detail row, so two licenses holding the same group give two
                // entries that currentDetail adds up.
                data.groupDetails.computeIfAbsent(groupId, k -> new ArrayList<>())
                        .add(new Object[]{date(rs.getTimestamp("fbegindate")), date(rs.getTimestamp("fenddate")), rs.getInt("ftotalcount")});
                // The license's own dates are added once per detail row, so a license with two
                // details for one group adds its pair twice.
                data.groupLicFileDates.computeIfAbsent(groupId, k -> new ArrayList<>())
                        .add(new Object[]{date(rs.getTimestamp("factivedate")), date(rs.getTimestamp("fexpdate"))});
            }
            return null;
        });
        // A group counts as stopped only when no live license holds it: group 7 under stopped
        // license A and live license B stays out of stopGroups.
        for (String groupId : stoppedGroups) {
            if (!data.groupNumbers.containsKey(Long.valueOf(groupId))) {
                data.stopGroups.add(groupId);
            }
        }
        Set<String> stoppedModules = new HashSet<>();
        DB.query(DBRoute.base, "select m.fnumber, lm.fbegindate, lm.fenddate, l.fstop from t_lic_licensemodule lm"
                + " inner join t_lic_license l on l.fid = lm.fid inner join t_lic_module m on m.fid = lm.fmoduleid", rs -> {
            while (rs.next()) {
                String number = rs.getString("fnumber");
                if ("1".equals(rs.getString("fstop"))) {
                    stoppedModules.add(number);
                    continue;
                }
                // Added even when a date is missing; only its range is left out.
                data.modules.add(number);
                Date begin = date(rs.getTimestamp("fbegindate"));
                Date end = date(rs.getTimestamp("fenddate"));
                // A range without both dates is no valid range.
                if (begin != null && end != null) {
                    data.moduleDates.computeIfAbsent(number, k -> new ArrayList<>()).add(new Date[]{begin, end});
                }
            }
            return null;
        });
        // Drops modules that a live license also holds, as was done for groups.
        stoppedModules.removeAll(data.modules);
        data.stopModules.addAll(stoppedModules);
        DB.query(DBRoute.base, "select ftype from t_lic_circuitbreaker where fstatus = '1'", rs -> {
            while (rs.next()) {
                data.circuitBreakers.add(rs.getString("ftype"));
            }
            return null;
        });
        DB.query(DBRoute.base, "select fisv from t_lic_isvprod order by fid", rs -> {
            while (rs.next()) {
                ISVProdInfo info = new ISVProdInfo();
                info.setIsvNumber(rs.getString("fisv"));
                data.isvProds.add(info);
            }
            return null;
        });
        return data;
    }

    /**
     * Null stays null; otherwise the millisecond value is kept.
     */
    private static Date date(Timestamp ts) {
        return ts == null ? null : new Date(ts.getTime());
    }

    /**
     * {begin, end, total} of the group now: the details in effect now taken together, else the
     * dates of the detail that ends last with no seats (an ended or not yet begun detail gives
     * none); null when no bought license holds the group with both dates.
     */
    private static Object[] currentDetail(Long groupId) {
        // Null for a group that no live license holds.
        List<Object[]> details = data().groupDetails.get(groupId);
        if (details == null) {
            return null;
        }
        // One now for the whole loop, so every detail is judged against the same instant.
        Date now = new Date();
        Date begin = null;
        Date end = null;
        int total = 0;
        Object[] latest = null;
        for (Object[] detail : details) {
            Date b = (Date) detail[0];
            Date e = (Date) detail[1];
            // A detail missing a date is neither counted nor a candidate for latest.
            if (b == null || e == null) {
                continue;
            }
            // Both bounds are strict. Details begun 2 months ago ending in 1 month with 5 seats
            // and begun 1 month ago ending in 6 months with 3 seats give begin 2 months ago, end
            // in 6 months, total 8.
            if (b.before(now) && e.after(now)) {
                begin = (begin == null || b.before(begin)) ? b : begin;
                end = (end == null || e.after(end)) ? e : end;
                total += (Integer) detail[2];
            } else if (latest == null || e.after((Date) latest[1])) {
                latest = detail;
            }
        }
        if (begin != null) {
            return new Object[]{begin, end, total};
        }
        // With none in effect, the latest detail's dates with 0 seats: a detail that ended last
        // month gives its own dates and total 0.
        return latest == null ? null : new Object[]{latest[0], latest[1], 0};
    }

    /**
     * Each of these getters runs currentDetail again with its own now.
     */
    public static Date getBeginDateByGroup(Long groupId) {
        Object[] detail = currentDetail(groupId);
        return detail == null ? null : (Date) detail[0];
    }

    public static Date getExpireDateByGroup(Long groupId) {
        Object[] detail = currentDetail(groupId);
        return detail == null ? null : (Date) detail[1];
    }

    public static int getTotalByGroup(Long groupId) {
        Object[] detail = currentDetail(groupId);
        // 0 when the group has no dated detail under a live license.
        return detail == null ? 0 : (Integer) detail[2];
    }

    /**
     * id -> number of every group a bought license holds.
     */
    public static Map<Long, String> getBoughtGroups() {
        // A copy, so a caller cannot change the cached map.
        return new HashMap<>(data().groupNumbers);
    }

    public static List<Object[]> getGroupLicFileValidDateCache(Long groupId) {
        List<Object[]> dates = data().groupLicFileDates.get(groupId);
        // A new list each call, empty rather than null; the date pairs inside are the cached
        // arrays.
        return dates == null ? new ArrayList<>(0) : new ArrayList<>(dates);
    }

    /**
     * The lic_group record (id, number, name, type); an empty one carrying the id when the group
     * is not in the table.
     */
    public static DynamicObject getGroupByID(Long groupId) {
        // The language is part of the key, so each language keeps its own record with its own
        // name; RequestContext.get() must not be null here.
        String key = "group_" + RequestContext.get().getLang().name() + "_" + groupId;
        // A null answer is not kept, so a group missing from the table is queried again on every
        // call.
        DynamicObject group = LicenseCacheMrg.getObject(TYPE, key, () -> QueryServiceHelper.queryOne("lic_group",
                "id,number,name,type", new QFilter[]{new QFilter("id", "=", groupId)}));
        if (group == null) {
            // The placeholder is built fresh on each such call and not cached.
            group = BusinessDataServiceHelper.newDynamicObject("lic_group");
            group.set("id", groupId);
        }
        return group;
    }

    public static Set<String> getLicenseModules() {
        return new HashSet<>(data().modules);
    }

    public static Map<String, List<Date[]>> getLicenseModuleValidDateCache() {
        // A read-only view of the cached map, not a copy.
        return Collections.unmodifiableMap(data().moduleDates);
    }

    public static boolean isStopGroups(List<String> groupIds) {
        Set<String> stopGroups = data().stopGroups;
        // Elements are compared through String.valueOf, matching the string ids in stopGroups; an
        // empty list gives false.
        for (Object groupId : groupIds) {
            if (stopGroups.contains(String.valueOf(groupId))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isStopModules(Set<String> modules) {
        Set<String> stopModules = data().stopModules;
        // True on the first module found in stopModules; an empty set gives false.
        for (String module : modules) {
            if (stopModules.contains(module)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The groups (as id strings) among groupList that the user is assigned to with status 1.
     */
    public static Set<String> getUserLicenseGroups(Long userId, List<Long> groupList) {
        // The loader always returns a set, so even an empty one is kept for this user until the
        // UserLicenseGroups entry is cleared.
        Set<String> userGroups = LicenseCacheMrg.getObject(LicenseCacheMrg.getType4UserLicenseGroups(), String.valueOf(userId),
                () -> DB.query(DBRoute.base, "select fgroupid from t_lic_userlicensegroup where fuserid = ? and fstatus = '1'",
                        new Object[]{userId}, rs -> {
                            Set<String> groups = new HashSet<>(8);
                            while (rs.next()) {
                                groups.add(rs.getString("fgroupid"));
                            }
                            return groups;
                        }));
        // Only groups both in groupList and assigned to the user, as id strings; assigned groups
        // outside groupList are ignored.
        Set<String> result = new HashSet<>(groupList.size());
        for (Long groupId : groupList) {
            if (userGroups.contains(String.valueOf(groupId))) {
                result.add(String.valueOf(groupId));
            }
        }
        return result;
    }

    /**
     * The groups and modules that control the app's object, from the current and the latest
     * license control config.
     */
    public static LicenseGroupCtrl getLicenseGroupCtrl(String bizAppID, String bizObjID) {
        // The key is the app id followed by the object id, e.g. "APP1" and "demo_bill" give
        // "APP1demo_bill".
        String key = bizAppID + bizObjID;
        // Groups stay apart per config version while modules from both go into one set.
        Set<Long> curVersionGroups = new HashSet<>(4);
        Set<Long> latestVersionGroups = new HashSet<>(4);
        Set<String> modules = new HashSet<>(4);
        addGroupsAndModules(LicenseConfigUtil.getCurrLicenseConfig(key), curVersionGroups, modules);
        addGroupsAndModules(LicenseConfigUtil.getLatestLicenseConfig(key), latestVersionGroups, modules);
        return new LicenseGroupCtrl(curVersionGroups, latestVersionGroups, modules);
    }

    private static void addGroupsAndModules(String config, Set<Long> groups, Set<String> modules) {
        // A blank config adds nothing.
        if (StringUtils.isBlank(config)) {
            return;
        }
        for (Map.Entry<String, String> entry : LicenseConfigUtil.analysisGroupAndModuleFromConfigCacheStr(config).entrySet()) {
            try {
                groups.add(Long.valueOf(entry.getKey()));
            } catch (NumberFormatException e) {
                continue;
            }
            if (StringUtils.isNotBlank(entry.getValue())) {
                modules.add(entry.getValue());
            }
        }
    }

    /**
     * The groups ("id;id") that control the app in the current license control config, or null.
     */
    public static String checkAppInLicenseCtrl(String appId) {
        // Not cached in this class; each call asks LicenseConfigUtil again.
        return LicenseConfigUtil.getCurrAppConfig().get(appId);
    }

    public static boolean isCircuitBreaker(String type) {
        return data().circuitBreakers.contains(type);
    }

    public static int getModelType() {
        // 0 when no live license was read.
        return data().modelType;
    }

    /**
     * isTemLic, isShowWaterMark and sceneType of the licenses; empty when there is none.
     */
    public static Map<String, String> getTempLicenseCache() {
        // A copy of the map.
        return new HashMap<>(data().tempLic);
    }

    public static boolean isCtrlAmountIgnoreTime() {
        return data().ctrlAmountIgnoreTime;
    }

    public static List<ISVProdInfo> getAllISVProd() {
        return new ArrayList<>(data().isvProds);
    }

    /**
     * Auth-code snapshots by group id; reload reads the table again.
     */
    public static Map<String, List<HuaWeiAuthSnapshot>> getHuaWei(boolean reload) {
        if (reload) {
            // Only the auth-code entry is dropped; the other License entries stay.
            LicenseCacheMrg.clearCache(TYPE, "authcode");
        }
        // An empty map is also kept, so rows added later show only after a reload.
        return LicenseCacheMrg.getObject(TYPE, "authcode", () -> DB.query(DBRoute.base,
                "select fgroupid, fauthcode, fbegindate, fenddate from t_lic_authcode", rs -> {
                    Map<String, List<HuaWeiAuthSnapshot>> map = new HashMap<>(8);
                    while (rs.next()) {
                        HuaWeiAuthSnapshot snapshot = new HuaWeiAuthSnapshot();
                        snapshot.setAuthCode(rs.getString("fauthcode"));
                        snapshot.setBeginDate(date(rs.getTimestamp("fbegindate")));
                        snapshot.setEndDate(date(rs.getTimestamp("fenddate")));
                        // Rows group under fgroupid as a string; with no ORDER BY the order inside
                        // each list is whatever the query returns.
                        map.computeIfAbsent(rs.getString("fgroupid"), k -> new ArrayList<>()).add(snapshot);
                    }
                    return map;
                }));
    }

    /**
     * The upload progress as it was stored (JSON), or null.
     */
    public static String getUploadRegUserProgress() {
        // This type is not one the cache reads from tables, so the value is null until
        // updateUploadRegUserProgress stores one.
        return LicenseCacheMrg.getCache(UPLOAD_PROGRESS_TYPE, "progress");
    }

    public static void updateUploadRegUserProgress(String progress) {
        // A null progress removes the stored entry.
        LicenseCacheMrg.putCache(UPLOAD_PROGRESS_TYPE, "progress", progress);
    }
}
