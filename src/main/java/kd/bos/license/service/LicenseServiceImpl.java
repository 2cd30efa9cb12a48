/*
 * Holds the static configuration of a license service: table and field names for users,
 * registration logs, bitmap indexes, license groups and modules, along with code lists, page-name
 * lists and a shared worker pool. A static initializer fills the mobile and workflow page lists
 * and builds the HR file page set through setOf. Because these collections are filled when the
 * class loads, they are ready before any instance or static member of the class can be reached.
 */
package kd.bos.license.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class LicenseServiceImpl implements ILicenseService {


    /**
     * 用户表
     */
    private static final String BOS_USER_TABLE = "bos_user";
    private static Log LOG = LogFactory.getLog(LicenseServiceImpl.class);
    /**
     * 注册记录日志表
     */
    private static final String REG_USER_LOG_TABLE = "lic_reguserlog";
    /**
     * 用户索引表
     */
    private static final String USER_BITMAP_INDEX_TABLE = "lic_userbitmapindex";

    /**
     * 注册记录日志字段
     */
    private static final String OP_NAME_FIELD = "opname";
    private static final String OP_DESCRIPTION_FIELD = "opdescription";
    private static final String OP_TIME_FIELD = "optime";
    private static final String USER_FIELD = "user";

    private static final int BATCH_SIZE = 500;

    public static final String SYNCSTATUS = "2";


    /**
     * 合并key 分割符
     */

    public static final String SPLIT = "_SPLIT_";

    /**
     * 用户许可分组表
     */

    private static final String USER_LICENSE_GROUP_TABLE = "lic_userlicensegroup";


    /**
     * 模块表
     */
    private static final String LIC_MODULE_TABLE = "lic_module";

    /**
     * 基础平台编码
     */
    private static final String BASE_MODULE = "base";

    /**
     * One-element list holding the same code as BASE_MODULE; Collections.singletonList rejects
     * add, remove and set.
     */
    private static List<String> BASE_MODULES = Collections.singletonList("base");

    private static String PARAMETER = "parameter";

    private static final String CANCEL_OP = "cancel";

    private static final String ERROR_CODE_KEY = "errorCode";
    private static final String CANCEL_MESSAGE_KEY = "cancelMessage";

    private static final String PHONE_KEY = "phone";

    private static final String EMAIL_KEY = "email";
    private static final String USERNAME_KEY = "username";


    public static final String ConvPageCacheKey_ConvertOperationResult = "ConvertOperationResult";

    private static final String PRO_FSS = "PRO_FSS";

    /**
     * code列表
     */
    private static List<String> GROUP_CODES = Arrays.asList("/TSOQUVPJGHJ", "0WQD=94ZN+Q2", "1QZY/LSR+O+B", "1QZXKQR2I87+", "1QZXQ1QM0RHJ", "1QZWXGSDUB/A");

    private static List<String> SINGLE_CODE_LIST = Collections.singletonList("/DNEA3QW/ATD");

    private static final int MAX_VALUE_LIMIT = 999999;

    /**
     * Created once when the class loads and shared by every instance: a fixed pool of 15 threads
     * named LIC_ADD_USER_POOL.
     */
    private static final ThreadPool ADD_USER_POOL = ThreadPools.newFixedThreadPool("LIC_ADD_USER_POOL", 15);


    /**
     * Maps a Long key to an AtomicBoolean flag; being static, its entries live across all
     * instances for the life of the class.
     */
    private static final Map<Long, AtomicBoolean> USER_LOCKS = new HashMap<>(16);

    private static List<String> CODE_LIST = Arrays.asList("2AN7+R08B0/5", "0DUMFA=HL9S1", "101/NKY=9OLA", "eae607fb000152ac", "SE7/UZFDVIE");

    /**
     * Fixed-size list of four type ids kept as strings, so callers compare them as text, not
     * numbers.
     */
    private static final List<String> TYPE_IDS = Arrays.asList("1", "2", "3", "10");

    /**
     * Both page lists start empty with capacity 64 and are filled in the static block below; they
     * stay modifiable afterwards.
     */
    private static List<String> WORKFLOW_PAGES = new ArrayList<>(64);
    private static List<String> MOBILE_PAGES = new ArrayList<>(64);

    /**
     * Final without an initializer, so the static block must assign it exactly once or the class
     * would not compile.
     */
    private static final Set<String> HR_FILE_PAGES;

    static {
        // 移动端页面
        MOBILE_PAGES.add("moa_wftreelist");
        MOBILE_PAGES.add("moa_wflist_mob");
        MOBILE_PAGES.add("moa_wfapprovalpagedetail");
        MOBILE_PAGES.add("moa_wflookuptrackdetail");

        MOBILE_PAGES.add("qcmp_homepage");
        MOBILE_PAGES.add("osr_homepage");
        MOBILE_PAGES.add("barcm_scanedit_nosrc_m");
        MOBILE_PAGES.add("barcm_scanedit_src_m");
        MOBILE_PAGES.add("barcm_scanexcqty_m");
        MOBILE_PAGES.add("mscm_routepage");

        // 工作流相关页面
        WORKFLOW_PAGES.add("wf_msg_center");
        WORKFLOW_PAGES.add("wf_msg_content");
        WORKFLOW_PAGES.add("wf_apphome_new");
        WORKFLOW_PAGES.add("wf_approvalpage_bac");
        WORKFLOW_PAGES.add("wf_approvalpageview_bac");
        WORKFLOW_PAGES.add("wf_approvalbill");
        WORKFLOW_PAGES.add("wf_approvalbillmob");

        WORKFLOW_PAGES.add("wf_approvalpagemobile_bac");
        WORKFLOW_PAGES.add("wf_approvalpage_mob");
        WORKFLOW_PAGES.add("wf_approvalmobileview_bac");
        WORKFLOW_PAGES.add("wf_approvalpageview_mob");

        WORKFLOW_PAGES.add("wf_approvaldealpagemobile");
        WORKFLOW_PAGES.add("wf_approvalopiniondet_mob");
        WORKFLOW_PAGES.add("wf_approvalprogresspage");
        WORKFLOW_PAGES.add("wf_approvalrejectmobile");
        WORKFLOW_PAGES.add("wf_feedbackmobile");
        WORKFLOW_PAGES.add("wf_viewflowchartmobile");

        WORKFLOW_PAGES.add("wf_openbills");
        WORKFLOW_PAGES.add("wf_testinginput");

        WORKFLOW_PAGES.add("wf_approvalpageud_tile");
        WORKFLOW_PAGES.add("wf_approvalpageud_tifull");
        WORKFLOW_PAGES.add("wf_approvalpageud_float");
        WORKFLOW_PAGES.add("wf_approvalpageud_flofull");
        WORKFLOW_PAGES.add("wf_approvalbill_view");
        WORKFLOW_PAGES.add("wf_approvalbillmob_view");

        WORKFLOW_PAGES.add("wf_task");
        WORKFLOW_PAGES.add("wf_batchtask_handle");
        WORKFLOW_PAGES.add("bpm_apphome_grid");
        WORKFLOW_PAGES.add("bpm_billrelation_graph");
        WORKFLOW_PAGES.add("bpm_viewflowchart");
        WORKFLOW_PAGES.add("task_approval_spilt");
        WORKFLOW_PAGES.add("task_quality_docheck");
        WORKFLOW_PAGES.add("task_quality_dorectify");
        WORKFLOW_PAGES.add("task_quality_doreview");
        WORKFLOW_PAGES.add("task_approve");
        WORKFLOW_PAGES.add("eb_relevanceanalyze");
        WORKFLOW_PAGES.add("eb_relexecuterecord");
        WORKFLOW_PAGES.add("eb_relexecuterecord_nbg");
        WORKFLOW_PAGES.add("eb_bgavailbalance");
        WORKFLOW_PAGES.add("bos_warnschedule_detail");


        // The set built by setOf is read-only, so any later add to HR_FILE_PAGES throws
        // UnsupportedOperationException.
        HR_FILE_PAGES = setOf("hspm_erfilelistdv", "hspm_moberhome",
                "hspm_myermanfile", "soebs_cadrefile", "soebs_cadrefilesnap",
                "soebs_bakcadrefile", "soebs_bakcadrefilesnap",
                "hspm_infoclassifypanel",
                "hom_persononbrdinfobody",
                "soebs_dynfilepage");
    }

    /**
     * 返回包含给定元素的不可修改集合
     */
    public static Set<String> setOf(String... elements) {
        // Capacity 10 is only a starting size and HashSet grows past it; duplicates collapse, so
        // setOf("a", "a") yields a one-element set.
        Set<String> set = new HashSet<>(10);
        for (String element : elements) {
            set.add(element);
        }
        // The backing set is local to this call, so the returned read-only view is the only
        // reference to it and cannot change later.
        return Collections.unmodifiableSet(set);
    }


}
