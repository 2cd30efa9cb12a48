/*
 * Uploads the platform users and their license groups to the license cloud. The users come from
 * ILicenseService.getCloudUserInfo; they are posted in batches to NextCloud.CLOUD_URL, signed with
 * the client id and secret. The assignment rows of each accepted batch are marked synced
 * (fsyncstatus '2' becomes '1') and linked to the sync log (fsynclogid); one sync log with a detail
 * per user sent is written, and the upload progress is kept up to date.
 */
package kd.bos.license;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.TransferUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.HttpClientUtils;

public class UpdateLicGroupUser {

    private static final Log LOG = LogFactory.getLog(UpdateLicGroupUser.class);

    private static final int BATCH_SIZE = 500;

    /**
     * Answers "success", "msg" (the reason of a failure), "total" (users to send) and "syncNum"
     * (users accepted by the cloud). With isTest true the users are only counted: nothing is sent
     * or marked.
     */
    public Map<String, Object> synUserToCloud(boolean isTest) {
        Map<String, Object> result = new HashMap<>(4);
        ILicenseService service = ServiceFactory.getService(ILicenseService.class);
        List<CloudUserInfo> users = service.getCloudUserInfo();
        int total = users.size();
        result.put("total", total);
        if (isTest || total == 0) {
            result.put("success", true);
            result.put("syncNum", 0);
            return result;
        }
        String operation = ResManager.loadKDString("上传注册用户", "LicenseServiceImpl_59", "bos-mservice-license", new Object[0]);
        LicenseSyncLog syncLog = new LicenseSyncLog();
        syncLog.setPkId(DB.genGlobalLongId());
        syncLog.setOperation(operation);
        String error = null;
        int syncNum = 0;
        service.updateUploadRegUserProgress(true, 0, total, false, false, false, false);
        try {
            for (int i = 0; i < total && error == null; i += BATCH_SIZE) {
                List<CloudUserInfo> batch = users.subList(i, Math.min(total, i + BATCH_SIZE));
                try {
                    error = send(batch);
                } catch (Exception e) {
                    LOG.error("UpdateLicGroupUser.synUserToCloud send error.", e);
                    error = String.valueOf(e.getMessage());
                }
                for (CloudUserInfo user : batch) {
                    LicenseSyncDetailLog detail = new LicenseSyncDetailLog();
                    detail.setUser(user.getErp_account());
                    detail.setPhone(user.getPhone());
                    detail.setEmail(user.getEmail());
                    detail.setLogType("1");
                    detail.setOperation(operation);
                    detail.setSuccess(error == null);
                    detail.setReason(error);
                    syncLog.getLogs().add(detail);
                }
                if (error == null) {
                    markSent(batch, syncLog.getPkId());
                    syncNum += batch.size();
                    service.updateUploadRegUserProgress(true, syncNum, total, false, false, false, false);
                }
            }
        } finally {
            service.updateUploadRegUserProgress(false, syncNum, total, error == null, false, false, false);
        }
        syncLog.setSuccess(error == null);
        syncLog.setDescription(error == null ? String.valueOf(syncNum) : error);
        service.addLicSyncLog(syncLog);
        result.put("success", error == null);
        result.put("msg", error);
        result.put("syncNum", syncNum);
        return result;
    }

    /**
     * Posts one batch; answers null when the cloud accepts it (errcode 0), else the reason.
     */
    private String send(List<CloudUserInfo> batch) throws Exception {
        if (StringUtils.isBlank(NextCloud.CLOUD_URL) || StringUtils.isBlank(NextCloud.CLIENT_ID) || StringUtils.isBlank(NextCloud.CLIENT_SECRET)) {
            return "the cloud settings (system properties cloud.server.url, cloud.client.id, cloud.client.secret) are not set";
        }
        long timeStamp = System.currentTimeMillis();
        String signiture = TransferUtil.sha1(NextCloud.CLIENT_ID + NextCloud.CLIENT_SECRET + timeStamp);
        String url = NextCloud.CLOUD_URL + "clouderp/account/users/sync?client_id=" + URLEncoder.encode(NextCloud.CLIENT_ID, StandardCharsets.UTF_8)
                + "&timestamp=" + timeStamp + "&signiture=" + signiture;
        Map<String, String> header = new HashMap<>(2);
        header.put("Content-Type", "application/json");
        Map<String, Object> body = new HashMap<>(2);
        body.put("users", batch);
        String returnValue = HttpClientUtils.post(url, header, body);
        LOG.info("UpdateLicGroupUser.send : url=" + url + ",returnValue=" + returnValue);
        if (StringUtils.isBlank(returnValue)) {
            return "the cloud gave no answer";
        }
        JSONObject returnMap = JSON.parseObject(returnValue);
        if (!"0".equals(String.valueOf(returnMap.get("errcode")))) {
            return "errcode " + returnMap.get("errcode") + ": " + returnMap.get("description");
        }
        return null;
    }

    /**
     * Links the assignment rows of the sent users (found by user number) to the sync log and
     * marks the pending ones synced.
     */
    private void markSent(List<CloudUserInfo> batch, Long syncLogId) {
        List<String> numbers = new ArrayList<>(batch.size());
        for (CloudUserInfo user : batch) {
            if (StringUtils.isNotBlank(user.getMid())) {
                numbers.add(user.getMid());
            }
        }
        if (numbers.isEmpty()) {
            return;
        }
        DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user", "id", new QFilter[]{new QFilter("number", "in", numbers)});
        if (userCol == null || userCol.isEmpty()) {
            return;
        }
        List<Object> params = new ArrayList<>(userCol.size() + 1);
        params.add(syncLogId);
        StringBuilder in = new StringBuilder();
        for (Object o : userCol) {
            in.append(in.length() == 0 ? "?" : ",?");
            params.add(((DynamicObject) o).getLong("id"));
        }
        DB.execute(DBRoute.base, "update t_lic_userlicensegroup set fsynclogid = ?, "
                + "fsyncstatus = case when fsyncstatus = '2' then '1' else fsyncstatus end where fuserid in (" + in + ")", params.toArray());
    }
}
