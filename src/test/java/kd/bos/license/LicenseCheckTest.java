/*
 * Tests the license service's allow-or-refuse checks. The form and list checks fill a cancel map,
 * while the group, module and runtime-group checks return a LicenseCheckResult. Each test seeds
 * users, groups, license details and modules through LicenseTestBase, and changes the current user
 * through RequestContext when it needs to. Refusal texts are compared verbatim. Exemptions for
 * pages opened from other pages are set up by registering minimal views in the session with
 * openPage.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.ErrorPageCode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;

class LicenseCheckTest extends LicenseTestBase {

    /**
     * Second user; formSetup assigns it to LG001, while USER stays unassigned.
     */
    private static final long OTHER = 101L;
    /**
     * Opening of the refusal text for a stopped license. Tests match it with startsWith because
     * more text follows.
     */
    private static final String STOPPED = "您的产品权益因退货/换货/重新注册已失效";

    /**
     * Writes an active row straight to the table, bypassing the service and touching no seat
     * count, so only the checks are exercised.
     */
    private static void assign(long userId, long groupId) {
        exec("insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, fstatus) values (?, ?, ?, ?)",
                DB.genLongId("t_lic_userlicensegroup"), userId, groupId, "1");
    }

    /** Users USER (unassigned) and OTHER (assigned to LG001); the form controlled by LG001 with module demomod. */
    private static void formSetup() {
        user(USER, "demo", "Demo");
        user(OTHER, "other", "Other");
        boughtGroup(1001L, "LG001", 5);
        appAndForm();
        control(APP, FORM, "1001_demomod");
        assign(OTHER, 1001L);
    }

    @Test
    void formCheckPassesLicensedUserAndCancelsOthers() {
        formSetup();
        // demomod is live, so the refusal names both the group and the module.
        module(4001L, "demomod", 2001L, days(-30), days(365));
        String denied = "没有“Group LG001”中“Module demomod”模块许可，请联系管理员。";
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORM);
        fsp.setCheckRightAppId(APP);
        Map<String, Object> ret = new HashMap<>();
        // A refusal fills ret with cancel, a 403 error code, the message, and a notice show
        // parameter whose text contains the same message.
        service.checkLicenseRight(fsp, ret);
        assertEquals(Boolean.TRUE, ret.get("cancel"));
        assertEquals(ErrorPageCode.ERROR_403, ret.get("errorCode"));
        assertEquals(denied, ret.get("cancelMessage"));
        assertTrue(String.valueOf(ret.get("cancelFormShowParameter")).contains(denied));
        // without an app the form's own app is checked
        fsp.setCheckRightAppId(null);
        ret.clear();
        service.checkLicenseRight(fsp, ret);
        assertEquals(denied, ret.get("cancelMessage"));
        fsp.setCheckRightAppId(APP);
        LicenseCheckResult refused = service.checkLicenseRight(USER, APP, FORM);
        assertFalse(refused.getHasLicense());
        assertEquals(denied, refused.getMsg());
        // The result also carries the ids of the groups that control the form.
        assertEquals(Set.of(1001L), refused.getGroupIDs());
        // a list of the bill is checked against the bill
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_list");
        list.setBillFormId(FORM);
        list.setCheckRightAppId(APP);
        ret.clear();
        service.checkLicenseRight(list, ret);
        assertEquals(denied, ret.get("cancelMessage"));

        // OTHER holds LG001, so with OTHER as current user the form check leaves ret empty.
        RequestContext.get().setCurrUserId(OTHER);
        ret.clear();
        service.checkLicenseRight(fsp, ret);
        assertTrue(ret.isEmpty(), ret.toString());
        assertTrue(service.checkLicenseRight(OTHER, APP, FORM).getHasLicense());
    }

    /** The host opens a page: its show parameter under a page id in the user's session. */
    private static void openPage(String pageId, String formId) {
        FormShowParameter page = new FormShowParameter();
        page.setFormId(formId);
        page.setPageId(pageId);
        // The view answers with the page's parameter so the check can read the parent's form id.
        // getService returns null.
        SessionManager.getCurrent().addView(pageId, new IFormView() {
            public FormShowParameter getFormShowParameter() {
                return page;
            }

            public <T> T getService(Class<T> serviceType) {
                return null;
            }
        });
    }

    @Test
    void pagesOpenedFromListedPagesSkipTheCheck() {
        formSetup();
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORM);
        fsp.setCheckRightAppId(APP);
        Map<String, Object> ret = new HashMap<>();
        // a child of a workflow page passes
        openPage("wf", "wf_approvalbill");
        // The current user holds no LG001 seat, so an empty ret here can only come from the parent
        // page.
        fsp.setParentPageId("wf");
        service.checkLicenseRight(fsp, ret);
        assertTrue(ret.isEmpty(), ret.toString());
        // a child of a mobile page passes only when it is opened with isIgnoreLicense
        openPage("mob", "moa_wftreelist");
        fsp.setParentPageId("mob");
        service.checkLicenseRight(fsp, ret);
        assertEquals(Boolean.TRUE, ret.get("cancel"));
        // ret is cleared because the refusal above left keys that the next assertion would see.
        ret.clear();
        fsp.setCustomParam("isIgnoreLicense", "true");
        service.checkLicenseRight(fsp, ret);
        assertTrue(ret.isEmpty(), ret.toString());
    }

    @Test
    void groupChecksFollowAssignmentsAndPurchases() {
        user(USER, "demo", "Demo");
        user(OTHER, "other", "Other");
        boughtGroup(1001L, "LG001", 5);
        // The group with id 13 and number BOS_RT is the one checkUserInBOSRunTimeGroup consults,
        // as the USER and OTHER answers below show.
        boughtGroup(13L, "BOS_RT", 5);
        group(1002L, "PRO_FSS", "2");
        detail(2001L, 11002L, 1002L, 5, days(-30), days(365));
        assign(USER, 1001L);
        assign(USER, 13L);

        assertTrue(service.checkUserInGroup(USER, 1001L).getHasLicense());
        LicenseCheckResult no = service.checkUserInGroup(OTHER, 1001L);
        assertFalse(no.getHasLicense());
        assertEquals("没有“Group LG001”许可，请联系管理员。", no.getMsg());
        assertNotNull(no.getCancelFormShowParameter());
        // The five-argument form with app and form gives the same answers as the plain check.
        assertTrue(service.checkUserInGroup(USER, 1001L, APP, FORM, true).getHasLicense());
        assertFalse(service.checkUserInGroup(OTHER, 1001L, APP, FORM, true).getHasLicense());
        // a type "2" group holds every user
        assertTrue(service.checkUserInGroup(OTHER, 1002L).getHasLicense());

        // Checks the current user, USER, by a group number given in lower case, and echoes the
        // user id.
        Map<String, Object> byNumber = service.checkUserInGroupNumber("lg001");
        assertEquals(Boolean.TRUE, byNumber.get("hasLicense"));
        assertEquals(USER, byNumber.get("userId"));
        assertEquals(Boolean.FALSE, service.checkUserInGroupNumber("NOPE").get("hasLicense"));

        // checkGroup asks only whether the group is bought and valid, not who holds it.
        assertTrue(service.checkGroup("LG001").getHasLicense());
        LicenseCheckResult unknown = service.checkPerformGroup("NOPE");
        assertFalse(unknown.getHasLicense());
        // For an unbought number, the purchase prompt names the number as it was given.
        assertEquals("请购买NOPE许可分组。", unknown.getMsg());
        assertNotNull(unknown.getCancelFormShowParameter());
        // checkMutiOrgQuery grants OTHER even though OTHER holds no group in this test.
        assertTrue(service.checkMutiOrgQuery(APP, FORM, OTHER).getHasLicense());

        assertTrue(service.checkUserInBOSRunTimeGroup(USER).getHasLicense());
        assertEquals("没有开发服务云分组许可，请联系管理员。", service.checkUserInBOSRunTimeGroup(OTHER).getMsg());

        Set<Object> numbers = new HashSet<>();
        // The numbers come back lower-cased and include the type '2' group, which USER never got a
        // row for.
        service.getUserGroups().forEach(m -> numbers.add(m.get("number")));
        assertEquals(Set.of("lg001", "bos_rt", "pro_fss"), numbers);
    }

    @Test
    void moduleChecksAnswerTheBoughtModules() {
        license(2001L, "5.0", false);
        module(4001L, "demomod", 2001L, days(-30), days(365));
        // Lists the module numbers bought under the seeded license.
        assertEquals(Set.of("demomod"), service.getLicenseModules());
        assertTrue(service.checkLicenseModules("demomod").getHasLicense());
        LicenseCheckResult no = service.checkLicenseModules("nomod");
        assertFalse(no.getHasLicense());
        // For an unknown module, the refusal names the module number as given.
        assertEquals("无“nomod”应用模块许可，请联系管理员。", no.getMsg());
        assertTrue(service.checkLicenseModulesAndValid("demomod").getHasLicense());
        assertEquals("无“nomod”应用模块许可，请联系管理员。", service.checkLicenseModulesAndValid("nomod").getMsg());
    }

    @Test
    void groupDatesAndSeatsDecide() {
        user(USER, "demo", "Demo");
        user(OTHER, "other", "Other");
        license(2001L, "5.0", false);
        group(1001L, "LG1", "1");
        // All four groups are under license 2001. LG1 starts in ten days, LG2 ended ten days ago,
        // LG3 has zero seats and LG4 has 999999.
        detail(2001L, 1L, 1001L, 5, days(10), days(365));
        group(1002L, "LG2", "1");
        detail(2001L, 2L, 1002L, 5, days(-400), days(-10));
        group(1003L, "LG3", "1");
        detail(2001L, 3L, 1003L, 0, days(-30), days(365));
        group(1004L, "LG4", "1");
        detail(2001L, 4L, 1004L, 999999, days(-30), days(365));
        for (long g = 1001L; g <= 1004L; g++) {
            assign(USER, g);
        }

        LicenseCheckResult notBegun = service.checkGroup("LG1");
        assertFalse(notBegun.getHasLicense());
        assertEquals("没有“Group LG1”许可，请联系管理员。", notBegun.getMsg());
        // The message is the same general refusal as for an unassigned user. The date reason
        // appears only in the cancel show parameter.
        assertTrue(notBegun.getCancelFormShowParameter().contains("“Group LG1”许可未生效。"));
        LicenseCheckResult expired = service.checkGroup("LG2");
        assertFalse(expired.getHasLicense());
        assertTrue(expired.getCancelFormShowParameter().contains("“Group LG2”许可已过期。"));
        assertFalse(service.checkGroup("LG3").getHasLicense());
        // an assignment does not outlast the group's dates or seats
        assertFalse(service.checkUserInGroup(USER, 1001L).getHasLicense());
        assertFalse(service.checkUserInGroup(USER, 1002L).getHasLicense());
        assertFalse(service.checkUserInGroup(USER, 1003L).getHasLicense());
        // unlimited seats need no assignment
        assertTrue(service.checkUserInGroup(OTHER, 1004L).getHasLicense());
    }

    @Test
    void stoppedLicensesStopTheirGroupsAndModules() {
        user(USER, "demo", "Demo");
        boughtGroup(1001L, "LG001", 5);
        // License 2002 is made stopped. LG5 exists only under it, while LG001 is also bought
        // through boughtGroup.
        license(2002L, "5.0", true);
        group(1005L, "LG5", "1");
        detail(2002L, 5L, 1005L, 5, days(-30), days(365));
        detail(2002L, 6L, 1001L, 5, days(-30), days(365));
        assign(USER, 1005L);
        assign(USER, 1001L);
        module(4001L, "demomod", 2001L, days(-30), days(365));
        module(4005L, "stopmod", 2002L, days(-30), days(365));

        LicenseCheckResult group = service.checkGroup("LG5");
        assertFalse(group.getHasLicense());
        assertTrue(group.getMsg().startsWith(STOPPED));
        LicenseCheckResult user = service.checkUserInGroup(USER, 1005L);
        assertFalse(user.getHasLicense());
        assertTrue(user.getMsg().startsWith(STOPPED));
        // a group that an active license also holds is not stopped
        assertTrue(service.checkUserInGroup(USER, 1001L).getHasLicense());

        // stopmod, under the stopped license, is left out of the module list, and checking it
        // returns the stopped text.
        assertEquals(Set.of("demomod"), service.getLicenseModules());
        assertTrue(service.checkLicenseModules("stopmod").getMsg().startsWith(STOPPED));
        LicenseCheckResult module = service.checkLicenseModulesAndValid("stopmod");
        assertFalse(module.getHasLicense());
        assertTrue(module.getMsg().startsWith(STOPPED));
    }

    @Test
    void moduleDateRangesDecide() {
        formSetup();
        // demomod ended ten days ago and newmod starts in ten days.
        module(4001L, "demomod", 2001L, days(-400), days(-10));
        module(4003L, "newmod", 2001L, days(10), days(365));
        LicenseCheckResult expired = service.checkLicenseModulesAndValid("demomod");
        assertFalse(expired.getHasLicense());
        assertEquals("“Module demomod”许可模块已过期。", expired.getMsg());
        assertEquals("“Module newmod”许可模块未生效。", service.checkLicenseModulesAndValid("newmod").getMsg());
        // the assigned user is refused the form whose module has expired
        assertFalse(service.checkLicenseRight(OTHER, APP, FORM).getHasLicense());
    }

    @Test
    void moduleRuleAppliesFromVersionFour() {
        // License 2001 is created at version 3.0 before formSetup runs.
        license(2001L, "3.0", false);
        formSetup();
        // below 4.0 (mode 3) the assignment alone grants, and a refusal names the groups only
        assertTrue(service.checkLicenseRight(OTHER, APP, FORM).getHasLicense());
        assertEquals("没有“Group LG001”许可，请联系管理员。", service.checkLicenseRight(USER, APP, FORM).getMsg());

        // The cached license must be cleared for the 4.0 version to take effect. OTHER is then
        // refused because no demomod module was ever seeded in this test.
        exec("update t_lic_license set fproductversion = ? where fid = ?", "4.0", 2001L);
        LicenseCacheMrg.clearCache(LicenseCacheMrg.TYPE_LICENSE);
        assertFalse(service.checkLicenseRight(OTHER, APP, FORM).getHasLicense());
    }
}
