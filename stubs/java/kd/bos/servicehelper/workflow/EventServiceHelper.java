/*
 * Stand-in for the host platform: an event raised for its subscribers is recorded in t_evt_trigger
 * (event number, JSON parameters, time); subscribers read it from there.
 */
package kd.bos.servicehelper.workflow;

import java.sql.Timestamp;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class EventServiceHelper {

    public static void triggerEventSubscribe(String eventNumber, String params) {
        DB.execute(DBRoute.base, "insert into t_evt_trigger (fnumber, fparams, ftime) values (?, ?, ?)",
                new Object[] { eventNumber, params, new Timestamp(System.currentTimeMillis()) });
    }
}
