/*
 * Immutable outcome of parsing a control file, with the success flag and the message both fixed by
 * the constructor.
 */
package kd.bos.license.api;

/**
 * 许可控制文件的解析结果
 */
public class LicenseConfigParseResult {

    private boolean success;

    private String message;

    public LicenseConfigParseResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
