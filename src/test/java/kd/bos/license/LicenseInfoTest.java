/*
 * Tests the license information queries of service: product choice, version and mode rules,
 * temporary-license and tenant type, bought groups and apps, control configuration, ISV checks,
 * and expiry notices. Each test writes license, group, detail and parameter rows directly and then
 * calls service. reload clears the license cache after license rows change once they have been
 * read. Parameter rows take effect without it. Teardown clears the system properties the tests
 * set, removes the oversea product added in productInfoOfTheLicenses, and stops the MC server if
 * one was started.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.bean.LicenseControlPolicy;
import kd.bos.license.api.bean.licenseControl.LicenseConstrainedSituation;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.LicenseDefauleDataUtil;
import kd.bos.standin.CloudAndMcServer;

class LicenseInfoTest extends LicenseTestBase {

    /**
     * Set only by temporaryLicenseAndTenantType and kept in a field so that clear can stop the
     * server even when an assertion fails first. JUnit's default instance per test method leaves
     * it null in the other tests.
     */
    private CloudAndMcServer mc;

    @AfterEach
    void clear() {
        // These properties and the static OVERSEA_PRODUCT set outlive a test, so leaving them
        // would change the answers of later tests.
        System.clearProperty("isMC");
        System.clearProperty("mc.server.url");
        System.clearProperty("isv_info_" + RequestContext.get().getAccountId());
        LicenseDefauleDataUtil.OVERSEA_PRODUCT.remove("PROD-2001");
        if (mc != null) {
            mc.server.stop(0);
        }
    }

    /** A license (see {@link #license}) of the given product (prodid), its product number "PROD-" + id. */
    private static void product(long id, String prodId, String version, int modeType, boolean stopped) {
        license(id, version, stopped);
        exec("update t_lic_license set fprodidid = ?, fproduct = ?, fmodetype = ? where fid = ?", prodId, "PROD-" + id, modeType, id);
    }

    private static void param(String value) {
        // merge keyed on fkey inserts or overwrites enablemultiorg. Tests remove it again with a
        // delete on t_bas_publicparam.
        exec("merge into t_bas_publicparam key (fkey) values (?, ?)", "enablemultiorg", value);
    }

    private static void reload() {
        // Only the license cache type is cleared, which is what license-row updates need.
        LicenseCacheMrg.clearCache(LicenseCacheMrg.TYPE_LICENSE);
    }

    private static void near(Date expected, Date actual) {
        // days() is evaluated at different moments, so dates are compared within 5 seconds rather
        // than exactly.
        assertTrue(Math.abs(expected.getTime() - actual.getTime()) < 5000, expected + " / " + actual);
    }

    @Test
    void productInfoOfTheLicenses() {
        product(2001L, "P-OTHER", "3.0", 3, false);
        product(2002L, "1I6CUBKTC4GZ", "1.5", 0, false);
        // License 2003 is stopped, so getProductInfos lists only 2001 and 2002, in that order.
        product(2003L, "2D3=SA5XL/93", "2.6", 0, true);
        exec("update t_lic_license set fsoftwarename = ? where fid = ?", ISV + " cloud 5.0 for education", 2002L);
        exec("insert into t_lic_isvprod (fid, fisv) values (?, ?)", "1I6CUBKTC4GZ", ISV);
        group(1001L, "LG001", "1");
        // Only license 2002 has a detail in LG001, so getProdInfosByGroup returns one entry. Its
        // expdateDes is the detail's end date formatted as yyyy-MM-dd.
        detail(2002L, 11001L, 1001L, 5, days(-30), days(365));

        assertEquals(Arrays.asList("P-OTHER", "1I6CUBKTC4GZ"), service.getProductInfos().stream().map(m -> m.get("prodid")).collect(Collectors.toList()));
        assertEquals("1I6CUBKTC4GZ", service.getProductInfo().get("prodid"));
        assertEquals("INST-2002", service.getProductInstCode());
        assertEquals("1.0", service.getProductVersion());
        assertEquals("教学版许可", service.getLicenseType());
        assertFalse(service.isOverSeaProduct());
        // Adding license 2001's product number "PROD-2001" to the static set makes
        // isOverSeaProduct true. clear removes it again.
        LicenseDefauleDataUtil.OVERSEA_PRODUCT.add("PROD-2001");
        assertTrue(service.isOverSeaProduct());

        List<Map<String, String>> byGroup = service.getProdInfosByGroup("LG001");
        assertEquals(1, byGroup.size());
        Map<String, String> info = byGroup.get(0);
        assertEquals("PROD-2002/1I6CUBKTC4GZ/" + new SimpleDateFormat("yyyy-MM-dd").format(days(365)),
                info.get("productID") + "/" + info.get("prodid") + "/" + info.get("expdateDes"));
        assertTrue(service.getProdInfosByGroup("LG999").isEmpty());
    }

    @Test
    void versionRulesPickTheProduct() {
        // With no licenses, product info is empty and the version falls back to "8.0", or "2.1"
        // once enablemultiorg is "true".
        assertTrue(service.getProductInfo().isEmpty());
        assertEquals("8.0", service.getProductVersion());
        param("true");
        assertEquals("2.1", service.getProductVersion());
        exec("delete from t_bas_publicparam");

        product(2001L, "P-X", "1.0", 0, false);
        product(2002L, "1I6CUBKTC4GY", "6.1", 0, false);
        product(2003L, "2D3=SA5XL/93", "2.6", 0, false);
        reload();
        // the older product line counts from version 6 on only; else the first product stands
        assertEquals("1I6CUBKTC4GY", service.getProductInfo().get("prodid"));
        assertEquals("6.1", service.getProductVersion());
        // Dropping license 2002 to version 5.0 puts it below the version-6 rule, so the first
        // product, P-X, is chosen.
        exec("update t_lic_license set fproductversion = '5.0' where fid = 2002");
        reload();
        assertEquals("P-X", service.getProductInfo().get("prodid"));
        assertFalse(service.isXkSuperKit());
        // under cosmic control only the cosmic product counts
        param("true");
        assertEquals("2D3=SA5XL/93", service.getProductInfo().get("prodid"));
        assertEquals("2.6", service.getProductVersion());
        assertTrue(service.isXkSuperKit());
    }

    @Test
    void modeTypeFromParameterThenLicense() {
        // License 2000 is stopped, so its mode 2 is ignored and license 2001's mode 1 is returned.
        product(2000L, "P-S", "1.0", 2, true);
        product(2001L, "P-X", "1.0", 1, false);
        // the stopped license's mode does not count
        assertEquals(1, service.getModeType());
        assertTrue(service.isSingleOrgManageMode());
        assertFalse(service.isCosmic());
        // Once enablemultiorg exists, mode 4 is returned for both values. Only "true" ends
        // single-org mode and makes isCosmic true.
        param("false");
        assertEquals(4, service.getModeType());
        assertTrue(service.isSingleOrgManageMode());
        param("true");
        assertEquals(4, service.getModeType());
        assertFalse(service.isSingleOrgManageMode());
        assertTrue(service.isCosmic());
        exec("delete from t_bas_publicparam");
        // With no parameter and every license at mode 0, the result is 3.
        exec("update t_lic_license set fmodetype = 0");
        reload();
        assertEquals(3, service.getModeType());
    }

    @Test
    void temporaryLicenseAndTenantType() throws Exception {
        license(2001L, "5.0", false);
        // The update has no where clause, so every license row becomes temporary with watermark
        // and scene DEV.
        exec("update t_lic_license set fistemlic = '1', fisshowwatermark = '1', fscenetype = 'DEV'");
        assertTrue(service.isTemporaryLicense());
        assertEquals("开发环境", service.getLicenseType());
        System.setProperty("isMC", "true");
        // With isMC set, the license type is an empty string.
        assertEquals("", service.getLicenseType());

        // Port 0 lets the system choose a free port, which is read back for mc.server.url. Tenant
        // "pub" maps to "public" and "priv" to "private".
        mc = new CloudAndMcServer(0, "client", "secret", Map.of("pub", "public", "priv", "private"));
        System.setProperty("mc.server.url", "http://127.0.0.1:" + mc.server.getAddress().getPort());
        RequestContext.get().setTenantId("pub");
        assertEquals("true", service.getPubTenantType());
        RequestContext.get().setTenantId("priv");
        assertEquals("false", service.getPubTenantType());
        // an MC error answer is no public cloud
        RequestContext.get().setTenantId("other");
        assertEquals("false", service.getPubTenantType());
        // the answer is kept
        mc.server.stop(0);
        RequestContext.get().setTenantId("pub");
        assertEquals("true", service.getPubTenantType());
    }

    @Test
    void boughtGroupsAndApps() {
        boughtGroup(1001L, "LG001", 5);
        group(1002L, "LG002", "1");
        detail(2001L, 11002L, 1002L, 0, days(-30), days(365));
        // Only group 1001 counts as bought, so APP2, which hangs on group 1002, is neither bought
        // nor available.
        exec("insert into t_lic_appgroup (fid, flicgroupid, fbizapp) values (1, 1001, 'APP1'), (2, 1002, 'APP2')");
        assertEquals(Collections.singletonMap(1001L, "Group LG001"), service.getHasBoughtLicGroup());
        assertEquals(Collections.singleton("APP1"), service.getHasBoughtBizApp());
        assertEquals(Collections.singleton("APP1"), service.getAvailableApps());
        // A whitelisted app is added to the available apps without being bought.
        exec("insert into t_lic_appwhitelist (fid, fbizapp) values (1, 'APPW')");
        assertEquals(new HashSet<>(Arrays.asList("APP1", "APPW")), service.getAvailableApps());
    }

    @Test
    void controlConfigAndIsvOfForms() {
        boughtGroup(1001L, "LG001", 5);
        module(4001L, "demomod", 2001L, days(-30), days(365));
        appAndForm();
        // "1001_demomod;1002" means group 1001 limited to module demomod, plus group 1002.
        // checkAppInLicenseCtrl strips the module and gives "1001;1002".
        control(APP, FORM, "1001_demomod;1002");
        // A config row for version "latest" whose only group, 1003, is what
        // getLicCtrlFromLatestVersion returns.
        exec("insert into t_lic_controlconfig (fid, fbizapp, fbizobject, fversion, fconfig) values (?, ?, ?, ?, ?)", 9L, APP, FORM, "latest", "1003");

        assertEquals("1001;1002", service.checkAppInLicenseCtrl(APP));
        assertNull(service.checkAppInLicenseCtrl("APP9"));
        Set<String> curr = new HashSet<>();
        for (LicenseConstrainedSituation s : service.getLicCtrlFromCurrVersion(APP, FORM).getLicenseConstrainedSituation()) {
            curr.add(s.getLicenseGroup().getGroupId() + "/" + s.getLicenseGroup().getGroupNumber() + "/" + s.getLicenseGroup().getGroupName()
                    + "/" + (s.getLicensemodule() == null ? null : s.getLicensemodule().getModuleName()));
        }
        // Group 1002 has no group row, so its number and name fall back to the id, and it has no
        // module.
        assertEquals(new HashSet<>(Arrays.asList("1001/LG001/Group LG001/Module demomod", "1002/1002/1002/null")), curr);
        assertEquals(1003L, service.getLicCtrlFromLatestVersion(APP, FORM).getLicenseConstrainedSituation().iterator().next().getLicenseGroup().getGroupId());
        assertTrue(service.getLicCtrlFromCurrVersion(APP, "other").getLicenseConstrainedSituation().isEmpty());
        // The module in the current config makes MODULE the only control policy.
        assertEquals(Collections.singleton(LicenseControlPolicy.MODULE), service.getLicControlPolicy());
        @SuppressWarnings("unchecked")
        Map<String, Map<String, String>> config = (Map<String, Map<String, String>>) service.getLicenseConfig();
        assertEquals("1001_demomod;1002", config.get("curr").get(APP + FORM));
        // A known version returns its config as JSON keyed by app id plus form number. An unknown
        // version returns null.
        assertEquals("{\"" + APP + FORM + "\":\"1003\"}", service.getLicenseConfig("latest"));
        assertNull(service.getLicenseConfig("other"));

        exec("insert into t_meta_formdesign (fid, fnumber, fmodeltype, fisv) values ('F2', 'acme_bill', 'BillFormModel', 'acme')");
        exec("insert into t_lic_isvprod (fid, fisv) values ('P1', ?)", ISV.toUpperCase());
        assertTrue(service.isIsv(FORM));
        assertFalse(service.isIsv("acme_bill"));
        assertFalse(service.isIsv(""));
        // an ISV the account was given but the product table lost means the table was changed
        System.setProperty("isv_info_" + RequestContext.get().getAccountId(), "[\"acme\"]");
        assertThrows(KDBizException.class, () -> service.isIsv("acme_bill"));
    }

    @Test
    void expiryOfLicensesAndGroups() {
        user(USER, "administrator", "Admin");
        boughtGroup(1001L, "LG001", 5);
        Timestamp expires = days(20);
        // Every license now expires in 20 days, under the 30-day threshold, so validateLicDate
        // adds a message but does not report expiry.
        exec("update t_lic_license set findustry = 'Standard', fexpdate = ?, fprodidid = 'PX'", expires);
        exec("insert into t_lic_isvprod (fid, fprodname) values ('PX', 'Demo')");
        // The zh_CN product name is the one used in the expiry notice text.
        exec("insert into t_lic_isvprod_l (fid, flocaleid, fname) values ('PX', 'zh_CN', '演示产品')");

        Map<String, Object> valid = service.validateLicDate();
        assertEquals(false, valid.get("expire"));
        assertEquals("许可剩余时间已不足30天", valid.get("msg"));
        List<Map<String, Object>> notice = service.getLicenseExpireNotice();
        assertEquals(1, notice.size());
        assertEquals(20, notice.get(0).get("days"));
        assertEquals("演示产品许可还有20天到期，请及时续费。", notice.get(0).get("msg"));

        near(days(365), service.getExpireDateByGroup(1001L));
        near(days(-30), service.getGroupTimeRange(1001L).get("beginDate"));
        // Group id 0 returns the license expiry date set above, compared at second precision.
        assertEquals(expires.getTime() / 1000, service.getGroupTimeRange(0L).get("expireDate").getTime() / 1000);

        // NOW covers the present, LATER starts tomorrow, and PAST ended yesterday, so only NOW is
        // returned.
        exec("insert into t_lic_authcode (fid, fgroupid, fauthcode, fbegindate, fenddate) values "
                + "(1, 1001, 'NOW', ?, ?), (2, 1001, 'LATER', ?, ?), (3, 1001, 'PAST', ?, ?)",
                days(-1), days(1), days(1), days(2), days(-2), days(-1));
        assertEquals(Collections.singletonList("NOW"), service.getHuaWeiCodes());
        // The first call for a group answers true and a repeat answers false. A group not asked
        // before still answers true.
        assertTrue(service.isLicenseVerificationTime("LG001"));
        assertFalse(service.isLicenseVerificationTime("LG001"));
        assertTrue(service.isLicenseVerificationTime("LG002"));
    }

    @Test
    void expiredAndStoppedLicenses() {
        // With no licenses at all, the result is expired and the notice asks for a purchase.
        assertEquals(true, service.validateLicDate().get("expire"));
        assertEquals("未购买许可，请先购买许可并进行同步。", service.getLicenseExpireNotice().get(0).get("msg"));

        boughtGroup(1001L, "LG001", 5);
        // This detail ended 35 days ago. Group 1002 only comes from a stopped license.
        detail(2001L, 12001L, 1001L, 5, days(-400), days(-35));
        group(1002L, "LG002", "1");
        license(2002L, "5.0", true);
        detail(2002L, 11002L, 1002L, 5, days(-30), days(365));
        // License 2001 expires in 45 days, beyond the 30-day threshold, so no message is added.
        exec("update t_lic_license set findustry = 'Standard', fexpdate = ? where fid = 2001", days(45));
        Map<String, Object> valid = service.validateLicDate();
        assertEquals(false, valid.get("expire"));
        assertFalse(valid.containsKey("msg"));
        // the expired detail does not shorten the group; a stopped license holds no group
        near(days(365), service.getExpireDateByGroup(1001L));
        assertNull(service.getExpireDateByGroup(1002L));
        // while a license is valid only the administrator is told
        assertTrue(service.getLicenseExpireNotice().isEmpty());

        // All licenses end 3 days ago. License 2001 also gets a product id and version 4.0 that
        // the notice handles as the old product.
        exec("update t_lic_license set fexpdate = ?", days(-3));
        exec("update t_lic_license set fprodidid = '1I6COPY94UBO', fproductversion = '4.0' where fid = 2001");
        exec("insert into t_lic_isvprod (fid, fprodname) values ('1I6COPY94UBO', 'Old')");
        assertEquals(true, service.validateLicDate().get("expire"));
        List<Map<String, Object>> notice = service.getLicenseExpireNotice();
        // every license expired: everyone is told, the old product also as the built-in one
        assertEquals(3, notice.size());
        assertTrue(notice.stream().allMatch(m -> Integer.valueOf(-3).equals(m.get("days")) && Boolean.TRUE.equals(m.get("overTime"))));
        assertTrue(notice.stream().anyMatch(m -> String.valueOf(m.get("msg")).startsWith("示例AI·星瀚许可已到期")));
    }
}
