/*
 * Stand-in for the host platform: parameters are rows the host keeps in t_bas_appparam (app id,
 * org id, key, value) and t_bas_publicparam (key, value), read on each call. A stored "true" or
 * "false" is returned as a Boolean, a JSON array (a multi-valued parameter) as a list, any other
 * value as its text.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return DB.query(DBRoute.base, "select fkey, fvalue from t_bas_appparam where fappid = ? and forgid = ?",
                new Object[] { param.getAppId(), param.getOrgId() }, rs -> {
                    Map<String, Object> values = new HashMap<>();
                    while (rs.next()) {
                        values.put(rs.getString(1), value(rs.getString(2)));
                    }
                    return values;
                });
    }

    public static Object loadPublicParameterFromCache(String key) {
        return DB.query(DBRoute.base, "select fvalue from t_bas_publicparam where fkey = ?", new Object[] { key },
                rs -> rs.next() ? value(rs.getString(1)) : null);
    }

    private static Object value(String text) {
        if (text != null && text.startsWith("[")) {
            return JSON.parseArray(text);
        }
        return "true".equals(text) || "false".equals(text) ? Boolean.valueOf(text) : text;
    }
}
