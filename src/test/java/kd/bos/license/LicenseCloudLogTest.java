/*
 * Runs the cloud-facing parts of the license service against a local HTTP server started once for
 * the class. These cover listing and uploading users with their groups, phone activation codes,
 * and refusals once the client secret no longer matches. The tests also check that logs reach
 * their tables through the consumer exactly once, that signing and encryption round-trip, how the
 * notice form is built for PC and mobile, and that a cache reload picks up a changed row. The
 * server's secret and issued codes are reset before each test, and the encrypt key property after
 * each.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.*;

import org.junit.jupiter.api.*;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.bean.LicenseCheckLog;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.bean.LicenseUseLog;
import kd.bos.license.service.LicConsumer;
import kd.bos.license.service.LicenseServiceImpl;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.login.enums.HtmlTypeEnum;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.standin.CloudAndMcServer;

/** Cloud user sync, phone activation (against the cloud stand-in), logs, signing, notice form, reload. */
class LicenseCloudLogTest extends LicenseTestBase {

    /**
     * The server checks this client id and secret, and the same values are put into system
     * properties so the service's signed calls match.
     */
    private static final String ID = "client-1";
    private static final String SECRET = "secret-1";
    /**
     * Equals the phone that the user helper gives USER, as getPhone and the uploaded user show.
     */
    private static final String PHONE = "1380000" + USER;
    /**
     * Shared by all tests; each test may change its clientSecret and issued codes.
     */
    private static CloudAndMcServer cloud;

    /** NextCloud reads its settings once, so they are set before anything loads it. */
    @BeforeAll
    static void startCloud() throws IOException {
        // Port 0 takes any free port, which is read back for the URL.
        cloud = new CloudAndMcServer(0, ID, SECRET, Map.of());
        System.setProperty("cloud.server.url", "http://127.0.0.1:" + cloud.server.getAddress().getPort() + "/");
        System.setProperty("cloud.client.id", ID);
        System.setProperty("cloud.client.secret", SECRET);
        // Fails at once if NextCloud's constant was read before these properties were set, since
        // it would then point at another address.
        assertEquals(System.getProperty("cloud.server.url"), NextCloud.CLOUD_URL, "NextCloud was loaded before its settings");
    }

    @AfterAll
    static void stopCloud() {
        cloud.server.stop(0);
        Arrays.asList("cloud.server.url", "cloud.client.id", "cloud.client.secret").forEach(System::clearProperty);
    }

    @BeforeEach
    void quietCloud() {
        // Restores the secret that a refusal test rotates, and drops codes issued earlier.
        cloud.clientSecret = SECRET;
        cloud.codes.clear();
    }

    @AfterEach
    void clearSettings() {
        // Removes the key that the encryption test sets, so it does not reach other tests.
        System.clearProperty("LicenseConfigEncryptKey");
    }

    @Test
    void cloudUserInfoListsChangedAndRecordedUsersWithTheirGroupsPerProduct() {
        boughtGroup(1001L, "LG001", 5);
        license(2002L, "5.0", false);
        group(1002L, "LG002", "1");
        detail(2002L, 11002L, 1002L, 5, days(-30), days(365));
        user(USER, "demo", "Demo");
        user(101L, "gone", "Gone");
        // 101 is disabled and carries cloud uid 555.
        exec("update t_bos_user set fenable = '0', ffuid = 555 where fid = 101");
        // User 10 is assigned like the others, yet appears in neither list.
        user(10L, "sys", "Sys");
        assign(1L, USER, 1001L, "2");
        assign(2L, USER, 1002L, "2");
        assign(3L, 101L, 1001L, "2");
        assign(4L, 10L, 1001L, "2");
        user(102L, "other", "Other");
        exec("update t_bos_user set ffuid = 4242 where fid = 102");
        // Difference rows: 5 names only cloud uid 777, and 6 names user 101.
        exec("insert into t_lic_usergroupdif (fid, fuserid, fuid) values (5, null, 777), (6, 101, 555)");
        // Recording 1, 101 and 102 adds 102 with its uid 4242, keeps a single row for 101, and
        // adds nothing for 1, which has no user row.
        service.addUsers2LicGroupDif(new HashSet<>(Set.of(1L, 101L, 102L)));
        assertEquals(1, count("select count(*) from t_lic_usergroupdif where fuserid = 102 and fuid = 4242"));
        assertEquals(1, count("select count(*) from t_lic_usergroupdif where fuserid = 101"));
        assertEquals(0, count("select count(*) from t_lic_usergroupdif where fuserid = 1"));
        // A synced active row with no group, so 102 is listed as in use with empty groups.
        exec("insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, fstatus, fsyncstatus) values (7, 102, null, '1', '1')");

        // Across all products, demo holds both groups. gone (disabled) and #777 come back with
        // status 0, is_delete 1 and no groups, and other with status 1 and no groups.
        Map<String, CloudUserInfo> all = byMid(service.getCloudUserInfo());
        assertEquals(Set.of("demo", "gone", "other", "#777"), all.keySet());
        assertEquals(PHONE, all.get("demo").getPhone());
        assertEquals(Set.of("LG001", "LG002"), Set.of(all.get("demo").getProd_group().split(";")));
        assertEquals("1/0 {INST-2001=LG001, INST-2002=LG002}", state(all.get("demo")));
        assertEquals("", all.get("gone").getProd_group());
        assertEquals("0/1 {INST-2001=, INST-2002=}", state(all.get("gone")));
        assertEquals("0/1 {INST-2001=, INST-2002=}", state(all.get("#777")));
        assertEquals("1/0 {INST-2001=, INST-2002=}", state(all.get("other")));

        // For INST-2001 only that product's groups appear, and #777 and sys are left out.
        Map<String, CloudUserInfo> one = byMid(service.getCloudUserInfo("INST-2001"));
        assertEquals("LG001", one.get("demo").getProd_group());
        assertEquals("1/0 {INST-2001=LG001}", state(one.get("demo")));
        // gone keeps the cloud uid 555 stored on its user row.
        assertEquals(555L, one.get("gone").getUid());
        assertEquals("0/1 {}", state(one.get("gone")));
        assertEquals("1/0 {INST-2001=}", state(one.get("other")));
        assertFalse(one.containsKey("#777"));
        assertFalse(one.containsKey("sys"));
    }

    @Test
    void syncUserGroupUploadsPendingUsersAndKeepsProgress() {
        user(USER, "demo", "Demo");
        boughtGroup(1001L, "LG001", 5);
        assign(1L, USER, 1001L, "2");
        // Sets the upload's download message, which the progress string reports back as "applied".
        LicenseServiceUtil.setUploadRegUserMsg("applied", null);
        // Uploads the one unsynced ('2') row. The server receives demo with its phone, and the row
        // becomes synced ('1') and points at the stored sync log.
        Map<String, Object> result = service.syncUserGroup();
        assertEquals(true, result.get("success"));
        assertEquals(1, result.get("syncNum"));
        assertEquals(PHONE, cloud.users.get("demo").getString("phone"));
        // Here count returns the log id itself, not a count.
        long logId = count("select fsynclogid from t_lic_userlicensegroup where fid = 1 and fsyncstatus = '1'");
        assertEquals(1, count("select count(*) from t_lic_licensesynclog where fid = ? and fsuccess = '1'", logId));
        assertEquals(1, count("select count(*) from t_lic_licensesyncdetail where ftaskid = ? and fuser = 'demo' and fsuccess = '1'", logId));
        // Reads as 1 of 1 synced, finished, with message applied.
        assertEquals("1/1 done applied", progress());
    }

    @Test
    void phoneActivationAsksAndVerifiesTheCloudCode() {
        user(USER, "demo", "Demo");
        // The server keys issued codes by "uid phone", so the user needs a cloud uid.
        exec("update t_bos_user set ffuid = 4242 where fid = ?", USER);
        license(2001L, "5.0", false);
        Map<String, Object> code = service.getActiveCode(PHONE);
        assertEquals(true, code.get("success"));
        assertEquals(90000, code.get("vCodeTime"));
        String issued = cloud.codes.get("4242 " + PHONE);
        // A wrong code, one digit longer, fails and leaves the user unactivated.
        assertFalse(service.verifyCloudCode(PHONE, issued + "0"));
        assertFalse(service.isUserActived(USER));
        assertTrue(service.verifyCloudCode(PHONE, issued));
        assertTrue(service.isUserActived(USER));
    }

    @Test
    void cloudRefusalsAreReportedAndChangeNothing() {
        user(USER, "demo", "Demo");
        boughtGroup(1001L, "LG001", 5);
        assign(1L, USER, 1001L, "2");
        // An unknown phone and a non-phone name are refused, and no code is issued.
        assertEquals(false, service.getActiveCode("13999999999").get("success"));
        assertEquals(false, service.getActiveCode("administrator").get("success"));
        assertFalse(service.verifyCloudCode("administrator", "123456"));
        assertTrue(cloud.codes.isEmpty());
        // With a changed secret the server rejects the signature, and getActiveCode passes back
        // its error text and code.
        cloud.clientSecret = "rotated";
        Map<String, Object> code = service.getActiveCode(PHONE);
        assertEquals(Map.of("success", false, "error", "bad signature", "errorCode", 40001, "vCodeTime", 60000), code);
        assertFalse(service.isUserActived(USER));

        // The failed upload leaves the row unsynced with no log id. It still writes a failed sync
        // log whose detail carries the reason.
        Map<String, Object> result = service.syncUserGroup();
        assertEquals(false, result.get("success"));
        assertTrue(String.valueOf(result.get("msg")).contains("bad signature"));
        assertEquals(1, count("select count(*) from t_lic_userlicensegroup where fid = 1 and fsyncstatus = '2' and fsynclogid is null"));
        assertEquals(1, count("select count(*) from t_lic_licensesynclog l join t_lic_licensesyncdetail d on d.ftaskid = l.fid "
                + "where l.fsuccess = '0' and d.fsuccess = '0' and d.freason like '%bad signature%'"));
        // Reads as 0 of 1 synced, failed, with no download message.
        assertEquals("0/1 failed null", progress());
    }

    @Test
    void logsAreStoredThroughTheQueue() {
        // addLog stores the entry under the current user.
        LicenseServiceHelper.addLog("upload", "two users");
        assertEquals(1, count("select count(*) from t_lic_reguserlog where fopname = 'upload' and fopdescription = 'two users' and fuserid = ?", USER));

        service.addLicSyncLog(syncLog(9001L));
        assertEquals(1, count("select count(*) from t_lic_licensesynclog where fid = 9001 and fsuccess = '1' and foperatorid = ?", USER));
        assertEquals(2, count("select count(*) from t_lic_licensesyncdetail where ftaskid = 9001"));
        // A sync log with no detail lines is not stored.
        LicenseSyncLog empty = new LicenseSyncLog();
        empty.setPkId(9002L);
        service.addLicSyncLog(empty);
        assertEquals(0, count("select count(*) from t_lic_licensesynclog where fid = 9002"));

        Date t = new Date();
        // Both logs are stored with the caller as operator, only the successful one has status
        // '1', and one lic_userlicensegroup_add trigger row is written.
        service.addAssignLogs(List.of(new LicenseAssignLog(t, USER, 101L, "add", 1001L, true),
                new LicenseAssignLog(t, USER, 102L, "add", 1001L, false)));
        assertEquals(2, count("select count(*) from t_lic_assignlog where fgroupid = 1001 and fopuserid = ?", USER));
        assertEquals(1, count("select count(*) from t_lic_assignlog where fassignuserid = 101 and fstatus = '1'"));
        assertEquals(1, count("select count(*) from t_evt_trigger where fnumber = 'lic_userlicensegroup_add'"));

        // The request's org, client and user go into the app info log row.
        RequestContext.get().setOrgId(7L);
        RequestContext.get().setClient("web");
        LicenseServiceImpl.writeLog(APP, FORM, "denied");
        assertEquals(1, count("select count(*) from t_log_appinfo where fopname = 'licenseCheck' and fuserid = ? and forgid = 7 "
                + "and fbizappid = ? and fbizobjid = ? and fopdescription = 'denied' and fclienttype = 'web'", USER, APP, FORM));
    }

    @Test
    void consumerStoresEachKindOnceEvenWhenRedelivered() {
        LicConsumer consumer = new LicConsumer();
        MessageAcker acker = new MessageAcker();
        LicenseCheckLog check = new LicenseCheckLog();
        check.setId(9101L);
        check.setBizAppId(APP);
        check.setBizObjId(FORM);
        check.setCancelMessage("no seat");
        check.addLog("m1", "info");
        check.addLog("m2", "warn");
        List<LicenseAssignLog> assign = List.of(new LicenseAssignLog(new Date(), USER, 101L, "add", 1001L, true));
        // Each body is delivered twice, the second time flagged as redelivered. Each redelivery is
        // acked, and no row is stored twice.
        for (Object body : List.of(syncLog(9001L), check, assign)) {
            consumer.onMessage(body, "first", false, acker);
            consumer.onMessage(body, "again", true, acker);
        }
        // Three "again" acks, one per kind of body.
        assertEquals(3, Collections.frequency(acker.getAcked(), "again"));
        assertEquals(1, count("select count(*) from t_lic_licensesynclog where fid = 9001"));
        assertEquals(2, count("select count(*) from t_lic_licensesyncdetail where ftaskid = 9001"));
        assertEquals(1, count("select count(*) from t_lic_licchecklog where fid = 9101 and fcancelmessage = 'no seat' and fuserid = ?", USER));
        assertEquals(2, count("select count(*) from t_lic_licchecklogentry where fid = 9101 and fmessage in ('m1', 'm2')"));
        assertEquals(1, count("select count(*) from t_lic_assignlog where fassignuserid = 101"));

        // Three use logs, two of them for the same user and group, leave two rows.
        consumer.onMessage(new LicenseUseLog(1L, 1001L, USER, new Date()), "u1", false, acker);
        consumer.onMessage(new LicenseUseLog(2L, 1001L, USER, new Date()), "u2", false, acker);
        consumer.onMessage(new LicenseUseLog(3L, 1002L, USER, new Date()), "u3", false, acker);
        assertEquals(2, count("select count(*) from t_lic_licuselog where fuserid = ?", USER));
        // A body of unknown type is discarded.
        consumer.onMessage("not a log", "bad", false, acker);
        assertEquals(List.of("bad"), acker.getDiscarded());
    }

    @Test
    void signaturesVerifyOnlyTheSignedTextAndCiphersNeedTheirKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String pub = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        // sign takes a Base64 private key. verify fails when the text changes or when another
        // key's public half is used.
        String signature = service.sign("licence", Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));
        assertTrue(service.verify("licence", pub, signature));
        assertFalse(service.verify("licence!", pub, signature));
        assertFalse(service.verify("licence", Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()), signature));
        // Text that is not a valid private key yields an empty signature rather than an exception.
        assertEquals("", service.sign("licence", "bm90IGEga2V5"));

        // The key is read from the LicenseConfigEncryptKey property when called, so changing it
        // makes the earlier ciphertext fail to decrypt.
        System.setProperty("LicenseConfigEncryptKey", "key-1");
        String secret = service.encrypt("config");
        assertNotEquals("config", secret);
        assertEquals("config", service.decrypt(secret));
        System.setProperty("LicenseConfigEncryptKey", "key-2");
        assertThrows(RuntimeException.class, () -> service.decrypt(secret));
    }

    @Test
    void noticeFormCarriesTitleAndDetailsAndFollowsTheClient() {
        // On PC the form opens modal, with the title and the detail list as custom params.
        FormShowParameter pc = service.buildNoticeFormShowParameter("No seats", List.of("a", "b"));
        assertEquals("lic_licchecknotice", pc.getFormId());
        assertEquals("No seats", pc.getCustomParam("cancelmessage"));
        assertEquals(List.of("a", "b"), pc.getCustomParam("messages"));
        assertEquals("Modal", JSON.parseObject(pc.toString()).getJSONObject("openStyle").getString("showType"));

        RequestContext.get().setHtmlType(HtmlTypeEnum.MOBILE);
        // On mobile a blank title is replaced by non-blank text, an empty detail list is left out,
        // and the form opens centred.
        FormShowParameter mobile = service.buildNoticeFormShowParameter(" ", Collections.emptyList());
        assertEquals("lic_licchecknotice_m", mobile.getFormId());
        assertFalse(String.valueOf(mobile.getCustomParam("cancelmessage")).isBlank());
        assertNull(mobile.getCustomParam("messages"));
        assertEquals("center", JSON.parseObject(mobile.toString()).getJSONObject("openStyle").getJSONObject("custParam").getString("position"));
    }

    @Test
    void reloadSeesAnAssignmentChangedAfterARead() {
        user(USER, "demo", "Demo");
        boughtGroup(1001L, "LG001", 5);
        // The row is written directly with status '1' and sync status '1'.
        assign(1L, USER, 1001L, "1");
        assertTrue(service.checkUserInGroup(USER, 1001L).getHasLicense());
        exec("update t_lic_userlicensegroup set fstatus = '0' where fid = 1");
        // The check still passes after the row is switched off, because the assignment is served
        // from cache until reLoadLicenseCache.
        assertTrue(service.checkUserInGroup(USER, 1001L).getHasLicense());
        service.reLoadLicenseCache();
        assertFalse(service.checkUserInGroup(USER, 1001L).getHasLicense());
    }

    private static void assign(long id, long user, long group, String syncStatus) {
        // Inserts an active assignment with the given sync status, assigned yesterday, bypassing
        // the service.
        exec("insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, fstatus, fsyncstatus, fassigntime) values (?, ?, ?, ?, ?, ?)",
                id, user, group, "1", syncStatus, days(-1));
    }

    /** Users by number ("#uid" for an entry that only names a cloud uid). */
    private static Map<String, CloudUserInfo> byMid(List<CloudUserInfo> users) {
        Map<String, CloudUserInfo> map = new HashMap<>();
        users.forEach(u -> map.put(u.getMid() == null || u.getMid().isEmpty() ? "#" + u.getUid() : u.getMid(), u));
        return map;
    }

    /** "status/is_delete {instance code=its groups}". */
    private static String state(CloudUserInfo user) {
        // The TreeMap orders the instance codes so the string compares stably.
        Map<String, String> inst = new TreeMap<>();
        if (user.getInstDetail() != null) {
            user.getInstDetail().forEach(d -> inst.put(d.get("prod_inst_code"), d.get("prod_group")));
        }
        return user.getStatus() + "/" + user.getIs_delete() + " " + inst;
    }

    /** "synced/total [syncing] done|failed downloadMsg". */
    private String progress() {
        SyncLicenseProgressInfo p = JSON.parseObject(service.getUploadRegUserProgress(), SyncLicenseProgressInfo.class);
        return p.getHasSyncNum() + "/" + p.getSyncTotal() + (p.isInSync() ? " syncing" : "") + (p.isUpdateSuccess() ? " done " : " failed ") + p.getDownloadMsg();
    }

    private static LicenseSyncLog syncLog(long id) {
        // Builds a successful log with two successful detail lines, demo and other, which matches
        // the detail count of 2 checked after storing.
        LicenseSyncLog log = new LicenseSyncLog();
        log.setPkId(id);
        log.setOperation("upload");
        log.setSuccess(true);
        for (String user : List.of("demo", "other")) {
            LicenseSyncDetailLog detail = new LicenseSyncDetailLog();
            detail.setUser(user);
            detail.setSuccess(true);
            log.getLogs().add(detail);
        }
        return log;
    }
}
