/*
 * Helpers of the license expiry notice: whole days between two dates and the administrator.
 */
package kd.bos.license.util;

import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.AdminInfo;
import kd.bos.servicehelper.QueryServiceHelper;

public class LicenseExpireUtil {

    /**
     * Calendar days from the first date to the second: 0 on the same day, negative when the second
     * is earlier.
     */
    public static int differentDays(Date from, Date to) {
        ZoneId zone = ZoneId.systemDefault();
        return (int) ChronoUnit.DAYS.between(from.toInstant().atZone(zone).toLocalDate(), to.toInstant().atZone(zone).toLocalDate());
    }

    /**
     * The user whose number is "administrator"; null when there is none.
     */
    public static AdminInfo getAdministratorInfo() {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[]{new QFilter("number", "=", "administrator")});
        if (user == null) {
            return null;
        }
        AdminInfo admin = new AdminInfo();
        admin.setUserid(user.getLong("id"));
        return admin;
    }
}
