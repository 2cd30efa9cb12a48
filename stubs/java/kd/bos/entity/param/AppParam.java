/*
 * Stand-in for the host platform: which app parameters to load (app, view type, org, account book).
 * Parameters here are rows per app and org, so the view type and the account book are not kept.
 */
package kd.bos.entity.param;

public class AppParam {

    private String appId;
    private long orgId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setViewType(String viewType) {
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setActBookId(long actBookId) {
    }
}
