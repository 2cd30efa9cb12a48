/*
 * Names one business object by app id and object id, both fixed at construction, and collects the
 * situations that constrain it. The getter returns the live set, which starts empty and keeps
 * insertion order.
 */
package kd.bos.license.api.bean.licenseControl;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 一个业务对象受哪些许可分组和模块控制
 */
public class LicenseControl {

    private String bizAppID;

    private String bizObjID;

    /**
     * 调用方取出后直接加入
     */
    private Set<LicenseConstrainedSituation> licenseConstrainedSituation = new LinkedHashSet<>();

    public LicenseControl(String bizAppID, String bizObjID) {
        this.bizAppID = bizAppID;
        this.bizObjID = bizObjID;
    }

    public String getBizAppID() {
        return bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public Set<LicenseConstrainedSituation> getLicenseConstrainedSituation() {
        return licenseConstrainedSituation;
    }
}
