/*
 * Mutable bean for a license module, identified only by its text number and carrying a display
 * name. Both read null until set.
 */
package kd.bos.license.api.bean.licenseControl;

/**
 * 许可模块
 */
public class LicenseModule {

    private String moduleNumber;

    private String moduleName;

    public String getModuleNumber() {
        return moduleNumber;
    }

    public void setModuleNumber(String moduleNumber) {
        this.moduleNumber = moduleNumber;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }
}
