// Stand-in for the host platform: form metadata, read from the host's table t_meta_formdesign each
// time (the app number through t_bos_devportal_bizapp).
package kd.bos.form;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class FormMetadataCache {

    private static final String FORM_SQL = "select f.fmodeltype, f.fentityid, a.fnumber from t_meta_formdesign f"
            + " left join t_bos_devportal_bizapp a on a.fid = f.fbizappid where f.fnumber = ?";

    /**
     * Throws when no form has the number.
     */
    public static FormConfig getFormConfig(String formId) {
        FormConfig config = DB.query(DBRoute.meta, FORM_SQL, new Object[] {formId}, rs -> {
            if (!rs.next()) {
                return null;
            }
            String entityTypeId = rs.getString(2);
            if (entityTypeId == null || entityTypeId.trim().isEmpty()) {
                entityTypeId = formId;
            }
            return new FormConfig(rs.getString(1), entityTypeId, rs.getString(3));
        });
        if (config == null) {
            throw new IllegalArgumentException("form not found: " + formId);
        }
        return config;
    }
}
