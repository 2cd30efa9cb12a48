/*
 * Pairs a group number, fixed at construction, with a valid flag that starts false; CloudUserInfo
 * holds these pairs in mpGroups.
 */
package kd.bos.license.api.bean;

/**
 * 用户在云端的一个许可分组
 */
public class ProductGroup {

    private String groupNumber;

    private boolean valid;

    public ProductGroup(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
