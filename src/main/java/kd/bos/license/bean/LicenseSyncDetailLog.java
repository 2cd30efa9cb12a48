/*
 * Mutable bean for one line of a sync log: who it concerns (user, phone, email), the operation and
 * description, a log type, and whether it succeeded with a reason. Every field is set separately
 * and none is checked. It is Serializable so it can travel inside LicenseSyncLog's list.
 */
package kd.bos.license.bean;

import java.io.Serializable;

/**
 * 许可同步日志明细（lic_licensesyncdetail）
 */
public class LicenseSyncDetailLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private String user;

    private String phone;

    private String email;

    /**
     * A primitive boolean that defaults to false, so a detail whose setSuccess(true) was never
     * called reads as a failure.
     */
    private boolean success;

    private String reason;

    private String operation;

    private String description;

    private String logType;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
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

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }
}
