/*
 * Detail of one license group: its number, its total, assigned and remaining counts, its overall
 * begin and end dates, and a growing list of date ranges, each with its own count. The number,
 * total and dates are fixed by the constructor, while the assigned and remaining counts can be
 * changed later.
 */
package kd.bos.license.api.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 许可分组明细（IGA）：数量、有效期及各租用时段
 */
public class LicenseGroup4IGA {

    private String number;

    private int totalCount;

    private int assignedCount;

    private int remainCount;

    /**
     * 日期按许可原文中的值保存
     */
    private Object beginDate;

    private Object endDate;

    /**
     * 每个时段一项：beginDate、endDate、count
     */
    private List<Map<String, Object>> rangeDates = new ArrayList<>(2);

    /**
     * The three counts are stored as given, and nothing here checks that total equals assigned
     * plus remaining.
     */
    public LicenseGroup4IGA(String number, int totalCount, int assignedCount, int remainCount, Object beginDate, Object endDate) {
        this.number = number;
        this.totalCount = totalCount;
        this.assignedCount = assignedCount;
        this.remainCount = remainCount;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    /**
     * Appends one map per call; for example, addRangeDate(b, e, 10) adds {beginDate: b, endDate:
     * e, count: 10} after the ranges already added.
     */
    public void addRangeDate(Object beginDate, Object endDate, int count) {
        Map<String, Object> range = new HashMap<>(4);
        range.put("beginDate", beginDate);
        range.put("endDate", endDate);
        range.put("count", count);
        rangeDates.add(range);
    }

    public String getNumber() {
        return number;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getAssignedCount() {
        return assignedCount;
    }

    public void setAssignedCount(int assignedCount) {
        this.assignedCount = assignedCount;
    }

    public int getRemainCount() {
        return remainCount;
    }

    public void setRemainCount(int remainCount) {
        this.remainCount = remainCount;
    }

    public Object getBeginDate() {
        return beginDate;
    }

    public Object getEndDate() {
        return endDate;
    }

    /**
     * Returns the live list, so changes made through it alter this object.
     */
    public List<Map<String, Object>> getRangeDates() {
        return rangeDates;
    }
}
