/*
 * Default data of the license checks: the version from which the module rule applies per ISV of
 * the platform's own forms, the oversea products (setting license.oversea.products, ids separated
 * by ","; none shipped), and the kit modules (lic_module rows marked kit).
 */
package kd.bos.license.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.service.cache.LicenseCacheMrg;

public class LicenseDefauleDataUtil {

    /**
     * ISV of the platform's own forms -> product version from which modules are checked.
     */
    public static final Map<String, Float> kingdeeISVMap = new HashMap<>(2);

    public static final Set<String> OVERSEA_PRODUCT = Arrays.stream(System.getProperty("license.oversea.products", "").split(","))
            .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());

    static {
        kingdeeISVMap.put("kingdee", 4.0F);
    }

    private static Set<String> kitModules() {
        return LicenseCacheMrg.getObject(LicenseCacheMrg.TYPE_LICENSE, "kitModules", () -> DB.query(DBRoute.base,
                "select fnumber from t_lic_module where fkit = '1'", rs -> {
                    Set<String> modules = new HashSet<>(4);
                    while (rs.next()) {
                        modules.add(rs.getString("fnumber"));
                    }
                    return modules;
                }));
    }

    public static boolean isKitModule(String module) {
        return kitModules().contains(module);
    }

    public static boolean containsKitModule(Collection<String> modules) {
        if (modules == null) {
            return false;
        }
        Set<String> kitModules = kitModules();
        for (String module : modules) {
            if (kitModules.contains(module)) {
                return true;
            }
        }
        return false;
    }
}
