/*
 * Stand-in for the host platform: orgs as the host keeps them in t_org_org.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OrgUnitServiceHelper {

    /** The corporate (legal person) orgs, each as a map with "id" and "number"; disabled ones only when asked. */
    public static List<Map<String, Object>> getCorporateOrg(boolean includeDisabled) {
        String sql = "select fid, fnumber from t_org_org where fiscorporate = ?" + (includeDisabled ? "" : " and fenable = ?");
        Object[] params = includeDisabled ? new Object[] { "1" } : new Object[] { "1", "1" };
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<Map<String, Object>> orgs = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> org = new HashMap<>();
                org.put("id", rs.getLong(1));
                org.put("number", rs.getString(2));
                orgs.add(org);
            }
            return orgs;
        });
    }
}
