/*
 * Mutable bean pairing one LicenseGroup with one LicenseModule, with no equals or hashCode, so a
 * set of these treats each instance as distinct.
 */
package kd.bos.license.api.bean.licenseControl;

/**
 * 一种受控情形：许可分组，及可选的模块
 */
public class LicenseConstrainedSituation {

    private LicenseGroup licenseGroup;

    /**
     * Null until setLicensemodule is called.
     */
    private LicenseModule licensemodule;

    public LicenseGroup getLicenseGroup() {
        return licenseGroup;
    }

    public void setLicenseGroup(LicenseGroup licenseGroup) {
        this.licenseGroup = licenseGroup;
    }

    public LicenseModule getLicensemodule() {
        return licensemodule;
    }

    public void setLicensemodule(LicenseModule licensemodule) {
        this.licensemodule = licensemodule;
    }
}
