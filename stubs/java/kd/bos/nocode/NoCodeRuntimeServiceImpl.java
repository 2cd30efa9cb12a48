/*
 * Stand-in for the host platform: a form is a no-code bill when the host lists its number in
 * t_nocode_form.
 */
package kd.bos.nocode;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class NoCodeRuntimeServiceImpl implements NoCodeRuntimeService {

    @Override
    public boolean isNoCodeBill(String formId) {
        return DB.query(DBRoute.base, "select 1 from t_nocode_form where fnumber = ?", new Object[] { formId },
                rs -> rs.next());
    }
}
