/*
 * Plays the host for one run: a fresh database with the host and license schemas, a request
 * context for a user, a bought group with seats and a user; through the service that
 * ServiceFactory returns it runs a license check before and after assigning the user to the
 * group, and prints the results and the count of stored assign logs.
 */
package kd.bos.license.example;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.util.LicenseDefauleDataUtil;
import kd.bos.service.ServiceFactory;

public class LicenseExample {

    public static void main(String[] args) {
        // The H2 URL with DB_CLOSE_DELAY=-1 keeps the in-memory database open until the JVM exits,
        // so the rows each exec inserts stay visible to the later statements.
        System.setProperty("db.url", "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
        // User 100 matches the t_bos_user row inserted below, and the license caches are kept
        // apart by the current context's account, so RequestContext.set must run before any
        // service call.
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(100L);
        ctx.setAccountId("example");
        ctx.setTenantId("example");
        RequestContext.set(ctx);

        // Begin a year back and end a year ahead so that now lies strictly inside each range;
        // LicenseCache counts a detail only when its begin is before now and its end after now, so
        // this detail gives group 1001 a total of 5.
        Timestamp yearAgo = Timestamp.valueOf(LocalDateTime.now().minusYears(1));
        Timestamp inYear = Timestamp.valueOf(LocalDateTime.now().plusYears(1));
        // The app and the form below carry this ISV number, the first key of the default ISV map;
        // which key that is depends on the map's iteration order.
        String isv = LicenseDefauleDataUtil.kingdeeISVMap.keySet().iterator().next();
        exec("insert into t_bos_user (fid, fnumber, fusername) values (?, ?, ?)", 100L, "demo", "demo");
        exec("insert into t_bos_user_l (fid, flocaleid, fname) values (?, ?, ?)", 100L, "zh_CN", "Demo user");
        exec("insert into t_lic_group (fid, fnumber, ftype) values (?, ?, ?)", 1001L, "LG001", "1");
        exec("insert into t_lic_group_l (fid, flocaleid, fname) values (?, ?, ?)", 1001L, "zh_CN", "Demo group");
        // fstop "0" makes this a bought license, since LicenseCache skips only rows whose fstop is
        // "1".
        exec("insert into t_lic_license (fid, fprodinstcode, fproductversion, factivedate, fexpdate, fstop) values (?, ?, ?, ?, ?, ?)",
                2001L, "INST-1", "5.0", yearAgo, inYear, "0");
        // The detail row for group 1001 starts with 5 total, 0 assigned and 5 remaining.
        exec("insert into t_lic_licensedetail (fentryid, fid, fseq, fgroupid, ftotalcount, fassignedcount, fremaincount, fbegindate, fenddate) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?, ?)", 2002L, 2001L, 1, 1001L, 5, 0, 5, yearAgo, inYear);
        exec("insert into t_lic_module (fid, fnumber, fkit) values (?, ?, ?)", 4001L, "demomod", "0");
        exec("insert into t_lic_module_l (fid, flocaleid, fname) values (?, ?, ?)", 4001L, "zh_CN", "Demo module");
        // The module row and this dated range put demomod among LicenseCache's bought modules with
        // one valid range.
        exec("insert into t_lic_licensemodule (fentryid, fid, fseq, fmoduleid, fbegindate, fenddate) values (?, ?, ?, ?, ?, ?)",
                2003L, 2001L, 1, 4001L, yearAgo, inYear);
        exec("insert into t_bos_devportal_bizapp (fid, fnumber, fisv) values (?, ?, ?)", "APP1", "demoapp", isv);
        exec("insert into t_meta_formdesign (fid, fnumber, fmodeltype, fisv, fbizappid, fentityid) values (?, ?, ?, ?, ?, ?)",
                "F1", "demo_bill", "BillFormModel", isv, "APP1", "demo_bill");
        // Keyed by app APP1, object demo_bill and version curr, this config text carries group
        // 1001 and module demomod, the ids defined by the rows above.
        exec("insert into t_lic_controlconfig (fid, fbizapp, fbizobject, fversion, fconfig) values (?, ?, ?, ?, ?)",
                3001L, "APP1", "demo_bill", "curr", "1001_demomod");

        ILicenseService service = ServiceFactory.getService(ILicenseService.class);
        // Runs while user 100 has no row in t_lic_userlicensegroup yet.
        LicenseCheckResult before = service.checkLicenseRight(100L, "APP1", "demo_bill");
        System.out.println("check before assignment: hasLicense=" + before.getHasLicense() + ", msg=" + before.getMsg());
        // The returned list holds the users the call reports as assigned; the seats left are read
        // after that.
        List<Long> assigned = service.addUserListByGroupId(1001L, Collections.singletonList(100L));
        System.out.println("assigned users: " + assigned + ", seats left: " + service.getRemainNumber(1001L));
        LicenseCheckResult after = service.checkLicenseRight(100L, "APP1", "demo_bill");
        System.out.println("check after assignment: hasLicense=" + after.getHasLicense() + ", msg=" + after.getMsg());
        // Counts assign log rows for user 100; the mapper falls back to 0 if the result set has no
        // row.
        long logs = DB.query(DBRoute.base, "select count(*) from t_lic_assignlog where fassignuserid = ?", new Object[] {100L},
                rs -> rs.next() ? rs.getLong(1) : 0L);
        System.out.println("assign logs stored by LicConsumer: " + logs);
    }

    /**
     * Runs one statement on the base route, binding params to the ? marks in order.
     */
    private static void exec(String sql, Object... params) {
        DB.execute(DBRoute.base, sql, params);
    }
}
