/*
 * The license groups (lic_group): names, numbers and types, read in the request's language and
 * kept per account in LicenseCacheMrg; and the seats assigned per group.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.bean.LicenseGroupInfo;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LicenseGroupUtil {

    /**
     * {id, number, type, name} of every group, in the request's language.
     */
    private static List<String[]> groups() {
        String lang = RequestContext.get().getLang().name();
        return LicenseCacheMrg.getObject(LicenseCacheMrg.TYPE_LICENSE, "groups_" + lang, () -> DB.query(DBRoute.base,
                "select g.fid, g.fnumber, g.ftype, l.fname from t_lic_group g left join t_lic_group_l l on l.fid = g.fid and l.flocaleid = ? order by g.fid",
                new Object[]{lang}, rs -> {
                    List<String[]> rows = new ArrayList<>(32);
                    while (rs.next()) {
                        rows.add(new String[]{rs.getString("fid"), rs.getString("fnumber"), rs.getString("ftype"), rs.getString("fname")});
                    }
                    return rows;
                }));
    }

    /**
     * id -> name of the groups of that type, of every group when type is null.
     */
    public static Map<String, String> getLicenseGroup(String type) {
        Map<String, String> result = new LinkedHashMap<>(32);
        for (String[] group : groups()) {
            if (type == null || type.equals(group[2])) {
                result.put(group[0], group[3]);
            }
        }
        return result;
    }

    /**
     * The group names shown to products of version 1: the names the table holds.
     */
    public static Map<String, String> getLicenseGroupV1(String type) {
        return getLicenseGroup(type);
    }

    public static Map<Long, String> getAllGroupIdAndName(String type) {
        Map<Long, String> result = new HashMap<>(32);
        for (Map.Entry<String, String> entry : getLicenseGroup(type).entrySet()) {
            result.put(Long.valueOf(entry.getKey()), entry.getValue());
        }
        return result;
    }

    /**
     * Upper-case number -> id of every group.
     */
    public static Map<String, String> getAllLicGroupNumberAndId() {
        Map<String, String> result = new HashMap<>(32);
        for (String[] group : groups()) {
            if (group[1] != null) {
                result.put(group[1].toUpperCase(), group[0]);
            }
        }
        return result;
    }

    /**
     * id -> group with its localized name, of the groups of that type (every group when null).
     */
    public static Map<String, LicenseGroupInfo> getLicenseGroupInfos(String type) {
        QFilter[] filters = type == null ? new QFilter[0] : new QFilter[]{new QFilter("type", "=", type)};
        DynamicObject[] groups = BusinessDataServiceHelper.load("lic_group", "id,number,name,type", filters);
        Map<String, LicenseGroupInfo> result = new HashMap<>(32);
        if (groups == null) {
            return result;
        }
        for (DynamicObject group : groups) {
            String id = String.valueOf(group.getPkValue());
            result.put(id, new LicenseGroupInfo(id, group.getString("number"), group.getLocaleString("name")));
        }
        return result;
    }

    /**
     * id -> number of users of this account assigned (status 1) to each of the groups.
     */
    public static Map<Long, Integer> getCurAccountAssignByGroupIds(List<String> groupIds) {
        Map<Long, Integer> result = new HashMap<>(groupIds.size());
        if (groupIds.isEmpty()) {
            return result;
        }
        Object[] params = new Object[groupIds.size()];
        for (int i = 0; i < params.length; i++) {
            Long groupId = Long.valueOf(groupIds.get(i));
            params[i] = groupId;
            result.put(groupId, 0);
        }
        String sql = "select fgroupid, count(distinct fuserid) cnt from t_lic_userlicensegroup where fstatus = '1' and fgroupid in ("
                + UserLicGroupUtil.marks(params.length) + ") group by fgroupid";
        DB.query(DBRoute.base, sql, params, rs -> {
            while (rs.next()) {
                result.put(rs.getLong("fgroupid"), rs.getInt("cnt"));
            }
            return null;
        });
        return result;
    }
}
