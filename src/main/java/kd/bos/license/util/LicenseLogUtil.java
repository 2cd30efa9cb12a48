/*
 * Publishes license logs to the "base"/"license_service" queue, where LicConsumer stores each kind
 * by its type: a LicenseSyncLog, a List of LicenseAssignLog, a LicenseCheckLog or a LicenseUseLog.
 * A failed publish is logged and not passed on, like the service's own publishing.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.bean.LicenseCheckLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.bean.LicenseUseLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

public class LicenseLogUtil {

    private static final Log LOG = LogFactory.getLog(LicenseLogUtil.class);

    public static void addLicSyncLog(LicenseSyncLog log) {
        publish(log);
    }

    public static void addLicCheckLog(LicenseCheckLog log) {
        publish(log);
    }

    public static void addLicUseLog(LicenseUseLog log) {
        publish(log);
    }

    /**
     * Sent as one list, the form LicConsumer takes for assignment logs.
     */
    public static void addAssignLogs(List<LicenseAssignLog> logs) {
        if (logs == null || logs.isEmpty()) {
            return;
        }
        publish(new ArrayList<>(logs));
    }

    private static void publish(Object message) {
        if (message == null) {
            return;
        }
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("base", "license_service");
        try {
            publisher.publish(message);
        } catch (Exception e) {
            LOG.error("LicenseLogUtil.publish error.", e);
        } finally {
            publisher.close();
        }
    }
}
