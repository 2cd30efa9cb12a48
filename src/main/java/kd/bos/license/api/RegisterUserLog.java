/*
 * Mutable entry for the registered-user log, with setters for an operation name, a description, a
 * time and a user id; ILicenseService.addLog accepts it. Being Serializable with a fixed
 * serialVersionUID, it can be written out and read back while its fields stay compatible.
 */
package kd.bos.license.api;

import java.io.Serializable;
import java.util.Date;

/**
 * 注册用户日志（lic_reguserlog）
 */
public class RegisterUserLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private String optName;

    private String opDescription;

    private Date opTime;

    private Long userID;

    public String getOptName() {
        return optName;
    }

    public void setOptName(String optName) {
        this.optName = optName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }
}
