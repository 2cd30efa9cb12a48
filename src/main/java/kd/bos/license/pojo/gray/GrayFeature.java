/*
 * Holds the trial period of a gray feature as a begin and an end date; nothing checks that either
 * is set or that begin comes before end.
 */
package kd.bos.license.pojo.gray;

import java.util.Date;

/**
 * 灰度特性的试用期
 */
public class GrayFeature {

    private Date beginDate;

    private Date endDate;

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
