/*
 * Stand-in for the host platform: sums the successful sends the host records in t_msg_smssend
 * (null when there is none).
 */
package kd.bos.workflow.message.api;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MessageCenterServiceImpl implements IMessageCenterService {

    @Override
    public SmsUsingQuantitySummary getSmsUsingQuantitySummary() {
        Long sum = DB.query(DBRoute.base, "select sum(fcount) from t_msg_smssend where fsuccess = ?",
                new Object[] { "1" }, rs -> rs.next() ? rs.getObject(1, Long.class) : null);
        return new SmsUsingQuantitySummary(sum);
    }
}
