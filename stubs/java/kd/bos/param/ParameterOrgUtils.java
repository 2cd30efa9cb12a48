/*
 * Stand-in for the host platform: the root org of parameters is the org of t_org_org without a
 * parent (fparentid 0); 0 when the host has no org.
 */
package kd.bos.param;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ParameterOrgUtils {

    public static long getParamRootOrgId() {
        return DB.query(DBRoute.base, "select min(fid) from t_org_org where fparentid = ?", new Object[] { 0L },
                rs -> rs.next() ? rs.getLong(1) : 0L);
    }
}
