/*
 * Mutable bean for one user uploaded to the license cloud: identifiers, contact and profile
 * fields, status flags, and the license groups held, given as one prod_group string, a map of
 * ProductGroup and a per-instance list. ILicenseService.getCloudUserInfo produces these beans, and
 * UpdateLicGroupUser posts them in batches under the body key users. The int fields default to 0
 * and the object fields to null when not set.
 */
package kd.bos.license.api.bean;

import java.util.List;
import java.util.Map;

/**
 * 上传到云端的注册用户；属性名即云端接口的字段名
 */
public class CloudUserInfo {

    private long uid;

    /**
     * UpdateLicGroupUser.markSent treats this value as the bos_user number; a blank value leaves
     * that user's assignment rows unmarked after an accepted upload.
     */
    private String mid;

    private String phone;

    private String email;

    private String name;

    private String birthday;

    private int gender;

    /**
     * Copied into the user field of the sync detail log, next to phone and email. The accessors
     * keep the underscore, so by the JavaBeans naming rule the property name is erp_account, and
     * renaming the accessors changes that name.
     */
    private String erp_account;

    private String department;

    private String idno;

    private int status;

    private int is_delete;

    private int is_remove_network;

    private String prod_group;

    /**
     * Each ProductGroup value holds a group number and a valid flag that stays false until it is
     * set.
     */
    private Map<String, ProductGroup> mpGroups;

    /**
     * 每个产品实例一项：prod_inst_code、prod_group
     */
    private List<Map<String, String>> instDetail;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getErp_account() {
        return erp_account;
    }

    public void setErp_account(String erp_account) {
        this.erp_account = erp_account;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getIdno() {
        return idno;
    }

    public void setIdno(String idno) {
        this.idno = idno;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIs_delete() {
        return is_delete;
    }

    public void setIs_delete(int is_delete) {
        this.is_delete = is_delete;
    }

    public int getIs_remove_network() {
        return is_remove_network;
    }

    public void setIs_remove_network(int is_remove_network) {
        this.is_remove_network = is_remove_network;
    }

    public String getProd_group() {
        return prod_group;
    }

    public void setProd_group(String prod_group) {
        this.prod_group = prod_group;
    }

    public Map<String, ProductGroup> getMpGroups() {
        return mpGroups;
    }

    public void setMpGroups(Map<String, ProductGroup> mpGroups) {
        this.mpGroups = mpGroups;
    }

    public List<Map<String, String>> getInstDetail() {
        return instDetail;
    }

    public void setInstDetail(List<Map<String, String>> instDetail) {
        this.instDetail = instDetail;
    }
}
