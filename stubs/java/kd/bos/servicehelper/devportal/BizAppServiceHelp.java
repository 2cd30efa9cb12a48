// Stand-in for the host platform: app lookups, read from the host's tables t_meta_formdesign and
// t_bos_devportal_bizapp.
package kd.bos.servicehelper.devportal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BizAppServiceHelp {

    /**
     * The id of the app that owns the form, or null.
     */
    public static String getAppIdByFormNum(String formNum) {
        return DB.query(DBRoute.meta, "select fbizappid from t_meta_formdesign where fnumber = ?",
                new Object[] {formNum}, rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * The id of the app with the number, or null.
     */
    public static String getAppIdByAppNumber(String appNumber) {
        return DB.query(DBRoute.meta, "select fid from t_bos_devportal_bizapp where fnumber = ?",
                new Object[] {appNumber}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
