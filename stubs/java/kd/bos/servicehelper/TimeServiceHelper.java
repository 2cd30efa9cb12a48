/*
 * Stand-in for the host platform: the current time and a user's time zone. A user's zone is the
 * one the host keeps in t_bas_usertimezone (a java.util.TimeZone id), else the server's.
 */
package kd.bos.servicehelper;

import java.util.Date;
import java.util.TimeZone;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }

    public static UserTimeZone getUserTimeZone(Long userId) {
        String zoneId = DB.query(DBRoute.base, "select ftimezone from t_bas_usertimezone where fuserid = ?",
                new Object[] { userId }, rs -> rs.next() ? rs.getString(1) : null);
        return new UserTimeZone(zoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneId));
    }

    public static class UserTimeZone {

        private final TimeZone timeZone;

        UserTimeZone(TimeZone timeZone) {
            this.timeZone = timeZone;
        }

        public TimeZone getTimeZone() {
            return timeZone;
        }
    }
}
