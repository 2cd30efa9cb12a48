// Stand-in for the host platform: an app, read from t_bos_devportal_bizapp.
package kd.bos.entity;

import kd.bos.dataentity.entity.ILocaleString;

public class AppInfo {

    private final String id;

    private final ILocaleString name;

    private final String isv;

    private final String homeNum;

    private final boolean allUserApp;

    AppInfo(String id, ILocaleString name, String isv, String homeNum, boolean allUserApp) {
        this.id = id;
        this.name = name;
        this.isv = isv;
        this.homeNum = homeNum;
        this.allUserApp = allUserApp;
    }

    public String getId() {
        return id;
    }

    public ILocaleString getName() {
        return name;
    }

    public String getIsv() {
        return isv;
    }

    public String getHomeNum() {
        return homeNum;
    }

    public boolean isAllUserApp() {
        return allUserApp;
    }
}
