/*
 * Immutable record of one group use by one user. The constructor accepts a date but stores only
 * the id, group id and user id.
 */
package kd.bos.license.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 许可使用记录（t_lic_licuselog），经消息队列交给 LicConsumer
 */
public class LicenseUseLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long groupId;

    private Long userId;

    /**
     * useDate 不保存：LicConsumer 按用户时区记录当天
     */
    public LicenseUseLog(Long id, Long groupId, Long userId, Date useDate) {
        this.id = id;
        this.groupId = groupId;
        this.userId = userId;
    }

    public Long getId() {
        return id;
    }

    public Long getGroupId() {
        return groupId;
    }

    public Long getUserId() {
        return userId;
    }
}
