package kd.bos.license.api.bean;

/**
 * 许可控制策略
 */
public enum LicenseControlPolicy {
    /**
     * 按模块控制
     */
    MODULE
}
