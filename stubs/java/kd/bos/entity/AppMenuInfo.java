// Stand-in for the host platform: a menu of an app, read from t_bos_devportal_appmenu.
package kd.bos.entity;

public class AppMenuInfo {

    private final String id;

    private final String formId;

    AppMenuInfo(String id, String formId) {
        this.id = id;
        this.formId = formId;
    }

    public String getId() {
        return id;
    }

    public String getFormId() {
        return formId;
    }
}
