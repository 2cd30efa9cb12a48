/*
 * Holds one license's original text and its stopped flag; the flag starts false and the text null,
 * and neither setter checks its value.
 */
package kd.bos.license.pojo;

/**
 * 一个许可的快照
 */
public class LicenseSnapshot {

    /**
     * 许可已停用（退货、换货、重新注册）
     */
    private boolean stop;

    /**
     * 许可原文（JSON）
     */
    private String licenseOriginal;

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public String getLicenseOriginal() {
        return licenseOriginal;
    }

    public void setLicenseOriginal(String licenseOriginal) {
        this.licenseOriginal = licenseOriginal;
    }
}
