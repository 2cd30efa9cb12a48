/*
 * Mutable bean with a subscribed group's id, name and type, and its total, used and remaining
 * counts, each held both as a long and as a string. ILicenseService.getSubscribedGroupInfo answers
 * a map of these beans keyed by group id.
 */
package kd.bos.license.api.bean;

/**
 * 已订阅许可分组的数量信息
 */
public class LicenseGroupInfo {

    private Long id;

    private String name;

    private String type;

    private long totalCount;

    private long usedCount;

    private long remainCount;

    /**
     * 不限数量
     */
    private boolean uDD;

    /**
     * The string counts are set apart from the long ones, and nothing here derives one from the
     * other, so a caller must set both.
     */
    private String totalCountStr;

    private String usedCountStr;

    private String remainCountStr;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public long getUsedCount() {
        return usedCount;
    }

    public void setUsedCount(long usedCount) {
        this.usedCount = usedCount;
    }

    public long getRemainCount() {
        return remainCount;
    }

    public void setRemainCount(long remainCount) {
        this.remainCount = remainCount;
    }

    public boolean isUDD() {
        return uDD;
    }

    public void setUDD(boolean uDD) {
        this.uDD = uDD;
    }

    public String getTotalCountStr() {
        return totalCountStr;
    }

    public void setTotalCountStr(String totalCountStr) {
        this.totalCountStr = totalCountStr;
    }

    public String getUsedCountStr() {
        return usedCountStr;
    }

    public void setUsedCountStr(String usedCountStr) {
        this.usedCountStr = usedCountStr;
    }

    public String getRemainCountStr() {
        return remainCountStr;
    }

    public void setRemainCountStr(String remainCountStr) {
        this.remainCountStr = remainCountStr;
    }
}
