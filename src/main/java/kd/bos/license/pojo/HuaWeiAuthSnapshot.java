/*
 * Holds one auth code with the begin and end dates of its period; LicenseCache.getHuaWei builds
 * one from each t_lic_authcode row and groups them by group id.
 */
package kd.bos.license.pojo;

import java.util.Date;

/**
 * 华为云授权码的快照
 */
public class HuaWeiAuthSnapshot {

    private String authCode;

    private Date beginDate;

    private Date endDate;

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
