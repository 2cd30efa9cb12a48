// Stand-in for the host platform: how a form controls permission, from its form metadata row.
package kd.bos.entity;

public class PermissionControlType {

    private final boolean anonymousUserControl;

    PermissionControlType(boolean anonymousUserControl) {
        this.anonymousUserControl = anonymousUserControl;
    }

    /** True when the form is open to anonymous users (fanonymouscontrol = '1'). */
    public boolean isAnonymousUserControl() {
        return anonymousUserControl;
    }
}
