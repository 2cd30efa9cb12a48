/*
 * Mutable progress record of the registered-user upload: a running flag, the counts done and in
 * total, success and in-progress flags for update and download, and a message for each.
 * ILicenseService.updateUploadRegUserProgress takes its first seven values in the order of the
 * full constructor.
 */
package kd.bos.license.api.bean;

/**
 * 上传注册用户的进度，以 JSON 存于缓存
 */
public class SyncLicenseProgressInfo {

    private boolean inSync;

    /**
     * For the matching argument, UpdateLicGroupUser passes the number of users accepted so far.
     * With 1200 users and batches of 500 that is 0, then 500, 1000 and 1200, and the count stops
     * rising at the first failed batch.
     */
    private int hasSyncNum;

    private int syncTotal;

    /**
     * For the matching argument, UpdateLicGroupUser passes false while running and, in its final
     * call, true only when no batch failed.
     */
    private boolean updateSuccess;

    private boolean downloadSuccess;

    private boolean inUpdate;

    private boolean inDownload;

    private String downloadMsg;

    private String updateMsg;

    /**
     * 供 JSON 反序列化
     */
    public SyncLicenseProgressInfo() {
    }

    /**
     * Both messages come last, and updateUploadRegUserProgress has no message arguments.
     */
    public SyncLicenseProgressInfo(boolean inSync, int hasSyncNum, int syncTotal, boolean updateSuccess,
            boolean downloadSuccess, boolean inUpdate, boolean inDownload, String downloadMsg, String updateMsg) {
        this.inSync = inSync;
        this.hasSyncNum = hasSyncNum;
        this.syncTotal = syncTotal;
        this.updateSuccess = updateSuccess;
        this.downloadSuccess = downloadSuccess;
        this.inUpdate = inUpdate;
        this.inDownload = inDownload;
        this.downloadMsg = downloadMsg;
        this.updateMsg = updateMsg;
    }

    public boolean isInSync() {
        return inSync;
    }

    public void setInSync(boolean inSync) {
        this.inSync = inSync;
    }

    public int getHasSyncNum() {
        return hasSyncNum;
    }

    public void setHasSyncNum(int hasSyncNum) {
        this.hasSyncNum = hasSyncNum;
    }

    public int getSyncTotal() {
        return syncTotal;
    }

    public void setSyncTotal(int syncTotal) {
        this.syncTotal = syncTotal;
    }

    public boolean isUpdateSuccess() {
        return updateSuccess;
    }

    public void setUpdateSuccess(boolean updateSuccess) {
        this.updateSuccess = updateSuccess;
    }

    public boolean isDownloadSuccess() {
        return downloadSuccess;
    }

    public void setDownloadSuccess(boolean downloadSuccess) {
        this.downloadSuccess = downloadSuccess;
    }

    public boolean isInUpdate() {
        return inUpdate;
    }

    public void setInUpdate(boolean inUpdate) {
        this.inUpdate = inUpdate;
    }

    public boolean isInDownload() {
        return inDownload;
    }

    public void setInDownload(boolean inDownload) {
        this.inDownload = inDownload;
    }

    public String getDownloadMsg() {
        return downloadMsg;
    }

    public void setDownloadMsg(String downloadMsg) {
        this.downloadMsg = downloadMsg;
    }

    public String getUpdateMsg() {
        return updateMsg;
    }

    public void setUpdateMsg(String updateMsg) {
        this.updateMsg = updateMsg;
    }
}
