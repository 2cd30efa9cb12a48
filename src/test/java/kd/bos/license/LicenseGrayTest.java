/*
 * Tests the gray-license service against rows written straight into the gray feature, window,
 * scheme, app and object tables. Each test builds a feature with one time window and a scheme over
 * it, attaches app or object entries to that scheme, and usually turns gray licensing on through
 * the root app parameter "gray_license". It then checks license answers, expiry notices, info maps
 * and the ordinary form license check. The inherited helpers (exec, days, appParam, group,
 * license, detail, control) write the standard license rows. Direct table updates need
 * LicenseGrayCache.clearCache before the service sees them, and the app blacklist is reset after
 * each test.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.bean.LicenseGrayNotice.NoticeType;
import kd.bos.license.service.cache.LicenseGrayCache;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;

class LicenseGrayTest extends LicenseTestBase {

    /**
     * A second form number, registered in formCheckFallsBackToGrayOnlyWhenNoGroupIsEffective under
     * its own control group.
     */
    private static final String FORM2 = "demo_bill2";

    /**
     * grayLabelsNumbersAndConfig puts forms on the demoapp blacklist; emptying it here keeps later
     * tests from seeing that list.
     */
    @AfterEach
    void clearBlacklist() {
        RunModeServiceHelper.setBlacklist("demoapp", Collections.emptyList());
    }

    /** A switch of the standard app, read at the root parameter org (0 with no org). */
    /** A gray feature with one window [begin, end] and a scheme (id, number) over it. */
    private static void scheme(long id, String number, Timestamp begin, Timestamp end) {
        // Ids are derived from the scheme id: for scheme 1 the feature is 101 and its window entry
        // is 201. formCheckFallsBackToGrayOnlyWhenNoGroupIsEffective relies on this when it
        // updates the window of feature 101.
        exec("insert into t_lic_grayfeature (fid, fnumber) values (?, ?)", id + 100, "FEAT" + id);
        // The single window has seq 1, and its begin and end dates decide whether a gray check or
        // notice counts as open, not yet begun, or ended.
        exec("insert into t_lic_grayfeaturetime (fentryid, fid, fseq, fbegindate, fenddate) values (?, ?, ?, ?, ?)", id + 200, id + 100, 1, begin, end);
        exec("insert into t_lic_grayfeatsche (fid, fnumber, ffeatureid) values (?, ?, ?)", id, number, id + 100);
        exec("insert into t_lic_grayfeatsche_l (fid, flocaleid, fname) values (?, ?, ?)", id, "zh_CN", "Scheme " + number);
    }

    /**
     * Adds an app entry with a fresh global id. onSale is stored as "1" or "0", and fblack is
     * always "1".
     */
    private static void grayApp(long scheme, String app, String cloud, boolean onSale) {
        exec("insert into t_lic_grayfeatscheapp (fentryid, fid, fseq, fappnum, fcloudnum, fonsale, fblack) values (?, ?, ?, ?, ?, ?, ?)",
                DB.genGlobalLongId(), scheme, 1, app, cloud, onSale ? "1" : "0", "1");
    }

    /**
     * Adds an object entry keyed by entity number, with the same flag encoding as grayApp.
     */
    private static void grayObj(long scheme, String app, String entity, boolean onSale) {
        exec("insert into t_lic_grayfeatscheobj (fentryid, fid, fseq, fappnum, fentitynum, fonsale, fblack) values (?, ?, ?, ?, ?, ?, ?)",
                DB.genGlobalLongId(), scheme, 1, app, entity, onSale ? "1" : "0", "1");
    }

    @Test
    void grayCheckPassesOnlyInsideTheFeatureWindow() {
        appParam(0L, "gray_license", "true");
        // S_OPEN began yesterday and is still open, S_LATE begins in 5 days, and S_OVER ended
        // yesterday. Only FORM, under S_OPEN, should pass.
        scheme(1, "S_OPEN", days(-1), days(30));
        scheme(2, "S_LATE", days(5), days(30));
        scheme(3, "S_OVER", days(-30), days(-1));
        grayObj(1, "demoapp", FORM, false);
        grayObj(2, "demoapp", "late_bill", false);
        grayObj(3, "demoapp", "over_bill", false);
        assertTrue(grayService.checkGrayLicense(FORM).getHasLicense());
        // Both a window that has not begun and one that has ended give a result that denies the
        // license and carries a message.
        for (String entity : new String[] {"late_bill", "over_bill"}) {
            LicenseCheckResult result = grayService.checkGrayLicense(entity);
            assertFalse(result.getHasLicense(), entity);
            assertFalse(result.getMsg().isEmpty(), entity);
        }
        // An entity in no scheme gets null rather than a denial, so callers can tell "not gray"
        // from "gray but closed".
        assertNull(grayService.checkGrayLicense("plain_bill"));
    }

    @Test
    void grayOffGivesNoGrayAnswer() {
        user(USER, "demo", "Demo");
        appAndForm();
        group(1001L, "LG001", "1");
        license(2001L, "5.0", false);
        detail(2001L, 11001L, 1001L, 5, days(-60), days(-1));
        control(APP, FORM, "1001");
        scheme(1, "S1", days(-1), days(10));
        grayApp(1, "demoapp", "C1", false);
        grayObj(1, "demoapp", FORM, false);
        // No gray_license parameter is set in this test, so every gray query below answers empty
        // or NO_NOTICE.
        assertFalse(grayService.isEnableGrayLicense());
        assertNull(grayService.checkGrayLicense(FORM));
        assertEquals(NoticeType.NO_NOTICE, grayService.getExpiringGrayFeatureNotice(USER, FORM).getNoticeType());
        assertTrue(grayService.getAllGrayCloudInfo().isEmpty());
        assertTrue(grayService.getGrayAppInfoByNumbers(Collections.singletonList("demoapp")).isEmpty());
        assertTrue(grayService.getGrayObjectInfoByAppNumbers(Collections.singletonList("demoapp")).isEmpty());
        assertFalse(service.checkLicenseRight(USER, APP, FORM).getHasLicense());
    }

    @Test
    void expiringNoticeFollowsTheEndDate() {
        appParam(0L, "gray_license", "true");
        // The end date is kept so that the notice's end date can be compared to it exactly.
        Timestamp soon = days(10);
        scheme(1, "S_SOON", days(-1), soon);
        scheme(2, "S_OVER", days(-30), days(-2));
        scheme(3, "S_FAR", days(-1), days(200));
        grayApp(1, "demoapp", "C1", false);
        grayObj(1, "demoapp", FORM, false);
        grayObj(2, "demoapp", "over_bill", false);
        grayObj(3, "demoapp", "far_bill", false);
        // 10 days left gives UNEXPIRED, while 200 days left (far_bill) gives NO_NOTICE. A window
        // that ended 2 days ago gives EXPIRED with a title.
        assertEquals(NoticeType.UNEXPIRED, grayService.getExpiringGrayFeatureNotice(USER, FORM).getNoticeType());
        assertEquals(soon.getTime(), grayService.getExpiringGrayFeatureNotice(USER, FORM).getEndDate().getTime());
        // an object outside every scheme is noticed through its app
        assertEquals(NoticeType.UNEXPIRED, grayService.getExpiringGrayFeatureNotice(USER, "x_bill", "demoapp", "x").getNoticeType());
        assertEquals(NoticeType.EXPIRED, grayService.getExpiringGrayFeatureNotice(USER, "over_bill").getNoticeType());
        assertNotNull(grayService.getExpiringGrayFeatureNotice(USER, "over_bill").getTitle());
        assertEquals(NoticeType.NO_NOTICE, grayService.getExpiringGrayFeatureNotice(USER, "far_bill").getNoticeType());
        // This parameter suppresses even the UNEXPIRED notice that FORM got above.
        appParam(0L, "turn_off_gray_notice", "true");
        assertEquals(NoticeType.NO_NOTICE, grayService.getExpiringGrayFeatureNotice(USER, FORM).getNoticeType());
    }

    @Test
    void grayLabelsNumbersAndConfig() throws Exception {
        appParam(0L, "gray_license", "true");
        appAndForm();
        exec("insert into t_bos_devportal_bizapp (fid, fnumber, fisv) values (?, ?, ?)", "APP2", "otherapp", "x");
        // Menu M1 opens the gray object FORM, and M2 opens plain_bill, which is in no scheme, so
        // only M1 comes back.
        exec("insert into t_bos_devportal_appmenu (fid, fappid, fformid) values (?, ?, ?)", "M1", APP, FORM);
        exec("insert into t_bos_devportal_appmenu (fid, fappid, fformid) values (?, ?, ?)", "M2", APP, "plain_bill");
        scheme(1, "S1", days(-1), days(100));
        grayApp(1, "demoapp", "C1", false);
        grayApp(1, "soldapp", "C2", true);
        grayObj(1, "demoapp", FORM, false);
        grayObj(1, "demoapp", "sold_bill", true);
        grayObj(1, "demoapp", "other_bill", false);
        RunModeServiceHelper.setBlacklist("demoapp", Arrays.asList(FORM, "sold_bill"));

        // C9 has no gray app, so lookups by id drop unknown clouds instead of returning empty
        // entries.
        Map<String, Map<String, String>> clouds = grayService.getGrayCloudInfoByIds(Arrays.asList("C1", "C9"));
        assertEquals(Collections.singleton("C1"), clouds.keySet());
        assertEquals("S1", clouds.get("C1").get("featScheNum"));
        assertEquals(Collections.singleton("demoapp"), grayService.getGrayAppInfoByNumbers(Arrays.asList("demoapp", "nonapp")).keySet());
        assertEquals(Set.of(FORM, "sold_bill", "other_bill"),
                grayService.getGrayObjectInfoByAppNumbers(Collections.singletonList("demoapp")).get("demoapp").keySet());
        Map<String, Map<String, Map<String, String>>> menus = grayService.getGrayMenuIdByPublishAppNumbers(Arrays.asList("demoapp", "otherapp"));
        assertEquals(Collections.singleton("demoapp"), menus.keySet());
        assertEquals(Collections.singleton("M1"), menus.get("demoapp").keySet());
        assertEquals("S1", menus.get("demoapp").get("M1").get("featScheNum"));
        // by default: apps and objects not on sale; objects only from the app's blacklist
        assertEquals(Collections.singleton("demoapp"), grayService.getAllGrayAppNumbers());
        assertEquals(Collections.singleton(FORM), grayService.getGrayObjectNumbersByApp("demoapp"));
        // The config maps every object entry to its scheme number whatever its sale flag or
        // blacklist state.
        assertEquals(Map.of(FORM, "S1", "sold_bill", "S1", "other_bill", "S1"), grayService.getLicenseGrayConfig());
    }

    @Test
    void unsignedControlFileChangesNothing() throws Exception {
        scheme(1, "S1", days(-1), days(100));
        grayObj(1, "demoapp", FORM, false);
        // Plain JSON with no signature that would add object free_bill under scheme S9.
        String file = "{\"features\":[{\"number\":\"F9\",\"windows\":[{\"beginDate\":\"2020-01-01\",\"endDate\":\"2999-01-01\"}],"
                + "\"schemes\":[{\"number\":\"S9\",\"objects\":[{\"appNum\":\"demoapp\",\"entityNum\":\"free_bill\"}]}]}]}";
        assertFalse(grayService.parseLicenseGrayControlFile(file).isSuccess());
        // Wrapping the content with a sign that does not verify is also rejected. The config and
        // table below stay as they were.
        assertFalse(grayService.parseLicenseGrayControlFile("{\"content\":" + JSON.toJSONString(file) + ",\"sign\":\"AAAA\"}").isSuccess());
        assertEquals(Map.of(FORM, "S1"), grayService.getLicenseGrayConfig());
        assertEquals(0, count("select count(*) from t_lic_grayfeatscheobj where fentitynum = ?", "free_bill"));
    }

    @Test
    void formCheckFallsBackToGrayOnlyWhenNoGroupIsEffective() {
        appParam(0L, "gray_license", "true");
        user(USER, "demo", "Demo");
        appAndForm();
        // FORM2 belongs to the same app and ISV as FORM, so the two differ only in their control
        // groups.
        exec("insert into t_meta_formdesign (fid, fnumber, fmodeltype, fisv, fbizappid, fentityid) values (?, ?, ?, ?, ?, ?)",
                "F2", FORM2, "BillFormModel", ISV, APP, FORM2);
        group(1001L, "LG001", "1");
        license(2001L, "5.0", false);
        detail(2001L, 11001L, 1001L, 5, days(-60), days(-1));
        control(APP, FORM, "1001");
        // Group 1002 is bought and effective, but the user is never assigned to it.
        boughtGroup(1002L, "LG002", 5);
        control(APP, FORM2, "1002");
        scheme(1, "S1", days(-1), days(10));
        grayObj(1, "demoapp", FORM, false);
        grayObj(1, "demoapp", FORM2, false);
        // expired group, open window: the gray license lets the user in
        assertTrue(service.checkLicenseRight(USER, APP, FORM).getHasLicense());
        // an effective group the user is not in: the gray window does not help
        assertFalse(service.checkLicenseRight(USER, APP, FORM2).getHasLicense());
        // Ends the window of feature 101, which is scheme 1's feature, at yesterday. Without
        // clearing the cache, the service would keep the open window it read earlier.
        exec("update t_lic_grayfeaturetime set fenddate = ? where fid = ?", days(-1), 101L);
        LicenseGrayCache.clearCache();
        LicenseCheckResult ended = service.checkLicenseRight(USER, APP, FORM);
        assertFalse(ended.getHasLicense());
        assertFalse(ended.getMsg().isEmpty());
    }
}
