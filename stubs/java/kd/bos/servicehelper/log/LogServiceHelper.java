/*
 * Stand-in for the host platform: writes operation logs to t_log_appinfo.
 */
package kd.bos.servicehelper.log;

import java.sql.Timestamp;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.OpLogAppInfo;

public class LogServiceHelper {

    public static void addLog(OpLogAppInfo log) {
        DB.execute(DBRoute.base, "insert into t_log_appinfo (fopname, fuserid, forgid, foptime, fbizappid, fbizobjid,"
                + " fopdescription, fclienttype, fclientip) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { log.getOpName(),
                log.getUserID(), log.getOrgID(), log.getOpTime() == null ? null : new Timestamp(log.getOpTime().getTime()),
                log.getBizAppID(), log.getBizObjID(), log.getOpDescription(), log.getClientType(), log.getClientIP() });
    }
}
