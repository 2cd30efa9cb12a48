/*
 * The product records of the licenses that are not stopped, in the order they were added.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.service.ServiceFactory;

public class LicenseProductUtil {

    /**
     * One map per license: prodInstCode, softwarename, productID, productversion, prodid.
     */
    public static List<Map<String, String>> getProductInfos() {
        // The list is cached in the license cache under the key "products", so the table is read
        // only when no cached entry exists. Rows come back in fid order.
        List<Map<String, String>> infos = LicenseCacheMrg.getObject(LicenseCacheMrg.TYPE_LICENSE, "products", () -> DB.query(DBRoute.base,
                "select fprodinstcode, fsoftwarename, fproductid, fproductversion, fprodid, fstop from t_lic_license order by fid", rs -> {
                    List<Map<String, String>> list = new ArrayList<>(2);
                    while (rs.next()) {
                        // Only an fstop of exactly "1" drops a license; a null or any other value
                        // keeps it.
                        if ("1".equals(rs.getString("fstop"))) {
                            continue;
                        }
                        Map<String, String> info = new HashMap<>(8);
                        info.put("prodInstCode", rs.getString("fprodinstcode"));
                        info.put("softwarename", rs.getString("fsoftwarename"));
                        info.put("productID", rs.getString("fproductid"));
                        info.put("productversion", rs.getString("fproductversion"));
                        info.put("prodid", rs.getString("fprodid"));
                        list.add(info);
                    }
                    return list;
                }));
        // Each map is copied, so a caller that changes the result leaves the maps returned by
        // getObject untouched.
        List<Map<String, String>> result = new ArrayList<>(infos.size());
        for (Map<String, String> info : infos) {
            result.add(new HashMap<>(info));
        }
        return result;
    }

    /**
     * The instance code of the product the service reports (see ILicenseService.getProductInfo).
     */
    public static String getProductInstCode() {
        // Reads the service's product info, not the list above. It gives null when that map has no
        // prodInstCode entry.
        return ServiceFactory.getService(ILicenseService.class).getProductInfo().get("prodInstCode");
    }
}
