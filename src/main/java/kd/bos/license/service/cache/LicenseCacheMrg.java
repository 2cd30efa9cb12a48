/*
 * The license caches: values by type and key, kept apart per account. Values of the product
 * types (the product of an ISV object, the module control version of an ISV product) are read
 * from the product tables on a miss; every other value is what a caller put. Clearing is explicit.
 */
package kd.bos.license.service.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class LicenseCacheMrg {

    /**
     * The data read from the license tables (LicenseCache and the license utilities).
     */
    public static final String TYPE_LICENSE = "License";

    private static final String TYPE_USER_LICENSE_GROUPS = "UserLicenseGroups";
    private static final String TYPE_CTRL_GROUP = "CtrlGroup";
    private static final String TYPE_AVAILABLE_APP = "AvailableApp";
    private static final String TYPE_ISV_BIZOBJ_PROD = "IsvBizObjProd";
    private static final String TYPE_MODULE_CTRL_VERSION = "ModuleCtrlVersion";

    /**
     * account id -> type -> key -> value
     */
    private static final Map<String, Map<String, Map<String, Object>>> CACHE = new ConcurrentHashMap<>();

    public static String getType4UserLicenseGroups() {
        return TYPE_USER_LICENSE_GROUPS;
    }

    public static String getType4CtrlGroup() {
        return TYPE_CTRL_GROUP;
    }

    public static String getType4AvailableApp() {
        return TYPE_AVAILABLE_APP;
    }

    public static String getType4IsvBizObjProd() {
        return TYPE_ISV_BIZOBJ_PROD;
    }

    public static String getType4ModuleCtrlVersion() {
        return TYPE_MODULE_CTRL_VERSION;
    }

    /**
     * A product type that finds nothing keeps "" so the tables are not read again for that key.
     */
    public static String getCache(String type, String key) {
        Map<String, Object> values = values(type);
        Object value = values.get(key);
        if (value == null && (TYPE_ISV_BIZOBJ_PROD.equals(type) || TYPE_MODULE_CTRL_VERSION.equals(type))) {
            value = loadProductValue(type, key);
            values.put(key, value);
        }
        return value instanceof String ? (String) value : null;
    }

    public static void putCache(String type, String key, String value) {
        putObject(type, key, value);
    }

    public static void clearCache(String type) {
        values(type).clear();
    }

    public static void clearCache(String type, String key) {
        values(type).remove(key);
    }

    /**
     * True when the cached value holds data, not the empty mark of a miss.
     */
    public static boolean isData(String value) {
        return StringUtils.isNotBlank(value);
    }

    /**
     * The cached object, or the loader's answer (kept when not null).
     */
    @SuppressWarnings("unchecked")
    public static <T> T getObject(String type, String key, Supplier<T> loader) {
        Map<String, Object> values = values(type);
        Object value = values.get(key);
        if (value == null) {
            value = loader.get();
            if (value != null) {
                values.put(key, value);
            }
        }
        return (T) value;
    }

    public static void putObject(String type, String key, Object value) {
        if (value == null) {
            values(type).remove(key);
        } else {
            values(type).put(key, value);
        }
    }

    private static Map<String, Object> values(String type) {
        RequestContext ctx = RequestContext.get();
        String accountId = String.valueOf(ctx == null ? null : ctx.getAccountId());
        return CACHE.computeIfAbsent(accountId, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(type, k -> new ConcurrentHashMap<>());
    }

    /**
     * IsvBizObjProd: business object number -> id of the product that holds it.
     * ModuleCtrlVersion: "isv-productId" -> the version from which that product's modules are checked.
     */
    private static String loadProductValue(String type, String key) {
        String sql = TYPE_ISV_BIZOBJ_PROD.equals(type)
                ? "select p.fid val from t_lic_isvprod p inner join t_lic_isvprodobj o on o.fid = p.fid where o.fbizobject = ?"
                : "select fmodulectrlversion val from t_lic_isvprod where fisv || '-' || fid = ?";
        String value = DB.query(DBRoute.base, sql, new Object[]{key}, rs -> rs.next() ? rs.getString("val") : null);
        return value == null ? "" : value;
    }
}
