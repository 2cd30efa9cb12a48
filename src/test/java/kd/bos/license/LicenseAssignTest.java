/*
 * Each test seeds users, a bought group and sometimes app parameters through the LicenseTestBase
 * helpers, then drives the service's assign and release calls. It then reads
 * t_lic_userlicensegroup, t_lic_licensedetail, t_lic_assignlog and t_lic_legalassign back with
 * count queries. count returns the first column of the first row, so it also reads plain values
 * such as fassignedcount. Background assignments finish on a pool thread, so those tests poll with
 * awaitCount instead of asserting at once. The private helpers build user rows and ID sets, and
 * compare a group info bean's seat triple.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.license.api.bean.LicenseError;
import kd.bos.license.api.bean.LicenseGroup4IGA;
import kd.bos.license.api.bean.LicenseGroupInfo;

/**
 * Assigning users to license groups, releasing them, and the seat counts both rest on.
 */
class LicenseAssignTest extends LicenseTestBase {

    /**
     * Id of the bought group that most tests assign into. The alluserlicegroup JSON parameters
     * below name the same id 1001, so the two must change together.
     */
    private static final long GROUP = 1001L;

    @Test
    void assignsByIdNumberAndSets() {
        users(USER, 101L);
        boughtGroup(GROUP, "LG001", 5);
        // No user row was seeded for 999, so only USER comes back. The refusal for 999 is still
        // logged, with status '0', as checked at the end.
        assertEquals(Collections.singletonList(USER), service.addUserListByGroupId(GROUP, Arrays.asList(USER, 999L)));
        assertEquals(Collections.singletonList(101L), service.addUserListByGroupNum("LG001", Collections.singletonList(101L)));
        // An unknown group number places nobody and yields an empty list rather than an error.
        assertEquals(Collections.emptyList(), service.addUserListByGroupNum("NOPE", Collections.singletonList(101L)));
        // users already holding the group are no error and take no second seat
        assertTrue(service.addUserGroupById(set(USER, 101L), set(GROUP), null).isEmpty());
        // Exactly one active row exists for USER and the group, with sync status '2' (not yet
        // synced). The repeated addUserGroupById above added no duplicate.
        assertEquals(1, count("select count(*) from t_lic_userlicensegroup where fuserid = ? and fgroupid = ? and fstatus = '1' and fsyncstatus = '2'", USER, GROUP));
        assertEquals(2, count("select count(*) from t_lic_userlicensegroup"));
        // Two of five seats are assigned, USER and 101; the repeated add did not count them again.
        assertEquals(2, count("select fassignedcount from t_lic_licensedetail where fgroupid = ?", GROUP));
        // foperate 0 marks an assignment log, and 1 marks a release (see releasesUsers).
        assertEquals(1, count("select count(*) from t_lic_assignlog where fassignuserid = ? and fstatus = '1' and foperate = 0", USER));
        assertEquals(1, count("select count(*) from t_lic_assignlog where fassignuserid = ? and fstatus = '0'", 999L));
    }

    @Test
    void backgroundAssignmentsRunAsTheCaller() {
        users(USER, 101L, 102L);
        boughtGroup(GROUP, "LG001", 5);
        appAndForm();
        control(APP, FORM, "1001_demomod");
        // switched off: nothing is started
        service.addUserAllUserLicGroup(Collections.singletonList(102L));
        service.addUsersLicGroupByBizAppAndBizObj(Collections.singletonList(102L), Collections.singletonMap(APP, Collections.singletonList(FORM)));
        // Once permission-to-license and all-user auto-assignment are switched on, and the group
        // list is given in the JSON shape the service parses, both calls below start work on a
        // pool thread.
        appParam(0L, "enablepermtolic", "true");
        appParam(0L, "autoassignalluserlic", "true");
        appParam(0L, "alluserlicegroup", "[{\"fbasedataid\":{\"id\":1001}}]");
        // The call reports success at once, while the rows land later, hence awaitCount.
        Map<String, Object> res = service.addUsersLicGroupByBizAppAndBizObj(Collections.singletonList(USER), Collections.singletonMap(APP, Collections.singletonList(FORM)));
        assertEquals(Boolean.TRUE, res.get("success"));
        service.addUserAllUserLicGroup(Collections.singletonList(101L));
        // the thread's logs carry the calling user and say where the assignment came from
        awaitCount(1, "select count(*) from t_lic_assignlog where fassignuserid = ? and fopuserid = ? and foperatetype = 1 and fstatus = '1'", USER, USER);
        awaitCount(1, "select count(*) from t_lic_assignlog where fassignuserid = ? and fopuserid = ? and foperatetype = 5 and fstatus = '1'", 101L, USER);
        assertEquals(2, count("select count(*) from t_lic_userlicensegroup where fgroupid = ? and fstatus = '1'", GROUP));
        // 102 was only sent while the parameters were off, so no row was ever made for it.
        assertEquals(0, count("select count(*) from t_lic_userlicensegroup where fuserid = ?", 102L));
    }

    @Test
    void releasesUsers() {
        users(USER, 101L, 102L, 103L, 104L, 105L, 106L);
        // Seven seats for six users leaves one spare. The final remain of 7 shows that every
        // release returned its seat.
        boughtGroup(GROUP, "LG001", 7);
        assertTrue(service.addUserGroupById(set(USER, 101L, 102L, 103L, 104L, 105L, 106L), set(GROUP), null).isEmpty());
        assertTrue(service.removeUserLicGroupById(USER, set(GROUP)));
        assertTrue(service.removeUserLicGroupByNum(101L, Collections.singleton("LG001")));
        // An unknown group number is reported as false, not thrown.
        assertFalse(service.removeUserLicGroupByNum(101L, Collections.singleton("NOPE")));
        assertTrue(service.clearUserLicGroup(102L));
        // After this call with false, 103 keeps its row and its group check still passes. The call
        // with null below removes the row. Only one release log is expected for 103, so this first
        // call wrote none.
        service.deleteUserLicGroup(set(103L), false);
        assertEquals(1, rows(103L));
        long[] released = {103L, 104L, 106L};
        for (long user : released) {
            assertTrue(service.checkUserInGroup(user, GROUP).getHasLicense(), "user " + user);
        }
        service.deleteUserLicGroup(set(103L), null);
        service.deleteUserLic(set(104L));
        // disposeDisableUserLic frees the seat but keeps the row, which is why 106 is outside the
        // zero-row loop below.
        service.disposeDisableUserLic(set(106L));
        // released users are refused at once: their cached groups go with the release
        for (long user : released) {
            assertFalse(service.checkUserInGroup(user, GROUP).getHasLicense(), "user " + user);
        }
        assertTrue(service.deleteUserGroupById(set(105L), set(GROUP), null).isEmpty());
        // The loop from USER through 105 covers every user whose row was removed, each with
        // exactly one release log (foperate 1).
        for (long user = USER; user <= 105L; user++) {
            assertEquals(0, rows(user), "user " + user);
            assertEquals(1, count("select count(*) from t_lic_assignlog where fassignuserid = ? and foperate = 1", user), "release log of " + user);
        }
        // a disabled user's row is kept, marked released
        assertEquals(1, count("select count(*) from t_lic_userlicensegroup where fuserid = ? and fstatus = '0' and fsyncstatus = '4'", 106L));
        // every seat came back
        assertEquals(0, count("select fassignedcount from t_lic_licensedetail where fgroupid = ?", GROUP));
        // 7 total minus 0 assigned gives remain 7, stored and reported alike.
        assertEquals(7, count("select fremaincount from t_lic_licensedetail where fgroupid = ?", GROUP));
        assertEquals(7, service.getRemainNumber(GROUP));
    }

    @Test
    void countsSeats() {
        users(USER, 101L);
        boughtGroup(GROUP, "LG001", 3);
        // 1002 is a type '1' group with no license detail, so its total reads 0.
        group(1002L, "LG002", "1");
        service.addUserListByGroupId(GROUP, Arrays.asList(USER, 101L));
        assertEquals(3, service.getTotalNumber(GROUP));
        // Lookup by number ignores case: lg001 finds LG001.
        assertEquals(3, service.getTotalNumberByNumber("lg001"));
        assertEquals(3, service.getTotalNumberNoUpdateCache(GROUP));
        assertEquals(0, service.getTotalNumber(1002L));
        assertEquals(1, service.getRemainNumber(GROUP));
        assertEquals(1, service.getRemainNumberByNumber("lg001"));
        // getRemainNumberByNumber also accepts the group id written as text.
        assertEquals(1, service.getRemainNumberByNumber(String.valueOf(GROUP)));
        assertEquals(0, service.getRemainNumberByNumber("NOPE"));
        // Every getter agrees on the same split: 3 total, 2 used, 1 remaining.
        assertEquals(Collections.singletonMap(GROUP, 2), service.getUsedQuantityByGroups(Collections.singletonList(GROUP)));
        assertSeats(service.getSubscribedGroupInfo(Collections.singletonList(GROUP)).get(GROUP), 3, 2);
        List<LicenseGroup4IGA> details = service.getLicenseGroupDetail(Collections.singletonList("lg001"));
        assertEquals(1, details.size());
        assertEquals("lg001", details.get(0).getNumber());
        assertEquals(Arrays.asList(3, 2, 1), Arrays.asList(details.get(0).getTotalCount(), details.get(0).getAssignedCount(), details.get(0).getRemainCount()));

        // a feature group counts seats, not users
        group(1003L, "FG003", "2");
        // Type '2' group with ten seats under license 2001, whose used count is set directly
        // rather than derived from user rows.
        detail(2001L, 13003L, 1003L, 10, days(-30), days(365));
        // The count is set, not added to, giving 4 used of 10.
        assertTrue(service.updateLicGroupAssignCount(Collections.singletonMap(1003L, 4)));
        assertSeats(service.getSubscribedGroupInfo(Collections.singletonList(1003L)).get(1003L), 10, 4);
        // Setting 3 by number succeeds, and the following attempt with 4 is refused. The later add
        // of 2 ending at 5 shows the used count stayed at 3.
        assertTrue(service.updateLicGroupAssignCountByNumber(Collections.singletonMap("FG003", 3)));
        assertFalse(service.updateLicGroupAssignCountByNumber(Collections.singletonMap("FG003", 4)));
        Map<String, Object> params = new HashMap<>();
        params.put("groupCode", "fg003");
        params.put("type", "add");
        params.put("count", 2);
        // With type "add" the count is added to the current value, 3 + 2 = 5, and groupCode is
        // matched regardless of case.
        assertEquals(Boolean.TRUE, service.updateGroupCount(params).get("success"));
        assertSeats(service.getSubscribedGroupInfo(Collections.singletonList(1003L)).get(1003L), 10, 5);
        // fremaincount is kept in step: 10 - 5 = 5.
        assertEquals(5, count("select fremaincount from t_lic_licensedetail where fgroupid = ?", 1003L));

        // With only the seeded users, bos_user is under its maximum. 499 more rows from
        // system_range push it over.
        assertFalse(service.checkEntityMaxData("bos_user"));
        exec("insert into t_bos_user (fid, fnumber) select x + 1000, 'n' || x from system_range(1, 499)");
        assertTrue(service.checkEntityMaxData("bos_user"));
    }

    @Test
    void seatsNeverPastTheTotalAndComeBackOnRelease() {
        users(USER, 101L, 102L);
        boughtGroup(GROUP, "LG001", 2);
        // Two seats for three users: one user is refused, and the error names the refused user and
        // the group.
        List<LicenseError> errors = service.addUserGroupById(set(USER, 101L, 102L), set(GROUP), null);
        assertEquals(1, errors.size());
        assertEquals(102L, errors.get(0).getId());
        assertTrue(errors.get(0).getMessage().contains("Group LG001"), errors.get(0).getMessage());
        // The refusal leaves the group full (remain 0, assigned 2) and never at 3.
        assertEquals(0, service.getRemainNumber(GROUP));
        assertEquals(2, count("select fassignedcount from t_lic_licensedetail where fgroupid = ?", GROUP));
        assertTrue(service.removeUserLicGroupById(USER, set(GROUP)));
        assertEquals(1, service.getRemainNumber(GROUP));
        // Releasing USER frees exactly the seat that 102 then takes.
        assertEquals(Collections.singletonList(102L), service.addUserListByGroupId(GROUP, Collections.singletonList(102L)));
        // synced rows still hold their seats
        exec("update t_lic_userlicensegroup set fsyncstatus = '1'");
        // 101 and 102 hold both seats again, so re-adding USER places nobody.
        assertEquals(Collections.emptyList(), service.addUserListByGroupId(GROUP, Collections.singletonList(USER)));
    }

    @Test
    void groupNotBoughtOrOutOfDateRefusesNamingTheUser() {
        users(USER);
        // LG002 exists but was never bought. LG003 ended yesterday and LG004 starts tomorrow.
        // LG005 is held only by license 2002, made with the flag that LicenseCheckTest treats as
        // stopped.
        group(1002L, "LG002", "1");
        boughtGroup(1003L, "LG003", 5);
        exec("update t_lic_licensedetail set fenddate = ? where fgroupid = ?", days(-1), 1003L);
        boughtGroup(1004L, "LG004", 5);
        exec("update t_lic_licensedetail set fbegindate = ? where fgroupid = ?", days(1), 1004L);
        group(1005L, "LG005", "1");
        license(2002L, "5.0", true);
        detail(2002L, 11005L, 1005L, 5, days(-30), days(365));
        List<LicenseError> errors = service.addUserGroupById(set(USER, 999L), set(1002L, 1003L, 1004L, 1005L), null);
        // Eight errors: USER is refused once for each of the four groups. 999, which has no user
        // row, is also refused once per group, and each of its errors names 999.
        assertEquals(8, errors.size());
        for (long group = 1002L; group <= 1005L; group++) {
            String name = "Group LG00" + (group - 1000L);
            assertTrue(errors.stream().anyMatch(e -> e.getId() == USER && e.getMessage().contains(name)), name);
            assertTrue(errors.stream().anyMatch(e -> e.getId() == 999L && e.getMessage().contains("999")));
        }
        // A refused user and group pair stores no row.
        assertEquals(0, count("select count(*) from t_lic_userlicensegroup"));
    }

    @Test
    void remainIgnoringTimeCountsUnsyncedRowsOnce() {
        users(USER, 101L, 102L, 103L);
        boughtGroup(GROUP, "LG001", 5);
        // With fctrlamountignoretime set, remain comes from the license's fremaincount less the
        // unsynced assigned rows. One unsynced row gives 5 - 1 = 4.
        exec("update t_lic_license set fctrlamountignoretime = '1'");
        service.addUserListByGroupId(GROUP, Collections.singletonList(USER));
        assertEquals(4, service.getRemainNumber(GROUP));
        assertEquals(4, service.getRemainNumberByNumber("LG001"));
        // synced: the remaining count the license reports now takes the seat in
        exec("update t_lic_userlicensegroup set fsyncstatus = '1'");
        exec("update t_lic_licensedetail set fremaincount = 2 where fgroupid = ?", GROUP);
        // fremaincount 2 minus the unsynced rows of 101 and, next, 102 leaves 0, so 103 is
        // refused.
        service.addUserListByGroupId(GROUP, Collections.singletonList(101L));
        assertEquals(Collections.singletonList(102L), service.addUserListByGroupId(GROUP, Arrays.asList(102L, 103L)));
        assertEquals(0, service.getRemainNumber(GROUP));
        // a synced row gives its seat back to the remaining count, an unsynced one only stops counting
        assertTrue(service.removeUserLicGroupById(USER, set(GROUP)));
        // USER's synced seat returns to fremaincount, making 3, less 2 unsynced rows, which gives
        // 1. Removing unsynced 101 then leaves 3 - 1 = 2.
        assertEquals(1, service.getRemainNumber(GROUP));
        assertTrue(service.removeUserLicGroupById(101L, set(GROUP)));
        assertEquals(2, service.getRemainNumber(GROUP));
    }

    @Test
    void legalPersonAssignCountsSeatsPerOrg() {
        users(USER, 101L, 102L);
        boughtGroup(GROUP, "LG001", 5);
        // Root org 100000 carries the app parameter. Org 200 is a corporate child that gets one
        // seat of the group in t_lic_legalassign.
        exec("insert into t_org_org (fid, fnumber, fparentid, fiscorporate) values (?, ?, ?, ?)", 100000L, "root", 0L, "1");
        exec("insert into t_org_org (fid, fnumber, fparentid, fiscorporate) values (?, ?, ?, ?)", 200L, "o200", 100000L, "1");
        appParam(100000L, "legal_person_assign", "true");
        exec("insert into t_lic_legalassign (fid, fgroupid, forgid, fassignednum, fusednum) values (?, ?, ?, ?, ?)", 1L, GROUP, 200L, 1, 0);
        // The org quota is 1, so USER takes it (fusednum 1). 101 is refused even though the group
        // itself has five seats.
        List<LicenseError> errors = service.addUserGroupById(set(USER, 101L), set(GROUP), 200L);
        assertEquals(1, errors.size());
        assertEquals(101L, errors.get(0).getId());
        assertEquals(1, count("select fusednum from t_lic_legalassign where forgid = ?", 200L));
        // an org given no seats of the group gets none
        assertEquals(Collections.emptyList(), service.addUserListByGroupId(GROUP, Collections.singletonList(102L)));
        // Releasing under org 200 gives the org seat back, so fusednum returns to 0.
        assertTrue(service.deleteUserGroupById(set(USER), set(GROUP), 200L).isEmpty());
        assertEquals(0, count("select fusednum from t_lic_legalassign where forgid = ?", 200L));
        // the background thread assigns under the one corporate org the calling user administers
        exec("insert into t_perm_adminorg (fuserid, forgid) values (?, ?)", USER, 200L);
        appParam(100000L, "autoassignalluserlic", "true");
        appParam(100000L, "alluserlicegroup", "[{\"fbasedataid\":{\"id\":1001}}]");
        service.addUserAllUserLicGroup(Collections.singletonList(102L));
        // 102 lands under org 200, the org USER administers, and uses the seat freed above.
        awaitCount(1, "select count(*) from t_lic_userlicensegroup where fuserid = ? and forgid = ? and fstatus = '1'", 102L, 200L);
        assertEquals(1, count("select fusednum from t_lic_legalassign where forgid = ?", 200L));
    }

    private static void users(long... ids) {
        for (long id : ids) {
            // Each user gets number "u" + id and name "User " + id.
            user(id, "u" + id, "User " + id);
        }
    }

    private static long rows(long user) {
        // Counts every row of the user, whatever its status, so a kept released row still counts.
        return count("select count(*) from t_lic_userlicensegroup where fuserid = ?", user);
    }

    private static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    private static void assertSeats(LicenseGroupInfo info, long total, long used) {
        // Compares total, used and remaining as one list, so a failure shows all three. Remaining
        // is expected to be total minus used.
        assertEquals(Arrays.asList(total, used, total - used), Arrays.asList(info.getTotalCount(), info.getUsedCount(), info.getRemainCount()));
    }

    /** Waits (at most 10 s) for a pool thread's rows. */
    private static void awaitCount(long expected, String sql, Object... params) {
        long end = System.currentTimeMillis() + 10_000;
        // Polls every 50 ms until the count matches or the deadline passes. It then asserts once
        // more, so a timeout fails with the SQL as the message. An interrupt stops the wait and
        // restores the thread's flag.
        while (count(sql, params) != expected && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        assertEquals(expected, count(sql, params), sql);
    }
}
