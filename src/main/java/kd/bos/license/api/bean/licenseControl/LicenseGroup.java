/*
 * Mutable bean for a license group: a numeric id plus text number and name. All start unset.
 */
package kd.bos.license.api.bean.licenseControl;

/**
 * 许可分组
 */
public class LicenseGroup {

    /**
     * A primitive long, so it reads 0 until setGroupId is called; the other two fields read null.
     */
    private long groupId;

    private String groupNumber;

    private String groupName;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
