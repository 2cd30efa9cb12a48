/*
 * The license modules (lic_module) and their names in the request's language.
 */
package kd.bos.license.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.service.cache.LicenseCacheMrg;

public class LicenseModuleUtil {

    /**
     * Module number -> name (null when the module has no name in the language).
     */
    public static Map<String, String> getAllLicenseModuleName() {
        String lang = RequestContext.get().getLang().name();
        Map<String, String> names = LicenseCacheMrg.getObject(LicenseCacheMrg.TYPE_LICENSE, "modules_" + lang, () -> DB.query(DBRoute.base,
                "select m.fnumber, l.fname from t_lic_module m left join t_lic_module_l l on l.fid = m.fid and l.flocaleid = ?",
                new Object[]{lang}, rs -> {
                    Map<String, String> map = new HashMap<>(32);
                    while (rs.next()) {
                        map.put(rs.getString("fnumber"), rs.getString("fname"));
                    }
                    return map;
                }));
        return new HashMap<>(names);
    }
}
