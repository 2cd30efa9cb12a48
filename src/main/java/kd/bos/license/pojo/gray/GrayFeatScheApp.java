/*
 * Describes an app in a gray feature scheme by its number, with two flags telling whether it is on
 * sale and whether it is blacklisted; both flags start false and their getters use the get prefix.
 */
package kd.bos.license.pojo.gray;

/**
 * 灰度特性方案中的应用
 */
public class GrayFeatScheApp {

    private String appNum;

    /**
     * 已上市销售
     */
    private boolean onSale;

    /**
     * 列入黑名单
     */
    private boolean black;

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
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
