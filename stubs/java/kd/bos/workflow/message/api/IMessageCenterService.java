/*
 * Stand-in for the host platform: the message center service.
 */
package kd.bos.workflow.message.api;

public interface IMessageCenterService {

    SmsUsingQuantitySummary getSmsUsingQuantitySummary();
}
