/*
 * Immutable pair of an id and a message, both fixed at construction; addUserGroupById and
 * deleteUserGroupById of ILicenseService answer lists of it.
 */
package kd.bos.license.api.bean;

/**
 * 一个用户分配或释放许可失败的原因
 */
public class LicenseError {

    /**
     * 失败的用户id
     */
    private Long id;

    private String message;

    public LicenseError(Long id, String message) {
        this.id = id;
        this.message = message;
    }

    public Long getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
