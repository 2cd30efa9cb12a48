// Stand-in for the host platform: app metadata, read from the host's tables t_bos_devportal_bizapp
// and t_bos_devportal_appmenu each time; names in the language of the current request.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppMetadataCache {

    private static final String APP_SQL = "select a.fid, l.fname, a.fisv, a.fhomenum, a.fallvisible"
            + " from t_bos_devportal_bizapp a"
            + " left join t_bos_devportal_bizapp_l l on l.fid = a.fid and l.flocaleid = ?"
            + " where a.fid = ? or a.fnumber = ? order by case when a.fid = ? then 0 else 1 end";

    private static final String MENU_SQL = "select a.fnumber, m.fid, m.fformid from t_bos_devportal_bizapp a"
            + " left join t_bos_devportal_appmenu m on m.fappid = a.fid";

    /**
     * The app by id or number (the id first). Throws when there is none.
     */
    public static AppInfo getAppInfo(String appId) {
        String lang = RequestContext.get().getLang().name();
        AppInfo appInfo = DB.query(DBRoute.meta, APP_SQL, new Object[] {lang, appId, appId, appId}, rs -> {
            if (!rs.next()) {
                return null;
            }
            return new AppInfo(rs.getString(1), new LocaleString(rs.getString(2)), rs.getString(3), rs.getString(4),
                    "1".equals(rs.getString(5)));
        });
        if (appInfo == null) {
            throw new IllegalArgumentException("app not found: " + appId);
        }
        return appInfo;
    }

    /**
     * Every app's menus, keyed by app number; an app without menus has an empty list.
     */
    public static Map<String, List<AppMenuInfo>> getAllAppMenus() {
        return DB.query(DBRoute.meta, MENU_SQL, new Object[0], rs -> {
            Map<String, List<AppMenuInfo>> menus = new HashMap<>();
            while (rs.next()) {
                List<AppMenuInfo> list = menus.computeIfAbsent(rs.getString(1), k -> new ArrayList<>());
                if (rs.getString(2) != null) {
                    list.add(new AppMenuInfo(rs.getString(2), rs.getString(3)));
                }
            }
            return menus;
        });
    }
}
