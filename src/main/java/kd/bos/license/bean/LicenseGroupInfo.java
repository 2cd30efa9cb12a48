/*
 * Immutable after construction. The id is kept as text, unlike LicenseGroup's long id, and the
 * name as an ILocaleString.
 */
package kd.bos.license.bean;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 许可分组的标识、编码与多语言名称
 */
public class LicenseGroupInfo {

    private String id;

    private String number;

    private ILocaleString name;

    public LicenseGroupInfo(String id, String number, ILocaleString name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public ILocaleString getName() {
        return name;
    }
}
