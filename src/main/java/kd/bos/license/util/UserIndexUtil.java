/*
 * Each user's index in the license bitmaps (lic_userbitmapindex: the row id is the user id).
 * Indexes start at 1; 0 means none.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.bean.UserIndex;

public class UserIndexUtil {

    /**
     * The indexes of those users that have one, keyed by user id.
     */
    public static Map<Long, UserIndex> getUserIndexListBySet(Set<Long> userIds) {
        Map<Long, UserIndex> result = new HashMap<>();
        List<Long> ids = new ArrayList<>();
        if (userIds != null) {
            for (Long id : userIds) {
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        if (ids.isEmpty()) {
            return result;
        }
        return DB.query(DBRoute.base, "select fid, fbitmapindex from t_lic_userbitmapindex where fid in ("
                + UserLicGroupUtil.marks(ids.size()) + ")", ids.toArray(), rs -> {
            while (rs.next()) {
                result.put(rs.getLong("fid"), new UserIndex(rs.getInt("fbitmapindex")));
            }
            return result;
        });
    }

    /**
     * Gives each user without an index the next one.
     */
    public static synchronized void addUserIndex(Set<Long> userIds) {
        Map<Long, UserIndex> indexes = getUserIndexListBySet(userIds);
        int max = DB.query(DBRoute.base, "select max(fbitmapindex) from t_lic_userbitmapindex", new Object[0],
                rs -> rs.next() ? rs.getInt(1) : 0);
        for (Long userId : new TreeSet<>(userIds)) {
            UserIndex index = indexes.get(userId);
            if (index != null && index.getIndex() != 0) {
                continue;
            }
            if (index == null) {
                DB.execute(DBRoute.base, "insert into t_lic_userbitmapindex (fid, fbitmapindex) values (?, ?)", new Object[]{userId, ++max});
            } else {
                DB.execute(DBRoute.base, "update t_lic_userbitmapindex set fbitmapindex = ? where fid = ?", new Object[]{++max, userId});
            }
        }
    }
}
