/*
 * Read-only snapshot of one group's id, number and total count, all fixed at construction with no
 * setters.
 */
package kd.bos.license.bean;

/**
 * 许可分组的运行时信息
 */
public class LicGroupRuntime {

    /**
     * Boxed, so a null id passed to the constructor stays null.
     */
    private Long groupId;

    private String groupNumber;

    /**
     * 分组的总授权数
     */
    private int totalNumber;

    public LicGroupRuntime(Long groupId, String groupNumber, int totalNumber) {
        this.groupId = groupId;
        this.groupNumber = groupNumber;
        this.totalNumber = totalNumber;
    }

    public Long getGroupId() {
        return groupId;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public int getTotalNumber() {
        return totalNumber;
    }
}
