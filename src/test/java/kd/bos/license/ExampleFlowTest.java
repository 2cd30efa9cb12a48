/*
 * Traces one user through the form license check. The group is bought, its module is live and the
 * form is controlled by that group, so the check refuses the user before assignment and grants
 * after it, leaving one assignment log row.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class ExampleFlowTest extends LicenseTestBase {

    @Test
    void assignedUserPassesTheFormCheck() {
        user(USER, "demo", "Demo");
        boughtGroup(1001L, "LG001", 5);
        module(4001L, "demomod", 2001L, days(-30), days(365));
        appAndForm();
        control(APP, FORM, "1001_demomod");
        assertFalse(service.checkLicenseRight(USER, APP, FORM).getHasLicense());
        // The returned list holds only the users actually placed in the group, so getting USER
        // back means the seat was taken.
        assertEquals(Collections.singletonList(USER), service.addUserListByGroupId(1001L, Collections.singletonList(USER)));
        assertTrue(service.checkLicenseRight(USER, APP, FORM).getHasLicense());
        assertEquals(1, count("select count(*) from t_lic_assignlog where fassignuserid = ?", USER));
    }
}
