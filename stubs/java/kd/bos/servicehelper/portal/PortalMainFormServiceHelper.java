// Stand-in for the host platform: the form numbers of the old and new portal main pages, as the
// host sets them (default: none).
package kd.bos.servicehelper.portal;

public class PortalMainFormServiceHelper {

    private static volatile String oldPortalForm;

    private static volatile String newPortalForm;

    public static void setPortalForms(String oldForm, String newForm) {
        oldPortalForm = oldForm;
        newPortalForm = newForm;
    }

    public static String getOldPortalForm() {
        return oldPortalForm;
    }

    public static String getNewPortalForm() {
        return newPortalForm;
    }
}
