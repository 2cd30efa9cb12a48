package kd.bos.license;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.api.ILicenseGrayService;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.util.LicenseDefauleDataUtil;
import kd.bos.service.ServiceFactory;

/**
 * Plays the host for each test: a fresh database with the shipped schemas, a request context of
 * its own account (so no cache is shared with another test) for user {@link #USER}, and rows set up
 * through the helpers below.
 */
public abstract class LicenseTestBase {

    protected static final long USER = 100L;
    protected static final String APP = "APP1";
    protected static final String FORM = "demo_bill";
    /** The platform's own ISV. */
    protected static final String ISV = LicenseDefauleDataUtil.kingdeeISVMap.keySet().iterator().next();

    protected ILicenseService service;
    protected ILicenseGrayService grayService;

    @BeforeEach
    void freshHost() {
        String name = UUID.randomUUID().toString().replace("-", "");
        System.setProperty("db.url", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(USER);
        ctx.setAccountId(name);
        ctx.setTenantId(name);
        RequestContext.set(ctx);
        service = ServiceFactory.getService(ILicenseService.class);
        grayService = ServiceFactory.getService(ILicenseGrayService.class);
    }

    protected static void exec(String sql, Object... params) {
        DB.execute(DBRoute.base, sql, params);
    }

    protected static long count(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /** An application parameter of the license app for the org (0 is the root org). */
    protected static void appParam(long orgId, String key, String value) {
        exec("insert into t_bas_appparam (fappid, forgid, fkey, fvalue) values (?, ?, ?, ?)", "83bfebc8000037ac", orgId, key, value);
    }

    protected static Timestamp days(int offset) {
        return Timestamp.valueOf(LocalDateTime.now().plusDays(offset));
    }

    protected static void user(long id, String number, String name) {
        exec("insert into t_bos_user (fid, fnumber, fusername, fphone) values (?, ?, ?, ?)", id, number, number, "1380000" + id);
        exec("insert into t_bos_user_l (fid, flocaleid, fname) values (?, ?, ?)", id, "zh_CN", name);
    }

    /** A group of the given type, with no license bought for it. */
    protected static void group(long id, String number, String type) {
        exec("insert into t_lic_group (fid, fnumber, ftype) values (?, ?, ?)", id, number, type);
        exec("insert into t_lic_group_l (fid, flocaleid, fname) values (?, ?, ?)", id, "zh_CN", "Group " + number);
    }

    /** A license (id) that buys the group with seats over [begin, end]. */
    protected static void license(long id, String version, boolean stopped) {
        exec("insert into t_lic_license (fid, fprodinstcode, fproductversion, factivedate, fexpdate, fstop) values (?, ?, ?, ?, ?, ?)",
                id, "INST-" + id, version, days(-365), days(365), stopped ? "1" : "0");
    }

    protected static void detail(long licenseId, long entryId, long groupId, int total, Timestamp begin, Timestamp end) {
        exec("insert into t_lic_licensedetail (fentryid, fid, fseq, fgroupid, ftotalcount, fassignedcount, fremaincount, fbegindate, fenddate) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?, ?)", entryId, licenseId, 1, groupId, total, 0, total, begin, end);
    }

    /** A group of type "1" bought by license 2001 (version 5.0) with seats for the year around now. */
    protected static void boughtGroup(long groupId, String number, int total) {
        group(groupId, number, "1");
        if (count("select count(*) from t_lic_license where fid = ?", 2001L) == 0) {
            license(2001L, "5.0", false);
        }
        detail(2001L, groupId + 10000, groupId, total, days(-30), days(365));
    }

    protected static void module(long id, String number, long licenseId, Timestamp begin, Timestamp end) {
        exec("insert into t_lic_module (fid, fnumber, fkit) values (?, ?, ?)", id, number, "0");
        exec("insert into t_lic_module_l (fid, flocaleid, fname) values (?, ?, ?)", id, "zh_CN", "Module " + number);
        exec("insert into t_lic_licensemodule (fentryid, fid, fseq, fmoduleid, fbegindate, fenddate) values (?, ?, ?, ?, ?, ?)",
                id + 10000, licenseId, 1, id, begin, end);
    }

    /** The app {@link #APP} and its form {@link #FORM}, made by the platform's own ISV. */
    protected static void appAndForm() {
        exec("insert into t_bos_devportal_bizapp (fid, fnumber, fisv) values (?, ?, ?)", APP, "demoapp", ISV);
        exec("insert into t_bos_devportal_bizapp_l (fid, flocaleid, fname) values (?, ?, ?)", APP, "zh_CN", "Demo app");
        exec("insert into t_meta_formdesign (fid, fnumber, fmodeltype, fisv, fbizappid, fentityid) values (?, ?, ?, ?, ?, ?)",
                "F1", FORM, "BillFormModel", ISV, APP, FORM);
    }

    /** The control config of an app's object in the current version, e.g. "1001_mod;1002". */
    protected static void control(String app, String object, String config) {
        exec("insert into t_lic_controlconfig (fid, fbizapp, fbizobject, fversion, fconfig) values (?, ?, ?, ?, ?)",
                DB.genLongId("t_lic_controlconfig"), app, object, "curr", config);
    }
}
