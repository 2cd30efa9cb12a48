/*
 * Serializable record of one license assignment change: when it happened, who acted, which user
 * and group it concerned, a description and a status flag, plus two int codes. Everything except
 * the two codes is fixed at construction, and ILicenseService.addAssignLogs takes lists of these
 * records.
 */
package kd.bos.license.api;

import java.io.Serializable;
import java.util.Date;

/**
 * 许可分配日志，经消息队列交给 LicConsumer 存入 lic_assignlog
 */
public class LicenseAssignLog implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private Date opTime;

    /**
     * 操作者
     */
    private Long userID;

    /**
     * 被分配用户
     */
    private Long assignUserID;

    private String opDescription;

    /**
     * 许可来源，如 AddUserLicGroupThread 的 1（按权限）、5（全员分组）
     */
    private int operateType;

    /**
     * 0 分配，1 释放
     */
    private int operate;

    private Long groupID;

    private boolean status;

    /**
     * Leaves operateType and operate at 0; set them afterwards through the setters or use the
     * eight-argument constructor.
     */
    public LicenseAssignLog(Date opTime, Long userID, Long assignUserID, String opDescription, Long groupID, boolean status) {
        this.opTime = opTime;
        this.userID = userID;
        this.assignUserID = assignUserID;
        this.opDescription = opDescription;
        this.groupID = groupID;
        this.status = status;
    }

    /**
     * Delegates the six shared fields to the shorter constructor, then sets the two codes.
     */
    public LicenseAssignLog(Date opTime, Long userID, Long assignUserID, String opDescription, int operateType, int operate,
            Long groupID, boolean status) {
        this(opTime, userID, assignUserID, opDescription, groupID, status);
        this.operateType = operateType;
        this.operate = operate;
    }

    public Date getOpTime() {
        return opTime;
    }

    public Long getUserID() {
        return userID;
    }

    public Long getAssignUserID() {
        return assignUserID;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public int getOperateType() {
        return operateType;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public int getOperate() {
        return operate;
    }

    public void setOperate(int operate) {
        this.operate = operate;
    }

    public Long getGroupID() {
        return groupID;
    }

    public boolean isStatus() {
        return status;
    }
}
