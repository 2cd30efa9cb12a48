// Stand-in for the host platform: entity types. Mapped entities come from every classpath resource
// entities/*.json (read once; the object layer reads the same types); any other number is looked up
// in the host's form metadata rows of t_meta_formdesign on each call, so a run can add a form.
package kd.bos.entity;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.ClasspathResources;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class EntityMetadataCache {

    private static final String FORM_SQL = "select fmodeltype, fentityid, ftablename, fdbroute"
            + " from t_meta_formdesign where fnumber = ?";

    /** Lower-case entity number -> mapped type. */
    private static Map<String, MainEntityType> mappedTypes;

    /**
     * The mapped entity, else the business form of that number, else null.
     */
    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = mappedTypes().get(number.toLowerCase());
        if (type != null) {
            return type;
        }
        return DB.query(DBRoute.meta, FORM_SQL, new Object[] {number}, rs -> {
            if (!rs.next()) {
                return null;
            }
            if ("QueryListModel".equals(rs.getString("fmodeltype"))) {
                return new QueryEntityType(number, rs.getString("fentityid"));
            }
            return new MainEntityType(number, rs.getString("ftablename"), Collections.emptyMap(), false, false,
                    rs.getString("fdbroute"));
        });
    }

    /**
     * Null when no form has the number.
     */
    public static PermissionControlType getPermissionControlType(String number) {
        return DB.query(DBRoute.meta, "select fanonymouscontrol from t_meta_formdesign where fnumber = ?",
                new Object[] {number}, rs -> rs.next() ? new PermissionControlType("1".equals(rs.getString(1))) : null);
    }

    private static synchronized Map<String, MainEntityType> mappedTypes() {
        if (mappedTypes == null) {
            Map<String, MainEntityType> types = new HashMap<>();
            for (URL url : ClasspathResources.list("entities", ".json")) {
                JSONObject entities = JSON.parseObject(ClasspathResources.read(url));
                for (String number : entities.keySet()) {
                    JSONObject entity = entities.getJSONObject(number);
                    Map<String, String> fields = new LinkedHashMap<>();
                    JSONObject fieldTypes = entity.getJSONObject("fields");
                    if (fieldTypes != null) {
                        fieldTypes.forEach((field, type) -> fields.put(field, String.valueOf(type)));
                    }
                    types.put(number.toLowerCase(), new MainEntityType(number, entity.getString("table"), fields,
                            entity.getBooleanValue("entry"), "text".equals(entity.getString("id")), "base"));
                }
            }
            types.values().forEach(type -> type.link(types));
            mappedTypes = types;
        }
        return mappedTypes;
    }
}
