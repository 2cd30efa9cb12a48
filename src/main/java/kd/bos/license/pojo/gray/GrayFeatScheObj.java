/*
 * Describes a business object in a gray feature scheme: its entity number, the number and id of
 * its app, and two flags for being on sale and being blacklisted. The strings start null and the
 * flags false, the boolean getters use the get prefix, and no setter checks that the app number
 * and app id belong together.
 */
package kd.bos.license.pojo.gray;

/**
 * 灰度特性方案中的业务对象
 */
public class GrayFeatScheObj {

    private String entityNum;

    private String appNum;

    private String appId;

    /**
     * 已上市销售
     */
    private boolean onSale;

    /**
     * 列入黑名单
     */
    private boolean black;

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean getOnSale() {
        return onSale;
    }

    public void setOnSale(boolean onSale) {
        this.onSale = onSale;
    }

    public boolean getBlack() {
        return black;
    }

    public void setBlack(boolean black) {
        this.black = black;
    }
}
