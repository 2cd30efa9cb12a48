/*
 * Header of one sync run. The operation time is taken at creation and the operator is the current
 * user's id. Callers set the operation, description, success and pkId, then append details to the
 * live list from getLogs. The list and its LicenseSyncDetailLog items are all Serializable, so the
 * whole log can be serialized as one object.
 */
package kd.bos.license.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;

/**
 * 许可同步日志（lic_licensesynclog），经消息队列交给 LicConsumer；明细由调用方加入 getLogs()
 */
public class LicenseSyncLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long pkId;

    private String operation;

    private String description;

    private Date operationDate;

    private Long operator;

    private boolean success;

    /**
     * 同步对比结果
     */
    private String compare;

    /**
     * An ArrayList, so details keep their order and duplicates are kept.
     */
    private List<LicenseSyncDetailLog> logs = new ArrayList<>();

    /**
     * 操作时间取创建时刻，操作者取当前用户
     */
    public LicenseSyncLog() {
        this.operationDate = new Date();
        RequestContext ctx = RequestContext.get();
        // With no RequestContext the operator stays null.
        if (ctx != null) {
            this.operator = ctx.getCurrUserId();
        }
    }

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getOperationDate() {
        return operationDate;
    }

    public Long getOperator() {
        return operator;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCompare() {
        return compare;
    }

    public List<LicenseSyncDetailLog> getLogs() {
        return logs;
    }
}
