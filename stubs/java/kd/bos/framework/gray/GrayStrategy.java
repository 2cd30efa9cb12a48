/*
 * Stand-in for the host platform: the gray group a user runs each app in, as the host keeps it in
 * t_meta_grayuser. The account is the one whose database is open (db.url).
 */
package kd.bos.framework.gray;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class GrayStrategy {

    /** App id to gray group name of the user. */
    public static Map<String, String> getUserAppGroup(String userId, String accountId) {
        return DB.query(DBRoute.base, "select fappid, fgraygroup from t_meta_grayuser where fuserid = ?",
                new Object[] { userId }, rs -> {
                    Map<String, String> groups = new HashMap<>();
                    while (rs.next()) {
                        groups.put(rs.getString(1), rs.getString(2));
                    }
                    return groups;
                });
    }
}
