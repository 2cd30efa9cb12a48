/*
 * Immutable notice made of a type, an end date, a message and a title, all fixed by the
 * constructor; ILicenseGrayService.getExpiringGrayFeatureNotice answers it.
 */
package kd.bos.license.api.bean;

import java.util.Date;

/**
 * 灰度许可到期提醒
 */
public class LicenseGrayNotice {

    /**
     * The constructor stores the given type without a null check, so getNoticeType may also answer
     * null.
     */
    public enum NoticeType {
        NO_NOTICE,
        EXPIRED,
        UNEXPIRED
    }

    private NoticeType noticeType;

    private Date endDate;

    private String message;

    private String title;

    public LicenseGrayNotice(NoticeType noticeType, Date endDate, String message, String title) {
        this.noticeType = noticeType;
        this.endDate = endDate;
        this.message = message;
        this.title = title;
    }

    public NoticeType getNoticeType() {
        return noticeType;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }
}
