/*
 * The users allocated to each license group. In high-availability mode they are kept per account
 * as a bitmap of user indexes (UserIndexUtil) per group, built from the active
 * lic_userlicensegroup rows when first asked for, rebuilt on request and cleared bit by bit when
 * users are released. Otherwise the rows are counted directly.
 */
package kd.bos.license.engine;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserIndexUtil;
import kd.bos.license.util.UserLicGroupUtil;

public class LicenseUserRelEngine {

    /**
     * account id -> group id -> indexes of the users holding the group
     */
    private static final Map<String, Map<Long, BitSet>> REL_BITS = new ConcurrentHashMap<>();

    /**
     * Every asked group gets an entry, 0 when nobody holds it.
     */
    public static synchronized Map<Long, Integer> getLicAllocateNumberByGroupIds(List<Long> groupIds) {
        Map<Long, Integer> result = new HashMap<>();
        Set<Long> ids = nonNull(groupIds);
        if (ids.isEmpty()) {
            return result;
        }
        if (!LicenseUtil.isHighAvailabilityMode()) {
            List<String> list = new ArrayList<>(ids.size());
            ids.forEach(id -> list.add(String.valueOf(id)));
            return LicenseGroupUtil.getCurAccountAssignByGroupIds(list);
        }
        Map<Long, BitSet> bits = accountBits();
        Set<Long> missing = new HashSet<>(ids);
        missing.removeAll(bits.keySet());
        if (!missing.isEmpty()) {
            rebuildCurrAccountLicRelBit(missing);
        }
        for (Long groupId : ids) {
            BitSet users = bits.get(groupId);
            result.put(groupId, users == null ? 0 : users.cardinality());
        }
        return result;
    }

    /**
     * Builds the groups' bitmaps of the current account again from the active rows, giving an
     * index to each holder that has none.
     */
    public static synchronized void rebuildCurrAccountLicRelBit(Set<Long> groupIds) {
        List<Long> ids = new ArrayList<>(nonNull(groupIds));
        if (ids.isEmpty()) {
            return;
        }
        String in = " and ug.fgroupid in (" + UserLicGroupUtil.marks(ids.size()) + ")";
        Set<Long> holders = DB.query(DBRoute.base, "select distinct ug.fuserid from t_lic_userlicensegroup ug where ug.fstatus = '1'" + in,
                ids.toArray(), rs -> {
            Set<Long> users = new HashSet<>();
            while (rs.next()) {
                users.add(rs.getLong(1));
            }
            return users;
        });
        if (!holders.isEmpty()) {
            UserIndexUtil.addUserIndex(holders);
        }
        Map<Long, BitSet> built = new HashMap<>();
        for (Long groupId : ids) {
            built.put(groupId, new BitSet());
        }
        DB.query(DBRoute.base, "select ug.fgroupid, bi.fbitmapindex from t_lic_userlicensegroup ug inner join t_lic_userbitmapindex bi on bi.fid = ug.fuserid"
                + " where ug.fstatus = '1' and bi.fbitmapindex > 0" + in, ids.toArray(), rs -> {
            while (rs.next()) {
                built.get(rs.getLong(1)).set(rs.getInt(2));
            }
            return built;
        });
        accountBits().putAll(built);
    }

    /**
     * Clears the users' bits of each group; a group not built yet is read from the rows later.
     */
    public static synchronized void removeLicUserGroup(Map<Long, List<Integer>> groupIdUserIndexIdsMap) {
        if (groupIdUserIndexIdsMap == null || groupIdUserIndexIdsMap.isEmpty()) {
            return;
        }
        Map<Long, BitSet> bits = accountBits();
        for (Map.Entry<Long, List<Integer>> entry : groupIdUserIndexIdsMap.entrySet()) {
            BitSet users = bits.get(entry.getKey());
            if (users == null || entry.getValue() == null) {
                continue;
            }
            for (Integer index : entry.getValue()) {
                if (index != null && index > 0) {
                    users.clear(index);
                }
            }
        }
    }

    private static Map<Long, BitSet> accountBits() {
        return REL_BITS.computeIfAbsent(String.valueOf(RequestContext.get().getAccountId()), k -> new HashMap<>());
    }

    private static Set<Long> nonNull(Collection<Long> ids) {
        Set<Long> set = new HashSet<>();
        if (ids != null) {
            for (Long id : ids) {
                if (id != null) {
                    set.add(id);
                }
            }
        }
        return set;
    }
}
