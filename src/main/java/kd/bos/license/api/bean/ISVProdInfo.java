/*
 * Mutable holder of one ISV number, with a plain getter and setter.
 */
package kd.bos.license.api.bean;

/**
 * 许可中的ISV产品
 */
public class ISVProdInfo {

    private String isvNumber;

    public String getIsvNumber() {
        return isvNumber;
    }

    public void setIsvNumber(String isvNumber) {
        this.isvNumber = isvNumber;
    }
}
