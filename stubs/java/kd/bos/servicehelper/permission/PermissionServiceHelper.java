/*
 * Stand-in for the host platform: the orgs a user administers, as the host keeps them in
 * t_perm_adminorg.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermissionServiceHelper {

    public static List<Long> getAdminChargeOrgs(long userId) {
        return DB.query(DBRoute.base, "select forgid from t_perm_adminorg where fuserid = ?", new Object[] { userId },
                rs -> {
                    List<Long> orgIds = new ArrayList<>();
                    while (rs.next()) {
                        orgIds.add(rs.getLong(1));
                    }
                    return orgIds;
                });
    }
}
