/*
 * Reads license log messages from a message queue and stores each kind in its own entity or table,
 * choosing the branch by the runtime type of the message body. Sync logs are saved as a header
 * plus detail rows in one transaction, and each detail points back to its header through the
 * header's primary key. Assignment logs are saved as a batch, and each successful one raises an
 * event that adds the user to a license group. Check logs are saved with their detail entries, and
 * use logs are recorded once per user, group and day. Most branches first look for an existing
 * record and acknowledge the message if one is found, so a redelivered message does not write the
 * same log twice.
 */
package kd.bos.license.service;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.bean.LicenseCheckLog;
import kd.bos.license.bean.LicenseCheckLogDetail;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.bean.LicenseUseLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

public class LicConsumer implements MessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(LicConsumer.class);

    /**
     * Entity keys for the sync header and its detail rows; both are created through
     * BusinessDataServiceHelper.
     */
    private static final String SYNC_LOG_ENTITY = "lic_licensesynclog";
    private static final String SYNC_DETAIL_ENTITY = "lic_licensesyncdetail";
    private static final String FIELD_ID = "id";
    private static final String FIELD_OPERATION = "operation";

    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_OPERATE_DATE = "operatedate";
    private static final String FIELD_OPERATOR = "operator";
    private static final String FIELD_SUCCESS = "success";
    private static final String FIELD_COMPARE = "compare";
    private static final String FIELD_PHONE = "phone";
    private static final String FIELD_EMAIL = "email";

    /**
     * Holds the same key as FIELD_SUCCESS because the header entity and the detail entity both
     * name this column "success".
     */
    private static final String FIELD_DETAIL_SUCCESS = "success";
    private static final String FIELD_REASON = "reason";
    private static final String FIELD_LOG_TYPE = "logtype";
    private static final String FIELD_TASK_ID = "taskid";
    private static final String FIELD_USER = "user";

    /**
     * The branches are tested in order, and each one returns when it matches. A body that matches
     * none falls through to the discard at the end.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        // An empty body cannot be stored, so it is acknowledged as handled instead of being
        // discarded.
        if (null == body) {
            acker.ack(messageId);
            return;
        }
        // 如果消息是LicenseSyncLog实例
        if (body instanceof LicenseSyncLog) {
            LicenseSyncLog syncLog = (LicenseSyncLog) body;
            DynamicObject logData = BusinessDataServiceHelper.newDynamicObject(SYNC_LOG_ENTITY);
            // 操作
            String operation = syncLog.getOperation();
            // 描述
            String description = syncLog.getDescription();
            // 操作时间
            Date operateDate = syncLog.getOperationDate();
            // 操作者
            Long operator = syncLog.getOperator();
            // 成功
            boolean success = syncLog.isSuccess();
            // 同步对比结果
            String compare = syncLog.getCompare();
            //主键
            Long id = syncLog.getPkId();

            LOGGER.info(FIELD_OPERATION + ":" + operation + "," + FIELD_DESCRIPTION + ":" + description + "," + FIELD_OPERATE_DATE + ":"
                    + operateDate + "," + FIELD_OPERATOR + ":" + operator
                    + FIELD_SUCCESS + ":" + success + FIELD_COMPARE + ":" + compare+FIELD_ID+":"+id);
            // The message's primary key is copied only when it is present, so the saved header
            // gets the same id that the existence check below looks up.
            if (null != id) {
                logData.set(FIELD_ID, id);
            }
            logData.set(FIELD_OPERATION, operation);
            logData.set(FIELD_DESCRIPTION, description);
            logData.set(FIELD_OPERATE_DATE, operateDate);
            logData.set(FIELD_OPERATOR, operator);
            // Success is stored as text, not as a boolean: true becomes "1" and false becomes "0".
            logData.set(FIELD_SUCCESS, success ? "1" : "0");
            logData.set(FIELD_COMPARE, compare);
            // If a header with this id already exists, for example from a resent message, the
            // message is acknowledged and nothing is saved and no event is raised.
            boolean exists = QueryServiceHelper.exists(SYNC_LOG_ENTITY, new QFilter[]{new QFilter(FIELD_ID, "=", id)});
            if(exists){
                acker.ack(messageId);
                return;
            }

            Map<String, Object> params = new HashMap<>(2);

            // The event is raised before the transaction opens, so it has already fired even if
            // the saves below roll back.
            EventServiceHelper.triggerEventSubscribe("lic_sync_license", SerializationUtils.toJsonString(params));

            DynamicObject[] dataObjects = new DynamicObject[]{logData};
            // 开启事务
            try (TXHandle txh = TX.required()) {
                try {
                    // The header is saved first so that logData.getPkValue() can be copied into
                    // each detail row's task id.
                    SaveServiceHelper.save(dataObjects);
                    // 同步日志明细表
                    List<LicenseSyncDetailLog> detailLogs = syncLog.getLogs();
                    // A sync log with no details saves only the header row.
                    if (detailLogs != null && !detailLogs.isEmpty()) {
                        DynamicObject[] detailData = new DynamicObject[detailLogs.size()];
                        int i = 0;
                        for (LicenseSyncDetailLog log : detailLogs) {
                            DynamicObject detailLog = BusinessDataServiceHelper.newDynamicObject(SYNC_DETAIL_ENTITY);

                            detailLog.set(FIELD_USER, log.getUser());
                            detailLog.set(FIELD_PHONE, log.getPhone());
                            detailLog.set(FIELD_EMAIL, log.getEmail());
                            detailLog.set(FIELD_DETAIL_SUCCESS, log.isSuccess() ? "1" : "0");
                            detailLog.set(FIELD_REASON, log.getReason());
                            detailLog.set(FIELD_OPERATION, log.getOperation());
                            detailLog.set(FIELD_DESCRIPTION, log.getDescription());

                            detailLog.set(FIELD_LOG_TYPE, log.getLogType());
                            // This links the detail row to its header; without it the detail row
                            // would not point back to its sync log.
                            detailLog.set(FIELD_TASK_ID, logData.getPkValue());
                            detailData[i++] = detailLog;
                        }
                        SaveServiceHelper.save(detailData);
                        LOGGER.info("LicConsumer.onMessage, save LicenseSyncLog success");
                    }
                } catch (Exception e) {
                    // 事务回滚
                    txh.markRollback();
                    LOGGER.info("LicConsumer.onMessage, 保存许可日志出错: " + e.getMessage());

                    acker.discard(messageId);
                }
            }
            return;
        }
        // 如果消息是LicenseAssignLog实例
        if (body instanceof List) {
            try {
                List<LicenseAssignLog> logs = (List<LicenseAssignLog>) body;
                List<DynamicObject> list = new ArrayList<>(logs.size());
                // Only the first log in the list is checked for duplicates. If that log already
                // exists, the whole message is acknowledged and none of its logs are saved.
                boolean first = true;
                for (LicenseAssignLog log : logs) {
                    DynamicObject assignLog = BusinessDataServiceHelper.newDynamicObject("lic_assignlog");
                    // 被分配用户
                    Long userID = log.getAssignUserID();
                    // 许可组
                    Long licenseGroup = log.getGroupID();
                    // 成功
                    boolean success = log.isStatus();
                    // 操作者
                    Long opUser = log.getUserID();
                    // 操作时间
                    Date opTime = log.getOpTime();
                    // opTimeSeconds is the op time in whole seconds. For example, 5,500 ms gives 5, and
                    // the filter then matches 5,500, 5,000 or 6,000 ms. This way a stored time
                    // whose milliseconds were truncated, or rounded up to the next second, still
                    // counts as the same record.
                    long opTimeSeconds = opTime.getTime() / 1000;
                    // The three filters are combined with AND: the same assigned user, the same
                    // group, and any one of the three candidate times.
                    if (first && QueryServiceHelper.exists("lic_assignlog",
                            new QFilter[] { new QFilter("assignuser", "=", userID), new QFilter("group", "=", licenseGroup), new QFilter("optime", "=", opTime).or("optime", "=", new Date(opTimeSeconds * 1000)).or("optime", "=", new Date((opTimeSeconds + 1) * 1000)) })) {
                        acker.ack(messageId);
                        return;
                    }
                    first = false;
                    // The event fires once for each successful log, inside the loop and before the
                    // batch save. A later failure therefore does not undo events that have already
                    // fired.
                    if (success) {
                        Map<String, Object> params = new HashMap<>(2);
                        params.put("userId", userID);
                        params.put("groupId", licenseGroup);
                        // 触发事件订阅，添加用户许可组
                        EventServiceHelper.triggerEventSubscribe("lic_userlicensegroup_add", SerializationUtils.toJsonString(params));
                    }

                    assignLog.set("opuser", opUser);
                    assignLog.set("optime", opTime);
                    assignLog.set("assignuser", userID);
                    assignLog.set("group", licenseGroup);
                    // Unlike the sync branch, the status here is stored as a boolean rather than
                    // as "1"/"0" text.
                    assignLog.set("status", success);
                    assignLog.set("description", log.getOpDescription());
                    assignLog.set("operate", log.getOperate());
                    assignLog.set("operatetype", log.getOperateType());
                    list.add(assignLog);
                }
                // All assignment logs are saved in a single call after the loop. An exception
                // anywhere in the loop or in the save discards the whole message.
                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                LOGGER.info("LicConsumer.onMessage, save LicenseAssignLog success");
            } catch (Exception e) {
                LOGGER.info("LicConsumer.onMessage, 保存许可日志出错: " + e.getMessage());

                acker.discard(messageId);
            }
            return;
        }
        // 如果消息是LicenseCheckLog实例
        if (body instanceof LicenseCheckLog) {
            LicenseCheckLog log = (LicenseCheckLog) body;
            Long licenseCheckId = log.getId();
            // The duplicate check uses the check log's own id, which is also set as the primary
            // key below.
            boolean exists = QueryServiceHelper.exists("lic_licchecklog", new QFilter[]{new QFilter(FIELD_ID, "=", licenseCheckId)});
            if(exists){
                acker.ack(messageId);
                return;
            }

            // The object is built directly from the cached entity type, and its primary key is
            // taken from the message.
            DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("lic_licchecklog"));
            dynamicObject.set(FIELD_ID, licenseCheckId);
            dynamicObject.set("traceid", log.getTraceID());
            dynamicObject.set("checktime", log.getCheckTime());
            dynamicObject.set("user", log.getCheckUserID());
            dynamicObject.set("bizapp", log.getBizAppId());
            dynamicObject.set("bizobject", log.getBizObjId());
            dynamicObject.set("cancelmessage", log.getCancelMessage());
            // Detail lines are stored as rows of the "entryentity" collection on the check log,
            // not as separate entities. Each row is created from that collection's row type.
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            DynamicObjectType dynamicObjectType = entryentity.getDynamicObjectType();
            Set<LicenseCheckLogDetail> details = log.getLogs();
            // The details come from a Set, so the order of the entry rows follows the Set's
            // iteration order.
            for (LicenseCheckLogDetail licenseCheckLogDetail : details) {
                DynamicObject entryRow = new DynamicObject(dynamicObjectType);
                entryRow.set("message",licenseCheckLogDetail.getMessage());
                entryRow.set("level",licenseCheckLogDetail.getLevel());
                entryentity.add(entryRow);
            }

            // The header and its entry rows are saved together in one call.
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            return;
        }
        //用户使用记录
        if (body instanceof LicenseUseLog) {
            LicenseUseLog log = (LicenseUseLog) body;
            Long licenseUseLogId = log.getId();
            Long groupId = log.getGroupId();
            Long userId = log.getUserId();
            // The usage date is midnight of today in the user's own time zone, not the server's.
            // So the same moment can count toward different days for users in different zones.
            Timestamp ts = Timestamp.valueOf(LocalDate.now(TimeServiceHelper.getUserTimeZone(userId).getTimeZone().toZoneId()).atStartOfDay());
            try {
                // The callback returns true if any row exists for this day, group and user.
                boolean exist = DB.query(DBRoute.basedata, "select 1 from t_lic_licuselog where fusedate=? and fgroupid=? and fuserid=?", new Object[]{ts, groupId, userId}, rs -> {
                    return rs.next();
                });
                if (!exist) {
                    // A new row is inserted only when none exists, using the message's id as the
                    // primary key. This keeps at most one use record per user, group and day.
                    DB.execute(DBRoute.basedata, "insert into t_lic_licuselog (fid,fusedate,fgroupid,fuserid) values (?,?,?,?)", new Object[]{licenseUseLogId, ts, groupId, userId});
                }
            } catch (Exception e) {
                // Any failure in the check or the insert is logged at debug level and swallowed,
                // with the log text treating it as a duplicate insert. The message is not
                // discarded in this case.
                LOGGER.debug("重复插入，忽略", e);
            }
            return;
        }
        // A body of an unrecognised type is logged and discarded.
        LOGGER.info("LicConsumer.onMessage, 传入参数类型不是日志信息。");
        acker.discard(messageId);
    }
}
