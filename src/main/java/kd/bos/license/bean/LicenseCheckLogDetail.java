/*
 * Immutable message and level pair, fixed at construction. It is Serializable so LicenseCheckLog's
 * set can be serialized with it.
 */
package kd.bos.license.bean;

import java.io.Serializable;

/**
 * 许可校验日志的一条明细
 */
public class LicenseCheckLogDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private String message;

    private String level;

    public LicenseCheckLogDetail(String message, String level) {
        this.message = message;
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public String getLevel() {
        return level;
    }
}
