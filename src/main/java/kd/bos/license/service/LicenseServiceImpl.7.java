/*
 * Implements the license service side of syncing platform users to the license cloud and of
 * phone-based activation. User rows from bos_user are loaded into per-user attribute maps keyed by
 * user id; users without a name in the current language are left out and recorded in the sync log.
 * The static builder turns those maps into CloudUserInfo objects, matching each user's
 * semicolon-separated groups to product instance codes read from the license tables. getActiveCode
 * and verifyCloudCode each send a SHA-1 signed GET request to the cloud, and a successful
 * verification marks the user as activated. The rest checks the Standard license expiry and reads
 * or writes the upload progress kept in LicenseCache.
 */
package kd.bos.license.service;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.NextCloud;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.ProductGroup;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.TransferUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;

/**
 * 许可服务实现类
 */
public class LicenseServiceImpl implements ILicenseService {
    
    /**
     * Entity name used by verifyCloudCode when loading users; the other queries in this class pass
     * the same name as a literal.
     */
    private static final String O8〇oO8〇88 = "bos_user";
    
    /**
     * Shared logger for the static and instance methods; failures are logged here and swallowed
     * rather than thrown.
     */
    private static Log 〇Ooo = LogFactory.getLog(LicenseServiceImpl.class);

    /**
     * Converts the per-user attribute maps into CloudUserInfo objects. productGroupMap is keyed by
     * the user id as a string and may be null. Every user gets one instance-detail entry for each
     * code in prodInstCodes.
     */
    private static List<CloudUserInfo> O8〇oO8〇88(Map<Long, Map<String, Object>> userMap,
        Map<String, Map<String, ProductGroup>> productGroupMap, Set<String> prodInstCodes) {
        // Sized to the input, although skipped users make the result shorter.
        List<CloudUserInfo> infos = new ArrayList<>(userMap.size());

        // Maps each license group number to the product instance code of its license. If a group
        // number appears on several rows, the last row read wins.
        Map<String, String> groupInstMap = DB
            .query(DBRoute.base,
                "select tll.fprodinstcode instcode, tlg.fnumber groupNum from t_lic_license tll inner join t_lic_licensedetail tlld on tll.fid = tlld.fid inner join t_lic_group tlg on tlld.fgroupid = tlg.fid ",
                rs -> {
                    Map<String, String> resultMap = new HashMap<>(32);
                    while (rs.next()) {
                        resultMap.put(rs.getString("groupNum"), rs.getString("instcode"));
                    }
                    return resultMap;
                });

        for (Map.Entry<Long, Map<String, Object>> user : userMap.entrySet()) {
            CloudUserInfo cloudUserInfo = new CloudUserInfo();
            Map<String, Object> objectMap = user.getValue();

            // A user is dropped from the result, not just left partly filled, whenever the phone,
            // number, email, username, name, group or either status entry is missing or null,
            // since each of these checks ends in continue.
            if (!objectMap.containsKey("phone") || objectMap.get("phone") == null) {
                continue;
            }
            cloudUserInfo.setPhone(objectMap.get("phone").toString());

            if (!objectMap.containsKey("number") || objectMap.get("number") == null) {
                continue;
            }
            String mid = objectMap.get("number").toString();
            // The mid stays empty for the number values "0", "null" or blank.
            cloudUserInfo.setMid("");
            if (!"0".equals(mid) && mid != null && mid.trim().length() > 0 && !"null".equals(mid)) {
                cloudUserInfo.setMid(mid);
            }

            Object birthDay = objectMap.get("birthday");
            cloudUserInfo.setBirthday("");
            if (birthDay != null) {
                try {
                    // The birthday is reformatted through its epoch millis as yyyy-MM-dd. If the
                    // value is not a Date, the cast fails, the error is logged and the birthday
                    // stays empty.
                    String d = String.valueOf(((Date)birthDay).getTime());
                    cloudUserInfo
                        .setBirthday(new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(d))));
                } catch (Exception e) {
                    〇Ooo.error("birthday:" + birthDay);
                }
            }

            // The email is set to empty first, so a blank or "null" email is sent as an empty
            // string.
            cloudUserInfo.setEmail("");
            if (!objectMap.containsKey("email") || objectMap.get("email") == null) {
                continue;
            }
            String email = objectMap.get("email").toString();
            if (email != null && email.trim().length() > 0 && !"null".equals(email)) {
                cloudUserInfo.setEmail(email);
            }

            if (!objectMap.containsKey("username") || objectMap.get("username") == null) {
                continue;
            }
            // A blank username falls back to the phone and then to the email; both are already
            // known to be non-null at this point.
            String erpAccount = objectMap.get("username").toString();
            if (StringUtils.isBlank(erpAccount)) {
                erpAccount = objectMap.get("phone").toString();
                if (StringUtils.isBlank(erpAccount)) {
                    erpAccount = objectMap.get("email").toString();
                }
            }
            cloudUserInfo.setErp_account(erpAccount);

            cloudUserInfo.setName("");
            if (!objectMap.containsKey("name") || objectMap.get("name") == null) {
                continue;
            }
            String name = objectMap.get("name").toString();
            if (name != null && name.trim().length() > 0 && !"null".equals(name)) {
                cloudUserInfo.setName(name);
            }

            if (!objectMap.containsKey("isdisenable") || objectMap.get("isdisenable") == null
                || !objectMap.containsKey("isforbidden") || objectMap.get("isforbidden") == null) {
                continue;
            }
            // The local isdisenable takes the map's isforbidden entry, which the loaders fill with
            // the negation of enable, and isforbidden takes the map's isdisenable entry, which
            // holds the user's forbidden flag.
            boolean isdisenable = Boolean.parseBoolean(objectMap.get("isforbidden").toString());
            boolean isforbidden = Boolean.parseBoolean(objectMap.get("isdisenable").toString());
            // A disabled user is sent with status 0 and is_delete 1; otherwise status is 1 and
            // is_delete is 0.
            cloudUserInfo.setStatus(isdisenable ? 0 : 1);
            cloudUserInfo.setIs_delete(isdisenable ? 1 : 0);

            cloudUserInfo.setProd_group("");
            // The loader seeds every map with an empty group entry, so this branch is normally
            // taken. The group is only kept for users who are neither disabled nor forbidden.
            if (objectMap.containsKey("group") || objectMap.get("group") != null) {
                String group = objectMap.get("group").toString();
                if (group != null && group.trim().length() > 0 && !"null".equals(group) && !isdisenable && !isforbidden) {
                    cloudUserInfo.setProd_group(group);
                }
            } else {
                continue;
            }

            // mpGroups stays null unless productGroupMap has an entry for this user id and the
            // user is active on both flags.
            Map<String, ProductGroup> groupMap = null;
            cloudUserInfo.setMpGroups(groupMap);
            if (productGroupMap != null) {
                Long fid = (Long)user.getKey();
                groupMap = productGroupMap.get(fid.toString());
                if (groupMap != null && !isdisenable && !isforbidden) {
                    cloudUserInfo.setMpGroups(groupMap);
                }
            }

            // Groups are bucketed per instance code and joined with ";". For example, group "A;B"
            // where both A and B map to code I1, with prodInstCodes {I1, I2}, gives [{I1, "A;B"},
            // {I2, ""}]. Groups with no known instance code are ignored.
            List<Map<String, String>> instdetails = new ArrayList<>(2);
            Map<String, String> instCode2group = new HashMap<>(4);
            String group = objectMap.get("group").toString();
            if (group != null && group.trim().length() > 0 && !"null".equals(group) && !isdisenable && !isforbidden)
            {
                String[] groups = group.split(";");
                for (String g : groups) {
                    String instCode = groupInstMap.get(g);
                    if (instCode != null) {
                        String s = instCode2group.get(instCode);
                        if (s == null) {
                            instCode2group.put(instCode, g);
                        } else {
                            instCode2group.put(instCode, s + ";" + g);
                        }
                    }
                }
            }
            // Every requested instance code is listed, with an empty prod_group when the user has
            // no group under it.
            for (String instCode : prodInstCodes) {
                Map<String, String> map = new HashMap<>(2);
                map.put("prod_inst_code", instCode);
                String s = instCode2group.get(instCode);
                if (s == null) {
                    s = "";
                }
                map.put("prod_group", s);
                instdetails.add(map);
            }
            cloudUserInfo.setInstDetail(instdetails);

            if (!objectMap.containsKey("fuid") && objectMap.get("fuid") != null) {
                continue;
            }
            // The loaders store fuid as a Long, so this is normally its decimal text. Text that is
            // not numeric gives uid 0, and a blank value leaves uid unset.
            String fuid = objectMap.get("fuid").toString();
            if (fuid != null && fuid.trim().length() > 0) {
                try {
                    long uid = Long.parseLong(fuid);
                    cloudUserInfo.setUid(uid);
                } catch (NumberFormatException e) {
                    cloudUserInfo.setUid(0L);
                }
            }

            if (!objectMap.containsKey("gender") && objectMap.get("gender") != null) {
                continue;
            }
            String nextGender = objectMap.get("gender").toString();
            int gender = 0;
            // Gender "1" maps to 0 and "2" maps to 1; any other value also maps to 0.
            gender = "1".equalsIgnoreCase(nextGender) ? 0 : ("2".equalsIgnoreCase(nextGender) ? 1 : 0);
            cloudUserInfo.setGender(gender);

            // Department and ID number are always sent empty.
            cloudUserInfo.setDepartment("");
            cloudUserInfo.setIdno("");

            cloudUserInfo.setIs_remove_network(O8〇oO8〇88(objectMap.get("usertype")));

            infos.add(cloudUserInfo);

        }
        return infos;
    }

    /**
     * Returns 0 when the comma-separated usertype list contains the exact token "1", and 1
     * otherwise, including for blank input. For example, "2,1" gives 0 and "2, 1" gives 1, because
     * tokens are not trimmed.
     */
    private static int O8〇oO8〇88(Object usertype) {
        if (StringUtils.isBlank(usertype)) {
            return 1;
        }
        String[] usertypes = usertype.toString().split(",");
        for (String ut : usertypes) {
            if ("1".equals(ut)) {
                return 0;
            }
        }
        return 1;
    }

    @Override
    public Map<String, Object> syncUserGroup(){
        // The high-availability mode flag is passed on as the boolean for the overload below.
        boolean isTunnel = LicenseUtil.isHighAvailabilityMode();
        return syncUserGroup(isTunnel);
    }

    public Map<String, Object> syncUserGroup(boolean isTest){
        UpdateLicGroupUser cloud = new UpdateLicGroupUser();
        // All syncing work is done by UpdateLicGroupUser.synUserToCloud; this class only picks the
        // flag.
        return cloud.synUserToCloud(isTest);
    }

    public Map<String, Object> syncUserGroup(Set<Long> userIds){
        // Resolves the mode in the same way as the no-argument overload.
        boolean isTunnel = LicenseUtil.isHighAvailabilityMode();
        return syncUserGroup(isTunnel);
    }

    /** 
     * 按用户分组构建云端用户信息并追加到列表 
     */
    private void O8〇oO8〇88(List<CloudUserInfo> cloudUserInfos, Map<Long, Map<String, Object>> userMap,
        Set<String> prodInstCodes) {
        // Stays null when userMap is empty, which the builder treats as having no product groups.
        // Otherwise each user gets a single valid ProductGroup named by its group number.
        Map<String, Map<String, ProductGroup>> productGroupMap = null;

        for (Map.Entry<Long, Map<String, Object>> map : userMap.entrySet()) {
            Map<String, Object> value = map.getValue();
            // Keys are stringified user ids, matching the lookup done in the builder.
            String userId = map.getKey().toString();
            String groupNumber = value.get("group").toString();
            ProductGroup productGroup = new ProductGroup(groupNumber);
            productGroup.setValid(true);
            Map<String, ProductGroup> groupMap = new HashMap<>(1);
            groupMap.put(groupNumber, productGroup);
            if (productGroupMap == null) {
                productGroupMap = new HashMap<>(1);
            }
            productGroupMap.put(userId, groupMap);
        }
        // Results are appended, so the caller's list keeps whatever it already held.
        cloudUserInfos.addAll(O8〇oO8〇88(userMap, productGroupMap, prodInstCodes));
    }

    /** 
     * 获取指定用户的信息，key为用户id,value为注册信息 
     */
    private Map<Long, Map<String, Object>> O8〇oO8〇88(Set<Long> needUserIds, LicenseSyncLog licenseSyncLog) {
        // An empty or null id set returns an immutable empty map without querying.
        if (CollectionUtils.isEmpty(needUserIds)){
            return Collections.emptyMap();
        }
        // A throwaway log lets the per-user helper record skipped users even when the caller
        // passes no log.
        if (null == licenseSyncLog) {
            licenseSyncLog = new LicenseSyncLog();
        }
        String selectProperties =
            "id,phone,number,birthday,email,name,enable,fuid,gender,username,usertype,isregisted,isforbidden";
        // Only users whose id is in the requested set are read, using one IN filter.
        DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user", selectProperties,
                new QFilter[]{new QFilter("id", "in", needUserIds)});
        Map<Long, Map<String, Object>> userMap = new HashMap<>(needUserIds.size());
        if (!CollectionUtils.isEmpty(userCol)) {
            for (Iterator<DynamicObject> iterator = userCol.iterator(); iterator.hasNext();) {
                DynamicObject user = iterator.next();
                Map<String, Object> objectMap = new HashMap<>(16);
                // The target map is seeded with an empty group so that the builder's group checks
                // find the key.
                objectMap.put("group", "");
                // A plain source map is filled from the row and then copied into the target by the
                // helper, which decides whether the user is kept.
                Map<String, Object> map = new HashMap<>(16);
                map.put("userId", user.getLong("id"));
                map.put("phone", user.getString("phone"));
                map.put("number", user.getString("number"));
                map.put("birthday", user.getDate("birthday"));
                map.put("email", user.getString("email"));
                map.put("name", user.getString("name"));
                map.put("enable", user.getBoolean("enable"));
                map.put("isforbidden", user.getBoolean("isforbidden"));
                map.put("fuid", user.getLong("fuid"));
                map.put("gender", user.getString("gender"));
                map.put("username", user.getString("username"));
                map.put("usertype", user.getString("usertype"));
                // Users with a null name are not added to userMap, so the returned map can have
                // fewer entries than needUserIds.
                O8〇oO8〇88(userMap, map, objectMap, licenseSyncLog);
            }
        }
        return userMap;
    }

    /**
     * Copies a source map into the target and puts it in userMap keyed by the parsed userId. A
     * null name stops the copy and records a failed detail entry instead.
     */
    private void O8〇oO8〇88(Map<Long, Map<String, Object>> userMap, Map<String, Object> source,
        Map<String, Object> target, LicenseSyncLog licenseSyncLog) {
        target.put("phone", source.get("phone"));
        target.put("number", source.get("number"));
        target.put("birthday", source.get("birthday"));
        target.put("email", source.get("email"));
        String nameVal = (String) source.get("name");
        if (nameVal == null) {
            // The message names the user's number and the request language, and it is written to
            // the log, the license log and the sync log.
            String message = String.format(
                ResManager.loadKDString("编码为%1$s的用户在当前语言(%2$s)下没有名称,此用户无法同步,请修改用户信息",
                    "LicenseServiceImpl_54", "bos-mservice-license", new Object[0]),
                source.get("number"), RequestContext.get().getLang());
            〇Ooo.info("LicenseServiceImpl.getCloudUserInfo:" + message);
            LicenseServiceHelper.addLog(
                ResManager.loadKDString("上传注册用户", "LicenseServiceImpl_59", "bos-mservice-license", new Object[0]), message);

            LicenseSyncDetailLog log = new LicenseSyncDetailLog();
            log.setLogType("1");
            log.setOperation(
                ResManager.loadKDString("上传注册用户", "LicenseServiceImpl_59", "bos-mservice-license", new Object[0]));
            log.setDescription(message);
            log.setSuccess(false);
            licenseSyncLog.getLogs().add(log);

            return;
        }
        target.put("name", nameVal);
        // isforbidden is stored as the negation of enable, while isdisenable carries the row's
        // isforbidden flag; the builder reads these two keys crosswise.
        target.put("isforbidden", !(Boolean) source.get("enable"));
        target.put("isdisenable", source.get("isforbidden"));
        target.put("fuid", source.get("fuid"));
        target.put("gender", source.get("gender"));
        target.put("username", source.get("username"));
        target.put("usertype", source.get("usertype"));
        // userId is parsed through its string form, so any numeric type that was put into the map
        // is accepted.
        userMap.put(Long.parseLong(String.valueOf(source.get("userId"))), target);

    }

    /**
     * Does the same copy as the map-based overload but reads a DynamicObject directly. The name is
     * the locale value for the current language, and the key is the entity's primary key.
     */
    private void O8〇oO8〇88(Map<Long, Map<String, Object>> userMap, DynamicObject user,
        Map<String, Object> target, LicenseSyncLog licenseSyncLog) {
        target.put("phone", user.getString("phone"));
        target.put("number", user.getString("number"));
        target.put("birthday", user.getDate("birthday"));
        target.put("email", user.getString("email"));
        String nameVal = user.getLocaleString("name").getLocaleValue();
        if (nameVal == null) {
            String message = String.format(
                ResManager.loadKDString("编码为%1$s的用户在当前语言(%2$s)下没有名称,此用户无法同步,请修改用户信息",
                    "LicenseServiceImpl_54", "bos-mservice-license", new Object[0]),
                user.getString("number"), RequestContext.get().getLang());
            〇Ooo.info("LicenseServiceImpl.getCloudUserInfo:" + message);
            LicenseServiceHelper.addLog(
                ResManager.loadKDString("上传注册用户", "LicenseServiceImpl_59", "bos-mservice-license", new Object[0]), message);

            LicenseSyncDetailLog log = new LicenseSyncDetailLog();
            log.setLogType("1");
            log.setOperation(
                ResManager.loadKDString("上传注册用户", "LicenseServiceImpl_59", "bos-mservice-license", new Object[0]));
            log.setDescription(message);
            log.setSuccess(false);
            licenseSyncLog.getLogs().add(log);

            return;
        }
        target.put("name", nameVal);
        // Holds the same flag mapping as the map-based overload, so both feed the builder the same
        // way.
        target.put("isforbidden", !user.getBoolean("enable"));
        target.put("isdisenable", user.getBoolean("isforbidden"));
        target.put("fuid", user.getLong("fuid"));
        target.put("gender", user.getString("gender"));
        target.put("username", user.getString("username"));
        target.put("usertype", user.getString("usertype"));
        userMap.put(Long.parseLong(user.getPkValue().toString()), target);

    }

    /** 
     * 根据手机号获取验证码成功后返回用户的vcodetime 
     */
    @Override
    public Map<String, Object> getActiveCode(String phone) {
        boolean success = false;
        Map<String, Object> map = new HashMap<>();
        // The administrator account is refused before any lookup or request.
        if ("administrator".equals(phone)) {
            map.put("success", false);
            map.put("msg", ResManager.loadKDString("administrator不能激活", "LicenseServiceImpl_70", "bos-mservice-license",
                new Object[0]));
            return map;
        }
        String url = NextCloud.CLOUD_URL + "clouderp/account/vcode";
        // The resend interval in seconds; it keeps this default unless the cloud returns
        // resend_in.
        int vCodeTime = 60;
        try {
            long timeStamp = System.currentTimeMillis();
            QFilter[] filters = {new QFilter("phone", "=", phone),
                new QFilter("number", "!=", "administrator")};
            // The administrator number is excluded, and if several users share the phone, only the
            // first row's fuid is used.
            DynamicObjectCollection objectCollection = QueryServiceHelper.query("bos_user", "fuid", filters);
            if (CollectionUtils.isEmpty(objectCollection)) {
                map.put("success", success);
                map.put("msg",
                    String.format(ResManager.loadKDString("未找到手机号为%1$s的用户。", "LicenseServiceImpl_71",
                        "bos-mservice-license", new Object[0]), phone));
                return map;
            }
            String fuid = objectCollection.get(0).getString("fuid");// 用户在云端的ID
            Map<String, String> productInfo = this.getProductInfo();
            String prod_inst_code = productInfo.get("prodInstCode");//实例编码
            // The signed string concatenates client id, client secret, fuid, instance code, phone
            // and timestamp in this order. The same fuid, code, phone and timestamp are also sent
            // as query parameters.
            String s = NextCloud.CLIENT_ID + NextCloud.CLIENT_SECRET + fuid + prod_inst_code + phone + timeStamp;
            String signiture = TransferUtil.sha1(s);
            url += "?client_id=" + NextCloud.CLIENT_ID 
                + "&uid=" + URLEncoder.encode(fuid, "utf-8")
                + "&prod_inst_code=" + URLEncoder.encode(prod_inst_code, "utf-8") 
                + "&timestamp=" + timeStamp 
                + "&phone=" + URLEncoder.encode(phone, "utf-8")
                + "&signiture=" + signiture;
            String returnValue = HttpClientUtils.get(url);
            // An empty or null response, or one without errcode, leaves success false and adds no
            // error fields.
            if (returnValue != null && returnValue.length() > 0) {
                Map<?, ?> returnMap = JSONObject.parseObject(returnValue, Map.class);
                if (returnMap.get("errcode") != null) {
                    String errocode = String.valueOf(returnMap.get("errcode"));
                    if ("0".equals(errocode)) {
                        success = true;
                        if (returnMap.get("resend_in") != null) {
                            String time = String.valueOf(returnMap.get("resend_in"));
                            vCodeTime = Integer.parseInt(time);
                        }
                    } else {
                        // A non-zero errcode copies the cloud's description and code into the
                        // result for the caller to show.
                        map.put("error", returnMap.get("description"));// 失败的原因
                        map.put("errorCode", returnMap.get("errcode"));// 错误码
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a non-numeric resend_in, is logged and reported as success
            // false.
            〇Ooo.error("LicenseServiceImpl.getActiveCode : e = " + e);
        }

        map.put("success", success);
        // Converted to milliseconds; for example, the default 60 becomes 60000 and a resend_in of
        // 90 becomes 90000.
        map.put("vCodeTime", vCodeTime * 1000);
        return map;
    }

    /** 
     * 校验验证码 
     */
    @Override
    public boolean verifyCloudCode(String phone, String vcode) {
        // The administrator account can never be verified this way.
        if ("administrator".equals(phone)) {
            return false;
        }
        String url = NextCloud.CLOUD_URL + "clouderp/account/vcode/verifying";
        try {
            long timeStamp = System.currentTimeMillis();
            String selectProperty = "fuid,isactived";
            QFilter[] filters = {new QFilter("phone", "=", phone),
                new QFilter("number", "!=", "administrator")};
            String entityName = O8〇oO8〇88;
            // Full business objects are loaded here, not query rows, because the first one is
            // changed and saved after a successful check.
            DynamicObject[] datas = BusinessDataServiceHelper.load(entityName, selectProperty, filters);
            if (datas == null || datas.length == 0) {
                return false;
            }
            String fuid = datas[0].getString("fuid");
            Map<String, String> productInfo = this.getProductInfo();
            String prod_inst_code = productInfo.get("prodInstCode");
            // The vcode is placed between the phone and the timestamp in the signed string, unlike
            // the signature used when requesting the code.
            String s =
                NextCloud.CLIENT_ID + NextCloud.CLIENT_SECRET + fuid + prod_inst_code + phone + vcode + timeStamp;
            String signiture = TransferUtil.sha1(s);
            url += "?client_id=" + NextCloud.CLIENT_ID + "&uid=" + URLEncoder.encode(fuid, "utf-8") + "&prod_inst_code="
                + URLEncoder.encode(prod_inst_code, "utf-8") + "&vcode=" + URLEncoder.encode(vcode, "utf-8") + "&timestamp="
                + timeStamp + "&phone=" + URLEncoder.encode(phone, "utf-8") + "&signiture=" + signiture;
            String returnValue = HttpClientUtils.get(url);
            〇Ooo.info("verifyCloudCode : url={},returnValue={}", url, returnValue);
            if (returnValue == null || returnValue.length() <= 0) {
                return false;
            }
            Map<?, ?> returnMap = JSONObject.parseObject(returnValue, Map.class);
            // Only errcode "0" counts as verified; a missing or other code returns false without
            // changing the user.
            if (returnMap.get("errcode") == null || !"0".equals(String.valueOf(returnMap.get("errcode")))) {
                return false;
            }
            // Only the first user matching the phone is marked as activated and saved.
            datas[0].set("isactived", true);
            SaveServiceHelper.save(datas[0].getDataEntityType(), datas);
            return true;
        } catch (Exception e) {
            〇Ooo.error("verifyCode error == ", e);
            return false;
        }
    }

    /**
     * 标准行业有效期校验
     */
    public Map<String, Object> validateLicDate() {
        // Returns expire true or false, plus an optional msg warning when 30 or fewer days remain
        // or when date parsing failed.
        Map<String, Object> resultMap = new HashMap<>();
        QFilter standardFilter = new QFilter("industry", "=", "Standard");
        // Reads Standard-industry licenses through the cache; only the expiry date is needed.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("lic_license", "expdate",
                new QFilter[] {standardFilter});
        // Only the first entry the map yields is checked, because both branches return.
        for (Map.Entry<Object, DynamicObject> entry : map.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            Date expDate = dynamicObject.getDate("expdate");
            // 授权未过期
            if (expDate.after(new Date())) {
                resultMap.put("expire", false);
                // 剩余授权低于30天，向用户提示
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    String str = format.format(expDate);
                    // The warning fires when the date 30 days before expiry has already passed.
                    // For example, a license expiring in 20 days has its threshold 10 days ago, so
                    // msg is set; at 45 days the threshold is 15 days ahead, so no msg is set.
                    if(format.parse(getSpecifiedDayBefore(str)).before(new Date())) {
                        resultMap.put("msg",
                                ResManager.loadKDString("许可剩余时间已不足30天", "LicenseServiceImpl_73", "bos-mservice-license", new Object[0]));
                    }

                } catch (ParseException e) {
                    〇Ooo.error("LicenseServiceImpl.validateLicDate : e = " + e);
                    // A parse failure still reports the license as not expired, but replaces the
                    // warning with a system error message.
                    resultMap.put("expire", false);
                    resultMap.put("msg",
                        ResManager.loadKDString("系统异常", "LicenseServiceImpl_60", "bos-mservice-license", new Object[0]));
                }
                return resultMap;
            } else {
                resultMap.put("expire", true);
                return resultMap;
            }
        }
        // 未获取过有效期，证明授权文件未上传
        resultMap.put("expire", true);
        return resultMap;
    }

    /**
     *  获取指定日期30天前的日期
     * @return  距离指定日期的30天前
     */
    public static String getSpecifiedDayBefore(String specifiedDay) {
        // The current time serves as the fallback if the input cannot be parsed.
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        try {
            // The pattern is applied to the yyyy-MM-dd string that validateLicDate produces.
            date = new SimpleDateFormat("yy-MM-dd").parse(specifiedDay);
        } catch (ParseException e) {
            〇Ooo.error("LicenseServiceImpl.getSpecifiedDayBefore : e = " + e);
        }
        c.setTime(date);
        int day = c.get(Calendar.DATE);
        // Setting DATE to day - 30 relies on the lenient Calendar to roll back into earlier
        // months. For example, day 10 becomes -20, which lands in the previous month.
        c.set(Calendar.DATE, day - 30);

        String dayBefore = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        return dayBefore;
    }

    public String getUploadRegUserProgress() {
        // Returns the progress string held in LicenseCache as it was stored, without parsing it.
        return LicenseCache.getUploadRegUserProgress();
    }

    public void updateUploadRegUserProgress(boolean inSync, int hasSyncNum, int syncTotal, boolean isUpdateSuccess,
        boolean isDownloadSuccess, boolean inUpdate, boolean inDownload) {
        // The current progress is read first so that its download and update messages carry over
        // into the replacement object.
        SyncLicenseProgressInfo progressInfo = LicenseServiceHelper.getUploadRegUserProgress();
        progressInfo = new SyncLicenseProgressInfo(inSync, hasSyncNum, syncTotal, isUpdateSuccess, isDownloadSuccess,
            inUpdate, inDownload, progressInfo.getDownloadMsg(), progressInfo.getUpdateMsg());
        // The progress is stored in the cache as JSON, replacing the earlier value.
        String value = SerializationUtils.toJsonString(progressInfo);
        LicenseCache.updateUploadRegUserProgress(value);

    }

    public void setUploadRegUserMsg(String downloadMsg, String updateMsg) {
        // Only the messages are changed, through LicenseServiceUtil; the counters and flags are
        // left to updateUploadRegUserProgress.
        LicenseServiceUtil.setUploadRegUserMsg(downloadMsg, updateMsg);
    }

}
