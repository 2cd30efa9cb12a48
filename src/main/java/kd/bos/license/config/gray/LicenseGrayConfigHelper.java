/*
 * The gray license control config. A gray control file is JSON {"content": text, "sign": Base64}
 * where sign is the RSA signature (RSAUtil) of content under the key issuer's private key; it is
 * accepted only when it verifies with the public key in the setting LicenseGrayControlPublicKey
 * (a system property, none shipped). content is JSON:
 * {"features": [{"number", "windows": [{"beginDate", "endDate"}],
 *   "schemes": [{"number", "name": {locale: text}, "apps": [{"appNum", "cloudNum", "onSale", "black"}],
 *     "objects": [{"appNum", "entityNum", "onSale", "black"}]}]}]}.
 * An accepted file replaces every gray table row.
 */
package kd.bos.license.config.gray;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.license.api.LicenseConfigParseResult;
import kd.bos.license.config.RSAUtil;
import kd.bos.license.pojo.gray.GrayFeatScheObj;
import kd.bos.license.service.cache.LicenseGrayCache;
import kd.bos.license.util.EncryptUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * All members are static and hold no state. Writing goes parse, then verify, then save, and
 * LicenseGrayCache.clearCache() is called only after save has returned without throwing.
 */
public class LicenseGrayConfigHelper {

    private static final Log LOG = LogFactory.getLog(LicenseGrayConfigHelper.class);

    private static final String PUBLIC_KEY_SETTING = "LicenseGrayControlPublicKey";

    /**
     * save empties these tables in this order before inserting. A table written by saveFeature but
     * missing here would keep rows from the previous file alongside the new ones.
     */
    private static final String[] TABLES = {"t_lic_grayfeature", "t_lic_grayfeaturetime", "t_lic_grayfeatsche",
            "t_lic_grayfeatsche_l", "t_lic_grayfeatscheapp", "t_lic_grayfeatscheobj"};

    /**
     * The gray control config in force: each gray-controlled entity number to its scheme number.
     */
    public static Map<String, String> getLicenseGrayConfigImpl() {
        Map<String, String> res = new HashMap<>(16);
        // The value is looked up by entity number, so scheme objects that share an entity number
        // give the same value, and the map ends with one entry per distinct entity number.
        for (GrayFeatScheObj obj : LicenseGrayCache.getGrayFeatureSchemeObj().values()) {
            res.put(obj.getEntityNum(), LicenseGrayCache.getGrayLicenseFeatureCtrl(obj.getEntityNum()));
        }
        return res;
    }

    /**
     * Verifies the file and stores its content in the gray tables. A file that is not valid JSON,
     * not signed or not verified changes nothing and answers success false with the reason.
     */
    public static LicenseConfigParseResult parseLicenseGrayControlFile(String file) {
        // Every failure, whether the setting is missing, the JSON is bad, verification fails or
        // the database fails, is logged and returned as success false with the exception message.
        // Nothing is thrown to the caller.
        try {
            String publicKey = EncryptUtil.getKey(PUBLIC_KEY_SETTING);
            // Checked before the file is read, so without the setting every file is rejected.
            if (StringUtils.isBlank(publicKey)) {
                throw new IllegalStateException("the public key setting (system property " + PUBLIC_KEY_SETTING + ") is not set");
            }
            JSONObject signed = JSON.parseObject(file);
            // A null parse result leaves content and sign null, which the check below rejects.
            String content = signed == null ? null : signed.getString("content");
            String sign = signed == null ? null : signed.getString("sign");
            // The signature is checked over the content string exactly as it appears in the file,
            // not over re-serialized JSON. The short-circuit means verify runs only when both
            // content and sign are present.
            if (StringUtils.isBlank(content) || StringUtils.isBlank(sign) || !RSAUtil.verify(content, publicKey, sign)) {
                throw new IllegalArgumentException("the gray control file is not signed by the license issuer");
            }
            // Content is parsed as JSON only after it has been verified.
            save(JSON.parseObject(content));
            LicenseGrayCache.clearCache();
            return new LicenseConfigParseResult(true, null);
        } catch (Exception e) {
            LOG.error("LicenseGrayConfigHelper.parseLicenseGrayControlFile failed", e);
            return new LicenseConfigParseResult(false, e.getMessage());
        }
    }

    private static void save(JSONObject content) throws Exception {
        // The deletes and inserts share one handle. Any exception marks it for rollback and is
        // rethrown, so a bad window in the last feature also undoes the deletes rather than
        // leaving the tables half replaced.
        try (TXHandle handle = TX.required()) {
            try {
                for (String table : TABLES) {
                    // With no where clause every row goes. Table names come only from the constant
                    // array, never from the file.
                    DB.execute(DBRoute.base, "delete from " + table, new Object[0]);
                }
                JSONArray features = content.getJSONArray("features");
                // A file without features still commits the deletes, leaving every gray table
                // empty.
                for (int i = 0; features != null && i < features.size(); i++) {
                    saveFeature(features.getJSONObject(i));
                }
            } catch (Exception e) {
                handle.markRollback();
                throw e;
            }
        }
    }

    private static void saveFeature(JSONObject feature) {
        // New ids are generated on each load, so row ids do not carry over from one accepted file
        // to the next.
        long featureId = DB.genGlobalLongId();
        DB.execute(DBRoute.base, "insert into t_lic_grayfeature (fid, fnumber) values (?, ?)",
                new Object[]{featureId, feature.getString("number")});
        JSONArray windows = feature.getJSONArray("windows");
        for (int i = 0; windows != null && i < windows.size(); i++) {
            JSONObject window = windows.getJSONObject(i);
            Date begin = window.getDate("beginDate");
            Date end = window.getDate("endDate");
            // A missing date throws, which makes save roll back the whole file.
            if (begin == null || end == null) {
                throw new IllegalArgumentException("a window of gray feature " + feature.getString("number") + " has no begin or end date");
            }
            // fseq is the 1-based array position: the first window, at i = 0, is stored with fseq
            // 1.
            DB.execute(DBRoute.base, "insert into t_lic_grayfeaturetime (fentryid, fid, fseq, fbegindate, fenddate) values (?, ?, ?, ?, ?)",
                    new Object[]{DB.genGlobalLongId(), featureId, i + 1, new Timestamp(begin.getTime()), new Timestamp(end.getTime())});
        }
        JSONArray schemes = feature.getJSONArray("schemes");
        for (int i = 0; schemes != null && i < schemes.size(); i++) {
            JSONObject scheme = schemes.getJSONObject(i);
            long schemeId = DB.genGlobalLongId();
            DB.execute(DBRoute.base, "insert into t_lic_grayfeatsche (fid, fnumber, ffeatureid) values (?, ?, ?)",
                    new Object[]{schemeId, scheme.getString("number"), featureId});
            JSONObject names = scheme.getJSONObject("name");
            // A scheme without a name object gets no rows in the locale table.
            if (names != null) {
                for (String locale : names.keySet()) {
                    DB.execute(DBRoute.base, "insert into t_lic_grayfeatsche_l (fid, flocaleid, fname) values (?, ?, ?)",
                            new Object[]{schemeId, locale, names.getString(locale)});
                }
            }
            JSONArray apps = scheme.getJSONArray("apps");
            for (int j = 0; apps != null && j < apps.size(); j++) {
                JSONObject app = apps.getJSONObject(j);
                // getBooleanValue reads a missing or null key as false, so {"appNum": "x"} is
                // stored with fonsale "0" and fblack "0".
                DB.execute(DBRoute.base, "insert into t_lic_grayfeatscheapp (fentryid, fid, fseq, fappnum, fcloudnum, fonsale, fblack) values (?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{DB.genGlobalLongId(), schemeId, j + 1, app.getString("appNum"), app.getString("cloudNum"),
                                flag(app.getBooleanValue("onSale")), flag(app.getBooleanValue("black"))});
            }
            JSONArray objects = scheme.getJSONArray("objects");
            for (int j = 0; objects != null && j < objects.size(); j++) {
                JSONObject obj = objects.getJSONObject(j);
                DB.execute(DBRoute.base, "insert into t_lic_grayfeatscheobj (fentryid, fid, fseq, fappnum, fentitynum, fonsale, fblack) values (?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{DB.genGlobalLongId(), schemeId, j + 1, obj.getString("appNum"), obj.getString("entityNum"),
                                flag(obj.getBooleanValue("onSale")), flag(obj.getBooleanValue("black"))});
            }
        }
    }

    private static String flag(boolean value) {
        // The flags are stored as the text "1" or "0", not as booleans.
        return value ? "1" : "0";
    }
}
