/*
 * The license control config: which groups and modules control an app's object, for the current
 * and the latest version (table t_lic_controlconfig). A config string lists groups separated by
 * ";", each with an optional module after the first "_", e.g. "1001_mod;1002". Keys of the object
 * configs are the app id followed by the object number. Kept in LicenseCacheMrg under the
 * control-group type.
 */
package kd.bos.license.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeSet;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.service.cache.LicenseCacheMrg;

public class LicenseConfigUtil {

    private static final String CURR = "curr";
    private static final String LATEST = "latest";

    private static class Config {
        final Map<String, String> curr = new HashMap<>();
        final Map<String, String> latest = new HashMap<>();
        /** app id -> "groupId;groupId" of the current config */
        final Map<String, String> app = new HashMap<>();
        /** when the config was read; "" when the table held none */
        String version = "";
    }

    private static Config config(String type) {
        return LicenseCacheMrg.getObject(type, "config", LicenseConfigUtil::load);
    }

    private static Config config() {
        return config(LicenseCacheMrg.getType4CtrlGroup());
    }

    private static Config load() {
        Config config = new Config();
        Map<String, TreeSet<Long>> appGroups = new HashMap<>();
        DB.query(DBRoute.base, "select fbizapp, fbizobject, fversion, fconfig from t_lic_controlconfig order by fid", rs -> {
            while (rs.next()) {
                String app = rs.getString("fbizapp");
                String value = rs.getString("fconfig");
                if (StringUtils.isBlank(app) || StringUtils.isBlank(value)) {
                    continue;
                }
                String key = app + (rs.getString("fbizobject") == null ? "" : rs.getString("fbizobject"));
                String version = rs.getString("fversion");
                Map<String, String> target = LATEST.equals(version) ? config.latest : CURR.equals(version) ? config.curr : null;
                if (target == null) {
                    continue;
                }
                target.merge(key, value, (a, b) -> a + ";" + b);
                if (target == config.curr) {
                    for (String groupId : analysisGroupAndModuleFromConfigCacheStr(value).keySet()) {
                        try {
                            appGroups.computeIfAbsent(app, k -> new TreeSet<>()).add(Long.valueOf(groupId));
                        } catch (NumberFormatException e) {
                            // not a group id
                        }
                    }
                }
            }
            return null;
        });
        for (Map.Entry<String, TreeSet<Long>> entry : appGroups.entrySet()) {
            StringJoiner joiner = new StringJoiner(";");
            entry.getValue().forEach(g -> joiner.add(String.valueOf(g)));
            config.app.put(entry.getKey(), joiner.toString());
        }
        if (!config.curr.isEmpty() || !config.latest.isEmpty()) {
            config.version = String.valueOf(System.currentTimeMillis());
        }
        return config;
    }

    /**
     * The version of the control config in the cache of that type (read from the table on a miss);
     * blank when the table holds none.
     */
    public static String getRedisVersion(String type) {
        return config(type).version;
    }

    public static Map<String, String> getCurrLicenseConfig() {
        return Collections.unmodifiableMap(config().curr);
    }

    public static Map<String, String> getLatestLicenseConfig() {
        return Collections.unmodifiableMap(config().latest);
    }

    /**
     * The config string of app id + object number, or null.
     */
    public static String getCurrLicenseConfig(String key) {
        return config().curr.get(key);
    }

    public static String getLatestLicenseConfig(String key) {
        return config().latest.get(key);
    }

    /**
     * app id -> the groups ("id;id") that control any of its objects in the current config.
     */
    public static Map<String, String> getCurrAppConfig() {
        return Collections.unmodifiableMap(config().app);
    }

    /**
     * "1001_mod;1002" gives {1001=mod, 1002=""}, in order.
     */
    public static Map<String, String> analysisGroupAndModuleFromConfigCacheStr(String config) {
        Map<String, String> result = new LinkedHashMap<>(4);
        if (StringUtils.isBlank(config)) {
            return result;
        }
        for (String item : config.split(";")) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            int index = item.indexOf('_');
            String group = index < 0 ? item : item.substring(0, index);
            String module = index < 0 ? "" : item.substring(index + 1);
            result.merge(group, module, (old, cur) -> cur.isEmpty() ? old : cur);
        }
        return result;
    }
}
