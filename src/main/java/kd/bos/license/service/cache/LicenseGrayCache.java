/*
 * Gray (trial) license data of the current account, loaded from the gray tables on first use and
 * kept in LicenseCacheMrg until clearCache: the scheme apps and objects and the licensed time
 * windows of the feature behind each scheme. Windows are compared with the clock at each call, so
 * an expired window never counts as open however long it has been cached.
 */
package kd.bos.license.service.cache;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.pojo.gray.GrayFeatScheApp;
import kd.bos.license.pojo.gray.GrayFeatScheObj;
import kd.bos.license.pojo.gray.GrayFeature;

public class LicenseGrayCache {

    private static final String ON_SALE = "_onsale";
    private static final String DATA_LOADED = "DATA_LOADED";
    /**
     * A window ending within this many days (or already ended) is expiring soon.
     */
    private static final int NOTICE_DAYS = 30;

    private static final String TYPE_GRAY = "Gray";

    /**
     * The feature scheme number that controls an entity (any case), or, for entity + "_onSale",
     * "DATA_LOADED" when the entity's scheme object is on sale; null otherwise.
     */
    public static String getGrayLicenseFeatureCtrl(String key) {
        if (key == null) {
            return null;
        }
        return data().ctrl.get(key.toLowerCase());
    }

    /**
     * The licensed window of the feature behind a scheme: the one open now, else the one ending
     * last; null when the feature has no window.
     */
    public static GrayFeature getHasLicGrayFeatureinfo(String featScheNum) {
        Window window = data().window(featScheNum);
        if (window == null) {
            return null;
        }
        GrayFeature feature = new GrayFeature();
        feature.setBeginDate(window.begin);
        feature.setEndDate(window.end);
        return feature;
    }

    /**
     * True when the window of any scheme ends within the notice period or has ended.
     */
    public static boolean isGrayLicExpiringSoon() {
        GrayData data = data();
        Date limit = noticeLimit();
        for (String scheme : data.windows.keySet()) {
            Window window = data.window(scheme);
            if (window != null && window.end.before(limit)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The earliest end date, within the notice period or past, of the schemes covering the object,
     * or when no scheme covers the object, of those covering the app or the cloud. On-sale
     * entries are left out. Null when none.
     */
    public static Date getExpiringGrayEndDate(Long userId, String bizObjNumber, String appNumber, String cloud) {
        GrayData data = data();
        Set<String> schemes = new HashSet<>();
        for (ObjRow obj : data.objs) {
            if (!obj.onSale && obj.entityNum.equalsIgnoreCase(String.valueOf(bizObjNumber))) {
                schemes.add(obj.scheme);
            }
        }
        if (schemes.isEmpty()) {
            for (AppRow app : data.apps) {
                if (!app.onSale && (app.appNum.equalsIgnoreCase(String.valueOf(appNumber)) || app.cloudNum.equalsIgnoreCase(String.valueOf(cloud)))) {
                    schemes.add(app.scheme);
                }
            }
        }
        Date limit = noticeLimit();
        Date res = null;
        for (String scheme : schemes) {
            Window window = data.window(scheme);
            if (window != null && window.end.before(limit) && (res == null || window.end.before(res))) {
                res = window.end;
            }
        }
        return res;
    }

    /**
     * Cloud number to the label of a scheme app in that cloud.
     */
    public static Map<String, Map<String, String>> getAllGrayCloudLabelInfo() {
        GrayData data = data();
        Map<String, Map<String, String>> res = new HashMap<>(16);
        for (AppRow app : data.apps) {
            if (!app.cloudNum.isEmpty()) {
                res.put(app.cloudNum, data.label(app.scheme, app.onSale, app.black));
            }
        }
        return res;
    }

    /**
     * App number to the label of its scheme app.
     */
    public static Map<String, Map<String, String>> getAllGrayAppLabelInfo() {
        GrayData data = data();
        Map<String, Map<String, String>> res = new HashMap<>(16);
        for (AppRow app : data.apps) {
            res.put(app.appNum, data.label(app.scheme, app.onSale, app.black));
        }
        return res;
    }

    /**
     * App number, then object (entity) number, to the label of the scheme object.
     */
    public static Map<String, Map<String, Map<String, String>>> getAllGrayObjectLabelInfo() {
        GrayData data = data();
        Map<String, Map<String, Map<String, String>>> res = new HashMap<>(16);
        for (ObjRow obj : data.objs) {
            res.computeIfAbsent(obj.appNum, k -> new HashMap<>()).put(obj.entityNum, data.label(obj.scheme, obj.onSale, obj.black));
        }
        return res;
    }

    /**
     * Scheme apps keyed by lower-case scheme number + "." + app number.
     */
    public static Map<String, GrayFeatScheApp> getGrayFeatureSchemeApp() {
        Map<String, GrayFeatScheApp> res = new HashMap<>(16);
        for (AppRow row : data().apps) {
            GrayFeatScheApp app = new GrayFeatScheApp();
            app.setAppNum(row.appNum);
            app.setOnSale(row.onSale);
            app.setBlack(row.black);
            res.put((row.scheme + "." + row.appNum).toLowerCase(), app);
        }
        return res;
    }

    /**
     * Scheme objects keyed by lower-case entity number.
     */
    public static Map<String, GrayFeatScheObj> getGrayFeatureSchemeObj() {
        Map<String, GrayFeatScheObj> res = new HashMap<>(16);
        for (ObjRow row : data().objs) {
            GrayFeatScheObj obj = new GrayFeatScheObj();
            obj.setEntityNum(row.entityNum);
            obj.setAppNum(row.appNum);
            obj.setAppId(row.appId);
            obj.setOnSale(row.onSale);
            obj.setBlack(row.black);
            res.put(row.entityNum.toLowerCase(), obj);
        }
        return res;
    }

    /**
     * Drops the current account's entry; the next read loads the tables again.
     */
    public static void clearCache() {
        LicenseCacheMrg.clearCache(TYPE_GRAY);
    }

    private static GrayData data() {
        return LicenseCacheMrg.getObject(TYPE_GRAY, "data", LicenseGrayCache::load);
    }

    private static Date noticeLimit() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, NOTICE_DAYS);
        return calendar.getTime();
    }

    private static GrayData load() {
        GrayData data = new GrayData();
        data.apps.addAll(DB.query(DBRoute.base,
                "select s.fnumber fschenum, a.fappnum, a.fcloudnum, a.fonsale, a.fblack from t_lic_grayfeatscheapp a "
                        + "inner join t_lic_grayfeatsche s on s.fid = a.fid order by s.fnumber, a.fseq",
                new Object[0], rs -> {
                    List<AppRow> rows = new ArrayList<>();
                    while (rs.next()) {
                        AppRow row = new AppRow();
                        row.scheme = rs.getString("fschenum");
                        row.appNum = nvl(rs.getString("fappnum"));
                        row.cloudNum = nvl(rs.getString("fcloudnum"));
                        row.onSale = "1".equals(rs.getString("fonsale"));
                        row.black = "1".equals(rs.getString("fblack"));
                        rows.add(row);
                    }
                    return rows;
                }));
        data.objs.addAll(DB.query(DBRoute.base,
                "select s.fnumber fschenum, o.fappnum, o.fentitynum, o.fonsale, o.fblack, b.fid fappid from t_lic_grayfeatscheobj o "
                        + "inner join t_lic_grayfeatsche s on s.fid = o.fid "
                        + "left join t_bos_devportal_bizapp b on b.fnumber = o.fappnum order by s.fnumber, o.fseq",
                new Object[0], rs -> {
                    List<ObjRow> rows = new ArrayList<>();
                    while (rs.next()) {
                        ObjRow row = new ObjRow();
                        row.scheme = rs.getString("fschenum");
                        row.appNum = nvl(rs.getString("fappnum"));
                        row.entityNum = nvl(rs.getString("fentitynum"));
                        row.appId = rs.getString("fappid");
                        row.onSale = "1".equals(rs.getString("fonsale"));
                        row.black = "1".equals(rs.getString("fblack"));
                        rows.add(row);
                    }
                    return rows;
                }));
        data.windows.putAll(DB.query(DBRoute.base,
                "select s.fnumber fschenum, t.fbegindate, t.fenddate from t_lic_grayfeatsche s "
                        + "inner join t_lic_grayfeaturetime t on t.fid = s.ffeatureid "
                        + "where t.fbegindate is not null and t.fenddate is not null",
                new Object[0], rs -> {
                    Map<String, List<Window>> windows = new HashMap<>(16);
                    while (rs.next()) {
                        Timestamp begin = rs.getTimestamp("fbegindate");
                        Timestamp end = rs.getTimestamp("fenddate");
                        windows.computeIfAbsent(rs.getString("fschenum"), k -> new ArrayList<>())
                                .add(new Window(new Date(begin.getTime()), new Date(end.getTime())));
                    }
                    return windows;
                }));
        for (ObjRow obj : data.objs) {
            String entityKey = obj.entityNum.toLowerCase();
            data.ctrl.put(entityKey, obj.scheme);
            if (obj.onSale) {
                data.ctrl.put(entityKey + ON_SALE, DATA_LOADED);
            }
        }
        return data;
    }

    private static String nvl(String value) {
        return value == null ? "" : value;
    }

    private static class GrayData {
        private final List<AppRow> apps = new ArrayList<>();
        private final List<ObjRow> objs = new ArrayList<>();
        private final Map<String, List<Window>> windows = new HashMap<>(16);
        private final Map<String, String> ctrl = new HashMap<>(16);

        private Window window(String scheme) {
            List<Window> list = windows.get(scheme);
            if (list == null) {
                return null;
            }
            Date now = new Date();
            Window res = null;
            for (Window window : list) {
                if (window.begin.before(now) && window.end.after(now)) {
                    return window;
                }
                if (res == null || window.end.after(res.end)) {
                    res = window;
                }
            }
            return res;
        }

        private Map<String, String> label(String scheme, boolean onSale, boolean black) {
            Map<String, String> label = new HashMap<>(8);
            label.put("featScheNum", scheme);
            label.put("onSale", String.valueOf(onSale));
            label.put("black", String.valueOf(black));
            Window window = window(scheme);
            if (window != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                label.put("beginDate", format.format(window.begin));
                label.put("endDate", format.format(window.end));
            }
            return label;
        }
    }

    private static class AppRow {
        private String scheme;
        private String appNum;
        private String cloudNum;
        private boolean onSale;
        private boolean black;
    }

    private static class ObjRow {
        private String scheme;
        private String appNum;
        private String entityNum;
        private String appId;
        private boolean onSale;
        private boolean black;
    }

    private static class Window {
        private final Date begin;
        private final Date end;

        private Window(Date begin, Date end) {
            this.begin = begin;
            this.end = end;
        }
    }
}
