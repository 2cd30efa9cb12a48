/*
 * Collects everything about one license check so it can be serialized and sent on as a unit. Each
 * instance gets a fresh random trace id and the creation time. It captures only the current user's
 * id, not the RequestContext, so it carries no request state. Callers then set the app, object and
 * cancel message, and append details through addLog in order. The id has no default and is set
 * only through setId.
 */
package kd.bos.license.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;

/**
 * 一次许可校验的日志（lic_licchecklog），校验过程中逐条加入明细，拒绝时经消息队列交给 LicConsumer
 */
public class LicenseCheckLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    /**
     * 标识本次校验
     */
    private String traceID;

    private Date checkTime;

    private Long checkUserID;

    private String bizAppId;

    private String bizObjId;

    private String cancelMessage;

    /**
     * 按加入顺序
     */
    private Set<LicenseCheckLogDetail> logs = new LinkedHashSet<>();

    /**
     * 校验时间取创建时刻，校验用户取当前用户
     */
    public LicenseCheckLog() {
        this.traceID = UUID.randomUUID().toString();
        this.checkTime = new Date();
        RequestContext ctx = RequestContext.get();
        // Without a RequestContext, for example off a request thread, checkUserID stays null.
        if (ctx != null) {
            this.checkUserID = ctx.getCurrUserId();
        }
    }

    /**
     * Each call adds a new entry, even for a message and level already logged, because
     * LicenseCheckLogDetail has no equals or hashCode.
     */
    public void addLog(String message, String level) {
        logs.add(new LicenseCheckLogDetail(message, level));
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTraceID() {
        return traceID;
    }

    public Date getCheckTime() {
        return checkTime;
    }

    public Long getCheckUserID() {
        return checkUserID;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getBizObjId() {
        return bizObjId;
    }

    public void setBizObjId(String bizObjId) {
        this.bizObjId = bizObjId;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public Set<LicenseCheckLogDetail> getLogs() {
        return logs;
    }
}
