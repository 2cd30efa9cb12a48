/*
 * Reads gray feature schemes from the gray tables.
 */
package kd.bos.license.util;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.bean.gray.GrayFeatureScheme;

public class LicenseGrayFeatureUtil {

    /**
     * The scheme with this number, named in the current language; null when there is none.
     */
    public static GrayFeatureScheme getGrayFeatureInfo(String featScheNum) {
        String lang = RequestContext.get().getLang().name();
        return DB.query(DBRoute.base,
                "select l.fname from t_lic_grayfeatsche s left join t_lic_grayfeatsche_l l on l.fid = s.fid and l.flocaleid = ? where s.fnumber = ?",
                new Object[]{lang, featScheNum}, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    return new GrayFeatureScheme(rs.getString("fname"));
                });
    }
}
