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
     * LicConsumer 按用户时区的当天记录，不读此值
     */
    private Date useDate;

    public LicenseUseLog(Long id, Long groupId, Long userId, Date useDate) {
        this.id = id;
        this.groupId = groupId;
        this.userId = userId;
        this.useDate = useDate;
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
