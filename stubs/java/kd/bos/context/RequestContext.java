/*
 * Stand-in for the host platform: the context of the current request. The host (an example, a
 * test) makes one with new RequestContext() and the setters, then calls RequestContext.set(ctx)
 * on the thread that serves the call.
 */
package kd.bos.context;

import kd.bos.cache.ThreadCache;
import kd.bos.lang.Lang;
import kd.bos.login.enums.HtmlTypeEnum;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId;
    private long orgId;
    private String tenantId;
    private String accountId;
    private Lang lang = Lang.zh_CN;
    private String client;
    private String loginIP;
    private HtmlTypeEnum htmlType;

    public static RequestContext get() {
        return CURRENT.get();
    }

    /**
     * Starts a request on this thread: sets the context (null clears it) and empties the thread
     * cache of the previous request.
     */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
        ThreadCache.clear();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Lang getLang() {
        return lang;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public HtmlTypeEnum getHtmlType() {
        return htmlType;
    }

    public void setHtmlType(HtmlTypeEnum htmlType) {
        this.htmlType = htmlType;
    }
}
