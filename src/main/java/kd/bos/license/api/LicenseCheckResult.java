/*
 * Mutable answer of a license check: whether access is granted, a message, the group ids involved,
 * and optional parameters of the form to show on refusal.
 */
package kd.bos.license.api;

import java.util.HashSet;
import java.util.Set;

/**
 * 许可校验结果
 */
public class LicenseCheckResult {

    /**
     * Starts as FALSE, so a result from the no-argument constructor refuses until it is set; being
     * a Boolean, it can still be set to null.
     */
    private Boolean hasLicense = Boolean.FALSE;

    private String msg;

    private Set<Long> groupIDs = new HashSet<>(0);

    /**
     * 拒绝时打开的提示页面参数，即 FormShowParameter.toString() 得到的 JSON
     */
    private String cancelFormShowParameter;

    public LicenseCheckResult() {
    }

    public LicenseCheckResult(Boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public void setHasLicense(Boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Set<Long> getGroupIDs() {
        return groupIDs;
    }

    public void setGroupIDs(Set<Long> groupIDs) {
        // Replaces null with an empty set, so getGroupIDs never answers null.
        this.groupIDs = groupIDs == null ? new HashSet<>(0) : groupIDs;
    }

    public String getCancelFormShowParameter() {
        return cancelFormShowParameter;
    }

    public void setCancelFormShowParameter(String cancelFormShowParameter) {
        this.cancelFormShowParameter = cancelFormShowParameter;
    }
}
