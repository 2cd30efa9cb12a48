/*
 * Holds the static configuration of a license service: table and field names for users,
 * registration logs, bitmap indexes, license groups and modules, along with code lists, page-name
 * lists and a shared worker pool. A static initializer fills the mobile and workflow page lists
 * and builds the HR file page set through setOf. Because these collections are filled when the
 * class loads, they are ready before any instance or static member of the class can be reached.
 */
package kd.bos.license.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.gray.MetaGrayInfo;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.ErrorPageCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.license.LocalCache.LicGroupRuntimeLocalCache;
import kd.bos.license.NextCloud;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.RegisterUserLog;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.ISVProdInfo;
import kd.bos.license.api.bean.LicenseControlPolicy;
import kd.bos.license.api.bean.LicenseError;
import kd.bos.license.api.bean.LicenseGroup4IGA;
import kd.bos.license.api.bean.LicenseGroupInfo;
import kd.bos.license.api.bean.ProductGroup;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.api.bean.licenseControl.LicenseConstrainedSituation;
import kd.bos.license.api.bean.licenseControl.LicenseControl;
import kd.bos.license.api.bean.licenseControl.LicenseGroup;
import kd.bos.license.api.bean.licenseControl.LicenseModule;
import kd.bos.license.bean.LicGroupRuntime;
import kd.bos.license.bean.LicenseCheckLog;
import kd.bos.license.bean.LicenseGroupCtrl;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.bean.LicenseUseLog;
import kd.bos.license.bean.UserIndex;
import kd.bos.license.config.LicenseConfigHelper;
import kd.bos.license.config.RSAUtil;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.engine.SnapshotType;
import kd.bos.license.handshake.util.HandshakeUtil;
import kd.bos.license.pojo.HuaWeiAuthSnapshot;
import kd.bos.license.pojo.LicenseGeneralSnapshot;
import kd.bos.license.pojo.LicenseSnapshot;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.cache.LicenseGrayCache;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.license.util.AddUserLicGroupThread;
import kd.bos.license.util.EncryptUtil;
import kd.bos.license.util.FeatureLicGroupUtil;
import kd.bos.license.util.LicGroupRuntimeUtil;
import kd.bos.license.util.LicenseConfigUtil;
import kd.bos.license.util.LicenseDefauleDataUtil;
import kd.bos.license.util.LicenseExpireUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseLogUtil;
import kd.bos.license.util.LicenseMCApiUtil;
import kd.bos.license.util.LicenseModuleUtil;
import kd.bos.license.util.LicenseProductUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserIndexUtil;
import kd.bos.license.util.UserLicGroupUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.enums.HtmlTypeEnum;
import kd.bos.login.utils.TransferUtil;
import kd.bos.metagray.MetaGrayService;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mvc.SessionManager;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.permission.model.AdminInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.bos.servicehelper.portal.PortalMainFormServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.HttpClientUtils;
import kd.bos.workflow.message.api.IMessageCenterService;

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

    private static final String CANCEL_OP = "cancel";

    private static final String ERROR_CODE_KEY = "errorCode";
    private static final String CANCEL_MESSAGE_KEY = "cancelMessage";

    private static final String PHONE_KEY = "phone";

    private static final String EMAIL_KEY = "email";
    private static final String USERNAME_KEY = "username";


    public static final String ConvPageCacheKey_ConvertOperationResult = "ConvertOperationResult";

    private static final String PRO_FSS = "PRO_FSS";

    /**
     * 需要按用户类型过滤的应用
     */
    private static List<String> USER_TYPE_FILTER_APPS = Arrays.asList("/TSOQUVPJGHJ", "0WQD=94ZN+Q2", "1QZY/LSR+O+B", "1QZXKQR2I87+", "1QZXQ1QM0RHJ", "1QZWXGSDUB/A");

    /**
     * An app in this list enters the app-group branch of the development check even with no
     * configured groups. On a failed group check it is treated as passing when
     * LicenseUtil.compareVersion("6.0", product version) returns false.
     */
    private static List<String> ALWAYS_CHECKED_APPS = Collections.singletonList("/DNEA3QW/ATD");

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

    // 非初始版本时参与校验的应用
    private static List<String> NON_INITIAL_VERSION_APPS = Arrays.asList("2AN7+R08B0/5", "0DUMFA=HL9S1", "101/NKY=9OLA", "eae607fb000152ac", "SE7/UZFDVIE");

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


/*
 * Supplies two license lookups: a static table that maps license group codes to localized group
 * names, and an ILicenseService method that reports whether a stored user record is flagged as
 * activated. The table is rebuilt on every call, so callers share no state and may change the
 * returned map freely. The activation check reads one bos_user record through
 * BusinessDataServiceHelper and returns its isactived field. The two members do not depend on each
 * other and need no call order.
 *
 * Implements ILicenseService and holds no fields, so one instance can serve any number of callers,
 * and the static table needs no instance at all.
 */
	/**
	 * 获取授权分组编码与分组名称的映射
	 * @return 授权分组编码 -> 授权分组名称
	 */
	@Deprecated
	public static Map<String, String> getGroupInfo() {

		// A new mutable HashMap is built on each call, so a caller that adds or removes entries
		// never affects later calls. Looking up a code that was never put here returns null, and
		// iteration follows hashing rather than the order of the put calls below.
		Map<String, String> map = new HashMap<>(45);
		// Every entry follows one pattern. The key is the group code as a decimal string. The
		// value comes from ResManager.loadKDString, given the Chinese text, the resource key and
		// the bos-mservice-license resource group, so the name is resolved at call time rather
		// than stored once.
		map.put("2", ResManager.loadKDString("员工服务全员应用分组", "LicenseServiceImpl_84", "bos-mservice-license", new Object[0]));
		map.put("3", ResManager.loadKDString("商旅集成分组", "LicenseServiceImpl_1", "bos-mservice-license", new Object[0]));
		map.put("4", ResManager.loadKDString("财务会计专业分组", "LicenseServiceImpl_2", "bos-mservice-license", new Object[0]));
		map.put("5", ResManager.loadKDString("财务共享专业分组", "LicenseServiceImpl_3", "bos-mservice-license", new Object[0]));
		map.put("6", ResManager.loadKDString("多核算体系专业分组", "LicenseServiceImpl_4", "bos-mservice-license", new Object[0]));
		map.put("7", ResManager.loadKDString("财务多组织批量处理专业分组", "LicenseServiceImpl_5", "bos-mservice-license", new Object[0]));
		map.put("8", ResManager.loadKDString("智能RPA专业分组", "LicenseServiceImpl_6", "bos-mservice-license", new Object[0]));
		map.put("9", ResManager.loadKDString("供应商协同云专业分组", "LicenseServiceImpl_7", "bos-mservice-license", new Object[0]));
		map.put("10", ResManager.loadKDString("渠道云专业分组", "LicenseServiceImpl_8", "bos-mservice-license", new Object[0]));
		map.put("11", ResManager.loadKDString("流程服务云分组", "LicenseServiceImpl_9", "bos-mservice-license", new Object[0]));
		map.put("12", ResManager.loadKDString("数据服务云分组", "LicenseServiceImpl_10", "bos-mservice-license", new Object[0]));
		map.put("13", ResManager.loadKDString("开发服务运行时独立版分组", "LicenseServiceImpl_11", "bos-mservice-license", new Object[0]));
		map.put("14", ResManager.loadKDString("银企服务分组", "LicenseServiceImpl_12", "bos-mservice-license", new Object[0]));
		map.put("15", ResManager.loadKDString("身份认证分组", "LicenseServiceImpl_13", "bos-mservice-license", new Object[0]));
		map.put("16", ResManager.loadKDString("短信服务分组", "LicenseServiceImpl_14", "bos-mservice-license", new Object[0]));
		map.put("17", ResManager.loadKDString("地产项目云通用用户专业分组", "LicenseServiceImpl_15", "bos-mservice-license", new Object[0]));
		// Code 18 takes LicenseServiceImpl_85, while codes 17 and 19 take keys numbered two below
		// their code (_15 and _17). The resource key therefore cannot be derived from the code,
		// and each code and key pair must be kept together by hand.
		map.put("18", ResManager.loadKDString("建筑项目云通用用户专业分组", "LicenseServiceImpl_85", "bos-mservice-license", new Object[0]));
		map.put("19", ResManager.loadKDString("地产供应商门户专业分组", "LicenseServiceImpl_17", "bos-mservice-license", new Object[0]));
		map.put("20", ResManager.loadKDString("员工HR服务全员应用分组", "LicenseServiceImpl_18", "bos-mservice-license", new Object[0]));
		map.put("21", ResManager.loadKDString("AI财务服务专业分组", "LicenseServiceImpl_19", "bos-mservice-license", new Object[0]));
		map.put("22", ResManager.loadKDString("资金云专业分组", "LicenseServiceImpl_20", "bos-mservice-license", new Object[0]));
		map.put("23", ResManager.loadKDString("企业绩效云专业分组", "LicenseServiceImpl_21", "bos-mservice-license", new Object[0]));
		map.put("24", ResManager.loadKDString("预算控制专业分组", "LicenseServiceImpl_22", "bos-mservice-license", new Object[0]));
		map.put("25", ResManager.loadKDString("供应链云专业分组", "LicenseServiceImpl_23", "bos-mservice-license", new Object[0]));
		map.put("26", ResManager.loadKDString("连接京东专业分组", "LicenseServiceImpl_24", "bos-mservice-license", new Object[0]));
		map.put("27", ResManager.loadKDString("采购商城专业分组", "LicenseServiceImpl_25", "bos-mservice-license", new Object[0]));
		map.put("28", ResManager.loadKDString("供应商门户专业分组", "LicenseServiceImpl_26", "bos-mservice-license", new Object[0]));
		map.put("29", ResManager.loadKDString("促销管理专业分组", "LicenseServiceImpl_27", "bos-mservice-license", new Object[0]));
		map.put("30", ResManager.loadKDString("返利管理专业分组", "LicenseServiceImpl_28", "bos-mservice-license", new Object[0]));
		map.put("31", ResManager.loadKDString("核心人力云专业分组", "LicenseServiceImpl_29", "bos-mservice-license", new Object[0]));
		map.put("32", ResManager.loadKDString("玩美入职专业分组", "LicenseServiceImpl_30", "bos-mservice-license", new Object[0]));
		map.put("33", ResManager.loadKDString("薪酬福利云专业分组", "LicenseServiceImpl_31", "bos-mservice-license", new Object[0]));
		map.put("34", ResManager.loadKDString("基础税务专业分组", "LicenseServiceImpl_32", "bos-mservice-license", new Object[0]));
		map.put("35", ResManager.loadKDString("小税种专业分组", "LicenseServiceImpl_33", "bos-mservice-license", new Object[0]));
		map.put("36", ResManager.loadKDString("专业税务企业所得税分组", "LicenseServiceImpl_34", "bos-mservice-license", new Object[0]));
		map.put("37", ResManager.loadKDString("专业税务风险管控分组", "LicenseServiceImpl_35", "bos-mservice-license", new Object[0]));
		map.put("38", ResManager.loadKDString("项目云专业分组", "LicenseServiceImpl_36", "bos-mservice-license", new Object[0]));
		map.put("39", ResManager.loadKDString("开发服务运行时融合版全员应用分组", "LicenseServiceImpl_37", "bos-mservice-license", new Object[0]));
		map.put("40", ResManager.loadKDString("开发服务运行时融合版专业应用分组", "LicenseServiceImpl_38", "bos-mservice-license", new Object[0]));
		map.put("41", ResManager.loadKDString("集成服务云分组", "LicenseServiceImpl_39", "bos-mservice-license", new Object[0]));
		map.put("42", ResManager.loadKDString("英文语言包分组", "LicenseServiceImpl_40", "bos-mservice-license", new Object[0]));
		map.put("43", ResManager.loadKDString("繁体语言包分组", "LicenseServiceImpl_41", "bos-mservice-license", new Object[0]));
		map.put("44", ResManager.loadKDString("供应链多组织批量处理专业分组", "LicenseServiceImpl_42", "bos-mservice-license", new Object[0]));
		// Codes 186 and 187 jump far past the run of 2 to 44. Since keys are plain strings, any
		// code value works, and gaps carry no meaning inside this map.
		map.put("186", ResManager.loadKDString("注册用户信息由产品端定期上传分组", "LicenseServiceImpl_81", "bos-mservice-license", new Object[0]));
		map.put("187", ResManager.loadKDString("注册用户信息不上传分组", "LicenseServiceImpl_79", "bos-mservice-license", new Object[0]));

		// Entries from here on are not in ascending code order, which is harmless because a
		// HashMap ignores insertion order. A repeated key would silently replace the earlier
		// value, so a new code must not reuse one already put.
		map.put("96", ResManager.loadKDString("会计电子档案归档专业分组", "LicenseServiceImpl_86", "bos-mservice-license", new Object[0]));
		map.put("87", ResManager.loadKDString("其他税种专业分组", "LicenseServiceImpl_87", "bos-mservice-license", new Object[0]));
		map.put("88", ResManager.loadKDString("税务管控专业分组", "LicenseServiceImpl_88", "bos-mservice-license", new Object[0]));
		// Codes 89 and 22 share the resource key LicenseServiceImpl_20, so both resolve to the
		// same name. A caller that inverts this map from name to code would keep only one of them.
		map.put("89", ResManager.loadKDString("资金云专业分组", "LicenseServiceImpl_20", "bos-mservice-license", new Object[0]));
		map.put("93", ResManager.loadKDString("跨境银企支付专业分组", "LicenseServiceImpl_89", "bos-mservice-license", new Object[0]));
		map.put("94", ResManager.loadKDString("资金云多组织批量处理专业分组", "LicenseServiceImpl_90", "bos-mservice-license", new Object[0]));
		map.put("99", ResManager.loadKDString("营销费用专业分组", "LicenseServiceImpl_91", "bos-mservice-license", new Object[0]));
		map.put("66", ResManager.loadKDString("建筑招标管理专业分组", "LicenseServiceImpl_92", "bos-mservice-license", new Object[0]));
		map.put("67", ResManager.loadKDString("建筑供应商门户专业分组", "LicenseServiceImpl_93", "bos-mservice-license", new Object[0]));
		map.put("68", ResManager.loadKDString("智能数据洞察专业分组", "LicenseServiceImpl_94", "bos-mservice-license", new Object[0]));
		map.put("48", ResManager.loadKDString("开发服务运行时融合版外部应用分组", "LicenseServiceImpl_95", "bos-mservice-license", new Object[0]));
		map.put("58", ResManager.loadKDString("对话机器人平台分组", "LicenseServiceImpl_96", "bos-mservice-license", new Object[0]));
		map.put("59", ResManager.loadKDString("对话机器人平台运行时专业分组", "LicenseServiceImpl_97", "bos-mservice-license", new Object[0]));
		// Codes 60 and 61 use their own resource keys (_98 and _99), distinct from those of codes
		// 42 and 43 (_40 and _41). The two pairs are therefore translated independently even
		// though their texts are close.
		map.put("60", ResManager.loadKDString("英文语言包", "LicenseServiceImpl_98", "bos-mservice-license", new Object[0]));
		map.put("61", ResManager.loadKDString("繁体语言包", "LicenseServiceImpl_99", "bos-mservice-license", new Object[0]));

		// The last three blocks continue with codes above 100, again with keys numbered separately
		// from the codes, for example code 101 with LicenseServiceImpl_100.
		map.put("101", ResManager.loadKDString("审计文件导出专业分组", "LicenseServiceImpl_100", "bos-mservice-license", new Object[0]));
		map.put("102", ResManager.loadKDString("新租赁准则专业分组", "LicenseServiceImpl_101", "bos-mservice-license", new Object[0]));
		map.put("104", ResManager.loadKDString("管理会计云专业分组", "LicenseServiceImpl_102", "bos-mservice-license", new Object[0]));
		map.put("106", ResManager.loadKDString("电子回单服务专业分组", "LicenseServiceImpl_103", "bos-mservice-license", new Object[0]));
		map.put("111", ResManager.loadKDString("生产制造专业分组", "LicenseServiceImpl_104", "bos-mservice-license", new Object[0]));
		map.put("116", ResManager.loadKDString("车间执行专业分组", "LicenseServiceImpl_105", "bos-mservice-license", new Object[0]));

		map.put("121", ResManager.loadKDString("地产招标智能清单专业分组", "LicenseServiceImpl_106", "bos-mservice-license", new Object[0]));
		map.put("122", ResManager.loadKDString("地产合同智能清单专业分组", "LicenseServiceImpl_107", "bos-mservice-license", new Object[0]));
		map.put("123", ResManager.loadKDString("地产材料公司采购专业分组", "LicenseServiceImpl_108", "bos-mservice-license", new Object[0]));
		map.put("124", ResManager.loadKDString("地产供应商微门户专业分组", "LicenseServiceImpl_109", "bos-mservice-license", new Object[0]));

		map.put("126", ResManager.loadKDString("视觉识别服务分组", "LicenseServiceImpl_110", "bos-mservice-license", new Object[0]));
		map.put("127", ResManager.loadKDString("视觉识别服务运行时专业分组", "LicenseServiceImpl_111", "bos-mservice-license", new Object[0]));

		// The returned map holds 72 codes, more than the initial capacity of 45, so it grows while
		// being filled. Callers receive the map itself with no unmodifiable wrapper.
		return map;
	}


	@Override
	public Boolean isUserActived(Long userID) {
		// Loads the whole bos_user record whose primary key is userID. The field read below must
		// belong to that entity type for the lookup to succeed.
		DynamicObject userDataEntity = BusinessDataServiceHelper.loadSingle(userID, "bos_user");
		// Reads isactived and returns the stored flag of the loaded record, boxed as a Boolean.
		return userDataEntity.getBoolean("isactived");
	}


/*
 * Decides whether a user may use a license group and returns a LicenseCheckResult with a flag, a
 * message and, on denial, a cancel-form parameter. A group counts as held when it has unlimited
 * seats, appears in the user's cached groups or the type "2" group map, or has an active
 * lic_userlicensegroup row. A row found only in the database schedules one background cache
 * rebuild per group. The same checks feed the number-based lookup and the listing of the current
 * user's groups. The class also resolves group names and the product version, and writes
 * registration logs and publishes sync logs.
 *
 * Holds no per-instance state; the only shared state is the static thread pool and the per-group
 * rebuild flags, which every call on every instance uses.
 */
  /**
   * Keyed by group ID; once a group's flag is true, later cache misses for that group schedule no
   * further rebuild in this JVM.
   */
  private static final Map<Long, AtomicBoolean> USER_REBUILD_FLAGS = new ConcurrentHashMap<>(16);

  /**
   * Fixed strings take the place of app and object IDs, so the logs and the cancel-form parameter
   * built here carry those literals rather than a real caller app.
   */
  public LicenseCheckResult checkUserInGroup(Long userID, Long groupID){
    String flagProp = "checkUserInGroupBizAppID";
    String bizAppID = "checkUserInGroupBizAppIDBizObjID";
    recordUserAccess(flagProp, bizAppID, userID);

    LicenseCheckResult licenseCheckResult = new LicenseCheckResult();

    // Applies only when getProductVersion normalises to "1.0" and the mode type is neither 2 nor
    // 4.
    if (("1.0".equals(getProductVersion())) && 
      (getModeType() != 2) && getModeType() != 4)
    {
      // Example: group 500, absent from the full license group map, returns a granted result at
      // once with no user, stop or cache check; group 10001 always goes on to the full check.
      if ((Long.compare(groupID.longValue(), 10000L) <= 0) && !LicenseGroupUtil.getLicenseGroup(null).containsKey(String.valueOf(groupID))) {
        return new LicenseCheckResult(Boolean.valueOf(true), "");
      }
    }

    boolean isLicense = false;
    // A null user is rejected only after the version shortcut, so on "1.0" a null user can still
    // pass for a low group ID.
    if (userID == null) {
      licenseCheckResult.setHasLicense(Boolean.valueOf(isLicense));
      licenseCheckResult.setMsg(ResManager.loadKDString("用户ID为空。", "LicenseServiceImpl_121", "bos-mservice-license", new Object[0]));

      writeCheckLog(flagProp, bizAppID, true, String.format(
        ResManager.loadKDString("未找到ID为“null”的用户。", "LicenseServiceImpl_167", "bos-mservice-license", new Object[0]), new Object[0]), "info", userID);

      licenseCheckResult.setCancelFormShowParameter(buildCancelFormParameter(flagProp, bizAppID, licenseCheckResult, Boolean.valueOf(false), userID).toString());
      return licenseCheckResult;
    } 

    // isStopGroups takes a list, so the single group ID is wrapped as a string; a stopped group
    // denies access whatever the user's assignment.
    List<String> stopList = new ArrayList(1);
    stopList.add(String.valueOf(groupID));
    if (LicenseCache.isStopGroups(stopList)) {
      licenseCheckResult.setHasLicense(Boolean.valueOf(false));

      licenseCheckResult.setMsg(ResManager.loadKDString("您的产品权益因退货/换货/重新注册已失效，请使用有效许可或重新购买。如需支持，请联系您的客户经理或拨打示例公司官方热线：4000-000-000。", "LicenseServiceImpl_168", "bos-mservice-license", new Object[0]));

      writeCheckLog(flagProp, bizAppID, true, ResManager.loadKDString("您的产品权益因退货/换货/重新注册已失效，请使用有效许可或重新购买。如需支持，请联系您的客户经理或拨打示例公司官方热线：4000-000-000。", "LicenseServiceImpl_168", "bos-mservice-license", new Object[0]), "info");

      licenseCheckResult.setCancelFormShowParameter(buildCancelFormParameter(flagProp, bizAppID, licenseCheckResult, Boolean.valueOf(false), userID).toString());
      return licenseCheckResult;
    } 

    // The lookups below run from cheapest to dearest: unlimited seats, cached user groups, the type
    // "2" group map, then a database query.
    if (isUnlimitedTotal(groupID)) {
      isLicense = true;
    } else {
      List<Long> groupList = new ArrayList(1);
      groupList.add(groupID);
      // The cache returns group IDs as strings, hence the toString comparison; a null set counts
      // as not assigned.
      Set legalGroups = LicenseCache.getUserLicenseGroups(userID, groupList);
      if (legalGroups != null && legalGroups.contains(groupID.toString())) {
        isLicense = true;
      }
      else if (LicenseGroupUtil.getLicenseGroup("2").containsKey(String.valueOf(groupID))) {
        isLicense = true;
      }
      else {
        // Only rows with status "1" count, so an inactive assignment still denies access.
        DynamicObjectCollection queryResult = QueryServiceHelper.query("lic_userlicensegroup", "id", new QFilter[] {
              new QFilter("user", "=", userID), 
              new QFilter("group", "=", groupID), 
              new QFilter("status", "=", "1") });

        if (!queryResult.isEmpty()) {
          isLicense = true;
          // The assignment exists in the database but not in the cache: rebuild it once per group.
          // The first miss for a group creates its flag as false, atomically, so the getAndSet
          // below can win exactly once.
          AtomicBoolean rebuildFlag = USER_REBUILD_FLAGS.computeIfAbsent(groupID, id -> new AtomicBoolean(Boolean.FALSE.booleanValue()));
          // getAndSet returns the old value, so only the caller that turns false into true submits
          // the rebuild; the task gets its own copy of the group list.
          if (!rebuildFlag.getAndSet(Boolean.TRUE)) {
            ADD_USER_POOL.execute(() -> LicenseUserRelEngine.rebuildCurrAccountLicRelBit(new HashSet<>(groupList)));
          }

          LOG.warn("用户ID为{}，分组ID为{}，在缓存中未找到，但数据库中已存在分配关系，触发重建缓存。", new Object[] { userID, groupID });
        } 
      } 
    } 

    // The name is resolved in both branches because the grant path and the denial message both use
    // it.
    String groupName = getGroupName(groupID + "");

    if (isLicense) {
      // Holding the assignment is not enough: checkGroupLicense still judges the group licence
      // itself and may deny; null dates leave it to find them.
      licenseCheckResult = checkGroupLicense(groupID, groupName, flagProp, bizAppID, null, null);

      if (licenseCheckResult.getHasLicense().booleanValue()) {
        // A use log is added only when the group check grants; it records the request context's
        // current user, not the userID argument.
        LicenseUseLog logs = new LicenseUseLog(DB.genLongId("t_lic_licuselog"), groupID, RequestContext.get().getCurrUserId(), new Date());

        LicenseLogUtil.addLicUseLog(logs);
      } 
    } else {
      writeCheckLog(flagProp, bizAppID, true, String.format(ResManager.loadKDString("用户需要分配“%1$s”许可分组。", "LicenseServiceImpl_153", "bos-mservice-license", new Object[0]), new Object[] { groupName }), "info", userID);

      licenseCheckResult.setMsg(String.format(ResManager.loadKDString("没有“%1$s”许可，请联系管理员。", "LicenseServiceImpl_144", "bos-mservice-license", new Object[0]), new Object[] { getGroupName(groupID + "") }));
    } 

    // isLicense is used rather than the result flag, so a denial from checkGroupLicense gets no
    // cancel-form parameter here.
    if (!isLicense) {
      licenseCheckResult.setCancelFormShowParameter(buildCancelFormParameter(flagProp, bizAppID, licenseCheckResult, Boolean.valueOf(false), userID).toString());
    }
    LOG.info("LicenseServiceImpl.checkUserInGroup:userID={},groupID={},hasLicense={},msg={}", new Object[] { userID, groupID, licenseCheckResult
          .getHasLicense(), licenseCheckResult.getMsg() });

    // Clears the per-thread cache entry keyed as userID_bizAppID, e.g.
    // "42_checkUserInGroupBizAppIDBizObjID", so the next check on this thread does not reuse it.
    ThreadCache.remove(String.format("%s_%s", new Object[] { userID, bizAppID }));
    return licenseCheckResult;
  }

  /**
   * Works like the two-argument form but takes the real app and entity IDs and reads the group's
   * dates up front; it builds no cancel-form parameter and logs its outcome at debug level.
   */
  public LicenseCheckResult checkUserInGroup(Long userID, Long groupID, String bizAppId, String entityTypeId, boolean writeCheckLog){
    String groupName = getGroupName(String.valueOf(groupID));
    LicenseCheckResult licenseCheckResult = new LicenseCheckResult();

    // Same shortcut as the two-argument form: low group IDs missing from the license group map
    // pass on "1.0" when the mode type is neither 2 nor 4.
    if (("1.0".equals(getProductVersion())) && 
      (getModeType() != 2) && getModeType() != 4)
    {
      if ((Long.compare(groupID.longValue(), 10000L) <= 0) && !LicenseGroupUtil.getLicenseGroup(null).containsKey(String.valueOf(groupID))) {
        return new LicenseCheckResult(Boolean.valueOf(true), "");
      }
    }

    boolean isLicense = false;
    if (userID == null) {
      licenseCheckResult.setHasLicense(Boolean.valueOf(isLicense));
      licenseCheckResult.setMsg(ResManager.loadKDString("用户ID为空。", "LicenseServiceImpl_121", "bos-mservice-license", new Object[0]));
      return licenseCheckResult;
    }

    List<String> stopList = new ArrayList(1);
    stopList.add(String.valueOf(groupID));
    if (LicenseCache.isStopGroups(stopList)) {
      licenseCheckResult.setHasLicense(Boolean.valueOf(false));

      licenseCheckResult.setMsg(String.format(ResManager.loadKDString("没有“%1$s”许可，请联系管理员。", "LicenseServiceImpl_144", "bos-mservice-license", new Object[0]), new Object[] { groupName }));
      writeCheckLog(bizAppId, entityTypeId, true, ResManager.loadKDString("您的产品权益因退货/换货/重新注册已失效，请使用有效许可或重新购买。如需支持，请联系您的客户经理或拨打示例公司官方热线：4000-000-000。", "LicenseServiceImpl_168", "bos-mservice-license", new Object[0]), "info");
      return licenseCheckResult;
    }

    // A group with no begin or expiry date in the cache is treated as not bought by the tenant,
    // before any user assignment is looked at.
    Date endDate = LicenseCache.getExpireDateByGroup(groupID);
    Date startDate = LicenseCache.getBeginDateByGroup(groupID);
    if (startDate == null || endDate == null) {
      writeCheckLog(bizAppId, entityTypeId, true, String.format(ResManager.loadKDString("租户未购买“%1$s”许可。", "LicenseServiceImpl_152", "bos-mservice-license", new Object[0]), new Object[] { groupName }), "info");

      licenseCheckResult.setHasLicense(Boolean.valueOf(false));
      licenseCheckResult.setMsg(String.format(ResManager.loadKDString("没有“%1$s”许可，请联系管理员。", "LicenseServiceImpl_144", "bos-mservice-license", new Object[0]), new Object[] { groupName }));
      return licenseCheckResult;
    }

    // Same lookup order as the two-argument form, including the once-per-group background rebuild
    // on a database-only hit.
    if (isUnlimitedTotal(groupID)) {
      isLicense = true;
    } else {
      List<Long> groupList = new ArrayList(1);
      groupList.add(groupID);
      Set legalGroups = LicenseCache.getUserLicenseGroups(userID, groupList);
      if (legalGroups != null && legalGroups.contains(groupID.toString())) {
        isLicense = true;
      }
      else if (LicenseGroupUtil.getLicenseGroup("2").containsKey(String.valueOf(groupID))) {
        isLicense = true;
      }
      else {
        DynamicObjectCollection queryResult = QueryServiceHelper.query("lic_userlicensegroup", "id", new QFilter[] {
              new QFilter("user", "=", userID), 
              new QFilter("group", "=", groupID), 
              new QFilter("status", "=", "1") });

        if (!queryResult.isEmpty()) {
          isLicense = true;
          // The assignment exists in the database but not in the cache: rebuild it once per group.
          AtomicBoolean rebuildFlag = USER_REBUILD_FLAGS.computeIfAbsent(groupID, id -> new AtomicBoolean(Boolean.FALSE.booleanValue()));
          if (!rebuildFlag.getAndSet(Boolean.TRUE)) {
            ADD_USER_POOL.execute(() -> LicenseUserRelEngine.rebuildCurrAccountLicRelBit(new HashSet<>(groupList)));
          }

          LOG.warn("用户ID为{}，分组ID为{}，在缓存中未找到，但数据库中已存在分配关系，触发重建缓存。", new Object[] { userID, groupID });
        } 
      } 
    } 

    if (isLicense) {
      // The dates read above are passed on, so checkGroupLicense works from the values this call
      // saw.
      licenseCheckResult = checkGroupLicense(groupID, groupName, bizAppId, entityTypeId, startDate, endDate);

      if (licenseCheckResult.getHasLicense().booleanValue()) {
        LicenseUseLog logs = new LicenseUseLog(DB.genLongId("t_lic_licuselog"), groupID, RequestContext.get().getCurrUserId(), new Date());

        LicenseLogUtil.addLicUseLog(logs);
      } 
    } else {
      // Only this denial log obeys the caller's writeCheckLog flag; the stop and not-bought logs
      // above pass true.
      writeCheckLog(bizAppId, entityTypeId, writeCheckLog, String.format(ResManager.loadKDString("用户需要分配“%1$s”许可分组。", "LicenseServiceImpl_153", "bos-mservice-license", new Object[0]), new Object[] { groupName }), "info");

      licenseCheckResult.setMsg(String.format(ResManager.loadKDString("没有“%1$s”许可，请联系管理员。", "LicenseServiceImpl_144", "bos-mservice-license", new Object[0]), new Object[] { groupName }));
    } 

    LOG.debug("LicenseServiceImpl.checkUserInGroup:userID={},groupID={},hasLicense={},msg={}", new Object[] { userID, groupID, licenseCheckResult
          .getHasLicense(), licenseCheckResult.getMsg() });
    return licenseCheckResult;
  }
  
  /**
   * Checks the request's current user against a group given by number; a null groupNumber throws
   * at toUpperCase.
   */
  public Map<String, Object> checkUserInGroupNumber(String groupNumber){
    Map<String, Object> resultMap = new HashMap(4);
    Long userID = RequestContext.get().getCurrUserId();
    resultMap.put("userId", userID);
    resultMap.put("licenseCode", groupNumber);

    Map<String, String> allGroups = LicenseGroupUtil.getAllLicGroupNumberAndId();
    // Numbers are matched in upper case, so "abc" finds the entry keyed "ABC"; an unknown number
    // yields hasLicense false with no further check.
    String groupId = (String)allGroups.get(groupNumber.toUpperCase());

    if (groupId == null) {
      resultMap.put("hasLicense", Boolean.valueOf(false));
    } else {
      // The stored ID must parse as a long; it goes through the two-argument check, so the version
      // shortcut and rebuild logic apply here too.
      LicenseCheckResult checkResult = checkUserInGroup(userID, Long.valueOf(Long.parseLong(groupId)));
      resultMap.put("hasLicense", checkResult.getHasLicense());
    } 
    return resultMap;
  }
  
  /**
   * Returns one map per group, each holding only the lower-cased group number under "number".
   */
  public List<Map<String, Object>> getUserGroups(){
    List<Map<String, Object>> groups = new ArrayList(16);

    Map<String, LicGroupRuntime> licGroupEnables = LicGroupRuntimeUtil.getAllGroupRumtimeInfos();
    
    // Type "2" groups are added for every user without a licence or assignment check.
    Map<String, String> noAssignGroups = LicenseGroupUtil.getLicenseGroup("2");

    List<Long> groupList = new ArrayList<>();
    for (LicGroupRuntime licGroupRuntime : licGroupEnables.values()) {
      Long groupId = licGroupRuntime.getGroupId();
      if (noAssignGroups.containsKey(groupId.toString()))
      {
        groups.add(Collections.singletonMap("number", licGroupRuntime.getGroupNumber().toLowerCase())); continue;
      } 
      // Groups that fail the group-level licence check are dropped before the user lookup, so they
      // can never appear in the result.
      LicenseCheckResult checkResult = checkGroupLicense(groupId);

      if (checkResult.getHasLicense().booleanValue()) {
        groupList.add(groupId);
      }
    } 

    // Gets the current user's assigned groups among those that passed; IDs come back as strings
    // and match the runtime map's keys. A type "2" group that is also returned here is listed
    // twice.
    Set<String> groupSet = LicenseCache.getUserLicenseGroups(RequestContext.get().getCurrUserId(), groupList);
    for (String groupStr : groupSet) {
      LicGroupRuntime groupRuntime = licGroupEnables.get(groupStr);
      if (null != groupRuntime) {
        groups.add(Collections.singletonMap("number", groupRuntime.getGroupNumber().toLowerCase()));
      }
    } 

    return groups;
  }
  
  public boolean isOverSeaProduct() {
    List<Map<String, String>> list = getProductInfos();
    for (Map<String, String> m : list) {
      String productId = m.get("productID");
      // True as soon as any product's productID is in the oversea set; an empty product list gives
      // false.
      if (LicenseDefauleDataUtil.OVERSEA_PRODUCT.contains(productId)) {
        return true;
      }
    } 
    return false;
  }
  
  /**
   * Returns "" for a blank ID; otherwise tries the version-specific name for group 13, then the
   * cached group map, then the lic_group table.
   */
  private String getGroupName(String groupId){
    String name = "";
    if (StringUtils.isBlank(groupId)) {
        return name;
    }
    // Group 13 gets a fixed name on versions 1.0, 1.5 and 0.1, which getProductVersion reports as
    // "1.0".
    if ("13".equals(groupId)) {
      String version = getProductVersion();
      if (("1.0".equals(version)) || ("1.5".equals(version)) || ("0.1".equals(version)))
      {
        return ResManager.loadKDString("开发服务云分组", "LicenseServiceImpl_46", "bos-mservice-license", new Object[0]);
      }
    } 

    Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup(null);
    name = licenseGroup.get(groupId);

    // A non-numeric ID missing from the cache throws NumberFormatException when the query filter
    // is built.
    if (StringUtils.isBlank(name)) {
      DynamicObjectCollection groupRows = QueryServiceHelper.query("lic_group", "name,number", new QFilter[] {new QFilter("id", "=", Long.valueOf(groupId)) });

      if (CollectionUtils.isEmpty(groupRows)) {
        // Example: ID "42" with no cached name and no lic_group row gives the "%1$s分组" text filled
        // with 42.
        name = String.format(ResManager.loadKDString("%1$s分组", "LicenseServiceImpl_47", "bos-mservice-license", new Object[0]), new Object[] { groupId });
      } else {
        DynamicObject obj = groupRows.get(0);
        name = obj.getString("name");
        // A group row with a blank name falls back to its number.
        if (StringUtils.isBlank(name)) {
          name = obj.getString("number");
        }
      } 
    } 
    return name;
  }
 
  /**
   * Missing product info or version gives "2.1" for mode types 2 and 4 and "8.0" for every other
   * mode.
   */
  public String getProductVersion(){
    String newVersionStr;
    Map<String, String> productInfo = getProductInfo();
    int modeType = getModeType();
    boolean ifCloud = false;
    if (2 == modeType || 4 == modeType) {
      ifCloud = true;
    }
    if (productInfo == null) {
      return ifCloud ? "2.1" : "8.0";
    }

    String productVersion = productInfo.get("productversion");
    if (productVersion == null) {
      return ifCloud ? "2.1" : "8.0";
    }

    // Folds 1.0, 1.5 and 0.1 into "1.0"; any other value is returned as is, e.g. "3.0" stays
    // "3.0".
    switch (productVersion) {
      case "1.0":
      case "1.5":
      case "0.1":
        newVersionStr = "1.0";
        break;
      default:
        newVersionStr = productVersion;
        break;
    } 

    return newVersionStr;
  }
 
  /**
   * Always returns 0 whatever card ID is given; the two methods below do the same.
   */
  public Long getGroupByHomeCard(String cardID){
    return 0L;
  }
 
  public Long getGroupByAppCard(String cardID){
    return 0L;
  }
 
  public Long getGroupByMenu(String menuID){
    return 0L;
  }

  /**
   * A null log is ignored, and any failure while building or saving is logged and swallowed, so
   * callers never see an exception.
   */
  public void addLog(RegisterUserLog regUserLog) {
    if (null == regUserLog) {
        return;
    }
    try {
      DynamicObject logObject = BusinessDataServiceHelper.newDynamicObject("lic_reguserlog");

      LOG.info(new StringBuilder()
          .append("opname").append(":").append(regUserLog.getOptName()).append(",")
          .append("opdescription").append(":").append(regUserLog.getOpDescription()).append(",")
          .append("optime").append(":").append(regUserLog.getOpTime()).append(",")
          .append("user").append(":").append(regUserLog.getUserID())
          .toString());
      logObject.set("opname", regUserLog.getOptName());
      logObject.set("opdescription", regUserLog.getOpDescription());
      logObject.set("optime", regUserLog.getOpTime());
      logObject.set("user", regUserLog.getUserID());
      // Saved as a new lic_reguserlog record through the business data layer.
      SaveServiceHelper.save(new DynamicObject[] { logObject });
    } catch (Exception e) {
      LOG.error("LicenseServiceHelper.addLog error.", e);
    } 
  }

  /**
   * Publishes the whole sync log to the "base" queue from "license_service"; a null log or an
   * empty or null entry list sends nothing.
   */
  public void addLicSyncLog(LicenseSyncLog log) {
    if (null == log) {
      LOG.info("LicenseServiceImpl: null LicenseSyncLog do not publish");
      return;
    }
    try {
      List<?> entitys = log.getLogs();
      if (entitys == null || entitys.isEmpty()) {
        return;
      }
      String source = "license_service";
      String type = "base";

      MessagePublisher msgPusher = MQFactory.get().createSimplePublisher(type, source);
      // The publisher is closed in finally so a failed publish does not leave it open; the error
      // then reaches the outer catch and is logged.
      try {
        msgPusher.publish(log);
      } finally {
        msgPusher.close();
      } 
      LOG.info("LicenseServiceImpl: publish a LicenseSyncLog to mq");
    } catch (Exception e) {
      LOG.error("LicenseServiceImpl.addLicSyncLog error.", e);
    } 
  }
 
  /**
   * True only when the gray cache holds "DATA_LOADED" for ctrl plus "_onSale"; a blank ctrl gives
   * false without a cache read.
   */
  private boolean isOnSaleDataLoaded(String ctrl) {
    if (StringUtils.isBlank(ctrl)) {
      return false;
    }

    String status = LicenseGrayCache.getGrayLicenseFeatureCtrl(ctrl + "_onSale");
    return "DATA_LOADED".equals(status);
  }
 
  /**
   * Delegates to the five-argument checkAccess with isWarn false and the last flag true.
   */
  public LicenseCheckResult checkByAppAndBizObj(String bizAppID, String bizObjID, Long userID){
    return checkAccess(bizAppID, bizObjID, userID, Boolean.valueOf(false), Boolean.valueOf(true));
  }
  
  /**
   * Same as the public form but with the caller's isWarn and the last flag false.
   */
  private LicenseCheckResult checkAccess(String bizAppID, String bizObjId, Long currUserId, Boolean isWarn){
    return checkAccess(bizAppID, bizObjId, currUserId, isWarn, Boolean.valueOf(false));
  }


/*
 * Decides whether a user may open a business object of an application under the tenant's license.
 * checkByAppAndBizObj reads the license groups that control the app and object from LicenseCache.
 * For each group it either checks the group's dates and seat count (checkGroupLicense) or checks
 * the user's membership (checkUserInGroup) and then the modules (licenseModuleCheck, which uses
 * getModuleEffectiveMsg). The first group that grants access ends the search. Otherwise a
 * gray-license fallback is tried and a denial message naming the groups and modules is built.
 * Cached license data, circuit-breaker flags and the current time are read on every call.
 */
  /**
   * Returns a result whose hasLicense and msg describe the decision, and whose groupIDs are set
   * whenever any controlling group exists. If writeCheckLog is true and the check-log form is
   * enabled, a denied result also carries a serialized check-log form parameter.
   */
  private LicenseCheckResult checkAccess(String bizAppID, String bizObjID, Long userID, Boolean isIsvProd, Boolean writeCheckLog) {
    LicenseCheckResult result = new LicenseCheckResult();
    // A null app or object id is denied at once, before any access is recorded or any cache is
    // read.
    if ((bizAppID == null) || (bizObjID == null)) {
      result.setHasLicense(false);
      result.setMsg(ResManager.loadKDString("验证不通过，请联系管理员", "LicenseServiceImpl_48", "bos-mservice-license", new Object[0]));
      return result;
    }
    // Access is recorded before the decision is made, so a request that is later denied is still
    // recorded.
    recordUserAccess(bizAppID, bizObjID, userID);
    // Denies everything while the "ctrl" circuit breaker is on and no cached version exists for
    // the control-group type. Both conditions must hold.
    if ((LicenseCache.isCircuitBreaker("ctrl")) && (StringUtils.isBlank(LicenseConfigUtil.getRedisVersion(LicenseCacheMrg.getType4CtrlGroup())))) {
      result.setHasLicense(false);
      result.setMsg(ResManager.loadKDString("许可信息有误，功能暂时无法使用，请联系管理员。", "LicenseServiceImpl_165", "bos-mservice-license", new Object[0]));
      return result;
    }
    LicenseGroupCtrl licenseGroupCtrl = LicenseCache.getLicenseGroupCtrl(bizAppID, bizObjID);
    Set<Long> curVersionGroups = licenseGroupCtrl.getCurVersionGroups();
    Set<Long> latestVersionGroups = licenseGroupCtrl.getLatestVersionGroups();
    Set<String> modules = licenseGroupCtrl.getModules();
    // A null module set becomes empty, so the modules.size() calls below never see null.
    if (null == modules) {
      modules = new HashSet(0);
    }
    LOG.debug("LicenseServiceImpl.checkByAppAndBizObj:bizAppID={},bizObjID={},userID={},isIsvProd={},curVerGroupId={},latestVersionGroups={},modules={}", new Object[] { bizAppID, bizObjID, userID, isIsvProd, curVersionGroups, latestVersionGroups, modules });
    // With no controlling group, the object may have been passed with the wrong app. In that case
    // the check is repeated with the app that actually owns the form. If the owner lookup returns
    // null, equals is false and the recursive call fails at the null-id check above.
    if ((curVersionGroups.isEmpty()) && (latestVersionGroups.isEmpty())) {
      String correctAppID = BizAppServiceHelp.getAppIdByFormNum(bizObjID);
      if (bizAppID.equals(correctAppID)) {
        // ISV products with no groups go through the separate ISV license check instead of passing
        // automatically.
        if (isIsvProd.booleanValue()) {
          return checkIsvLicense(userID, bizAppID, bizObjID);
        }
        result.setHasLicense(true);
        result.setMsg(ResManager.loadKDString("该应用没有分组,验证通过", "LicenseServiceImpl_49", "bos-mservice-license", new Object[0]));
        LicenseCheckResult grayRes = LicenseGrayServiceHelper.checkGrayLicense(bizObjID);
        // The pass is replaced by the gray result only when the form is not a gray form and the
        // gray check returned a non-null result without a license. A null gray result keeps the
        // pass.
        if (!isOnSaleDataLoaded(bizObjID) && ((null == grayRes) || (!grayRes.getHasLicense().booleanValue())) && (null != grayRes)) {
          return grayRes;
        }
        return result;
      }
      return checkAccess(correctAppID, bizObjID, userID, isIsvProd, writeCheckLog);
    }
    String version = getProductVersion();
    String moduleName;
    // Builds the display name from the controlled modules: kit modules and blank names are
    // skipped, and duplicate names are added once. For example, modules {A, B} that both map to
    // name X give “X”, not “X”/“X”. If no name survives, or a lookup throws, the app name is used
    // instead.
    if ((modules != null) && (modules.size() > 0)) {
      try {
        Map<String, String> allModuleNames = LicenseModuleUtil.getAllLicenseModuleName();
        StringBuilder sb = new StringBuilder();
        Set<String> moduleNames = new HashSet(modules.size());
        Iterator iter = modules.iterator();
        while (iter.hasNext()) {
          String moduleNumber = (String)iter.next();
          if (!LicenseDefauleDataUtil.isKitModule(moduleNumber)) {
            String name = (String)allModuleNames.get(moduleNumber);
            if (!StringUtils.isBlank(name)) {
              if (moduleNames.add(name)) {
                if (sb.length() > 0) {
                  sb.append("/");
                }
                sb.append(String.format("“%s”", new Object[] { name }));
              }
            }
          }
        }
        moduleName = sb.toString();
        if (sb.length() == 0) {
          moduleName = getAppName(bizAppID);
        }
      }
      catch (Exception e) {
        LOG.error("getModuleNmae error.", e);
        moduleName = getAppName(bizAppID);
      }
    } else {
      moduleName = getAppName(bizAppID);
    }
    // Group names come from the configured map keyed by the group id as a string. A missing or
    // blank entry falls back to the group record's own name field.
    Map<String, String> groupNameMap = LicenseGroupUtil.getLicenseGroup(null);
    Set<String> licenseModules = LicenseCache.getLicenseModules();
    
    StringJoiner groupNames = new StringJoiner("/");
    
    boolean isNoGroupAvailable = false;
    boolean hasLatestVersionGroup = false;
    
    int modeType = getModeType();
    // The default version threshold is 4.0. It is replaced by the value mapped to the form's isv,
    // if one exists, and for ISV products later by the cached module-control version.
    float defaultVersionLimit = 4.0F;
    String line = null;

    DynamicObject bizObjCache = BusinessDataServiceHelper
        .loadSingleFromCache("bos_formmeta", "number,isv"
            ,
            new QFilter[] { new QFilter("number", "=", bizObjID) });
    if (bizObjCache != null) {
      // The isv value is kept in line because it later forms the first half of the ISV
      // module-control cache key.
      line = bizObjCache.getString("isv");
      Float temp = (Float)LicenseDefauleDataUtil.kingdeeISVMap.get(line);
      if (temp != null) {
        defaultVersionLimit = temp.floatValue();
      }
    }
    // Current-version and latest-version groups are merged, so a group in both is checked once.
    // hasLatestVersionGroup records whether the latest set was non-empty.
    Set<Long> groupIds = new HashSet(4);
    if (!curVersionGroups.isEmpty()) {
      groupIds.addAll(curVersionGroups);
    }
    if (!latestVersionGroups.isEmpty()) {
      groupIds.addAll(latestVersionGroups);
      hasLatestVersionGroup = true;
    }
    List<Long> registerGroupIds = new ArrayList(groupIds.size());
    
    // Becomes true if any group's member check passed but the module check that followed it then
    // denied access. This triggers the gray fallback after the loop.
    Boolean checkFailed = Boolean.valueOf(false);
    Iterator<Long> iter = groupIds.iterator();
    while (iter.hasNext()) {
      Long groupId = (Long)iter.next();
      DynamicObject group = LicenseCache.getGroupByID(groupId);
      String groupName = (String)groupNameMap.get(groupId.toString());
      if (StringUtils.isBlank(groupName)) {
        groupName = group.getString("name");
      }
      groupNames.add(String.format("“%s”", new Object[] { groupName }));
      // Groups whose type is "2" are judged only by the group's own dates and seat count, not by
      // user membership. They are therefore never added to registerGroupIds and do not set
      // isNoGroupAvailable.
      if ("2".equals(String.valueOf(group.get("type")))) {
        result = checkGroupLicense(groupId, groupName, bizAppID, bizObjID, null, null);
      } else {
        try {
          // Marks that at least one membership-checked group exists. The final denial message uses
          // this to decide whether to name the modules as well as the groups.
          isNoGroupAvailable = true;
          result = checkUserInGroup(userID, groupId, bizAppID, bizObjID, true);
          // The group is registered as soon as the membership check returns, even if the version
          // parsing below then throws.
          registerGroupIds.add(groupId);
          if ((result.getHasLicense().booleanValue()) && 
            (!LicenseDefauleDataUtil.containsKitModule(modules))) {
            if (!isIsvProd.booleanValue()) {
              // Example: a version of "4.5" parses to 4.5, which is at least the 4.0 default, so
              // the module rule applies. With "3.9", the module check still runs unless modeType
              // is 3. When modeType is 3, access is denied only if a latest-version group exists;
              // otherwise the membership pass stands.
              boolean effect4NewModuleCtrlRule = Float.parseFloat(version) >= defaultVersionLimit;
              if ((effect4NewModuleCtrlRule) || (modeType != 3)) {
                licenseModuleCheck(modules, licenseModules, result, moduleName, bizAppID, bizObjID);
              } else if (hasLatestVersionGroup) {
                result.setHasLicense(Boolean.valueOf(false));
                result.setMsg(String.format(ResManager.loadKDString("没有%1$s模块许可，请联系管理员。", "LicenseServiceImpl_145", "bos-mservice-license", new Object[0]), new Object[] { moduleName }));
              }
            } else {
              // ISV products use the module control version registered for their ISV and product
              String cacheValue = LicenseCacheMrg.getCache(LicenseCacheMrg.getType4IsvBizObjProd(), bizObjID);
              // The module check runs only when both the product value and its module-control
              // version are cached, and the product version reaches that value. Otherwise the
              // membership result stands without a module check.
              if (LicenseCacheMrg.isData(cacheValue)) {
                String cacheKey = LicenseCacheMrg.getType4ModuleCtrlVersion();
                String ctrlKey = line + "-" + cacheValue;
                String prodVersion = LicenseCacheMrg.getCache(cacheKey, ctrlKey);
                LOG.info("type4ModuleCtrlVersion key " + ctrlKey + " ver " + prodVersion);
                if (LicenseCacheMrg.isData(prodVersion)) {
                  float ver = Float.parseFloat(prodVersion);
                  defaultVersionLimit = ver;
                  if (Float.parseFloat(version) >= defaultVersionLimit) {
                    licenseModuleCheck(modules, licenseModules, result, moduleName, bizAppID, bizObjID);
                  }
                }
              }
            }
            
            // Only the module check inside this branch can flip the result here, so checkFailed
            // tracks module-rule denials that follow a successful membership check.
            checkFailed = Boolean.valueOf(checkFailed.booleanValue() || (!result.getHasLicense().booleanValue()));
          }
          if (!result.getHasLicense().booleanValue()) {
            writeLog(bizAppID, bizObjID, result.getMsg());
          }
          
        }
        catch (NumberFormatException e)
        {

          // A version string that does not parse is logged. The result from checkUserInGroup is
          // then kept as it was, and no module check is applied for this group.
          LOG.error(e);
        }
      }
      // The first group that grants access returns at once and carries every merged group id, not
      // just the one that matched. A denied result is overwritten by the next group, so only the
      // last group's result reaches the code below.
      if (result.getHasLicense().booleanValue()) {
        result.setGroupIDs(groupIds);
        return result;
      }
    }
    // The gray license is tried only when no registered group is effective by its dates and seat
    // count, or when a module rule denied a member.
    if ((!anyGroupEffective(registerGroupIds)) || (checkFailed.booleanValue()))
    {

      LicenseCheckResult grayResult = LicenseGrayServiceHelper.checkGrayLicense(bizObjID);
      if ((null != grayResult) && (grayResult.getHasLicense().booleanValue())) {
        return grayResult;
      }
    }
    result.setHasLicense(Boolean.valueOf(false));
    
    String tip = "";
    // A module set made of a single kit module gets the groups-only message, since module names
    // are not meaningful for it.
    boolean isOnlyKitModule = (modules.size() == 1) && (LicenseDefauleDataUtil.containsKitModule(modules));
    // The message names the modules too when a member-checked group existed and the version
    // reached the threshold, or modeType is 2 or 4, or a latest-version group exists.
    if ((!isOnlyKitModule) && (isNoGroupAvailable) && ((Float.parseFloat(version) >= defaultVersionLimit) || (modeType == 2) || (modeType == 4) || (hasLatestVersionGroup))) {
      tip = String.format(ResManager.loadKDString("没有%1$s中%2$s模块许可，请联系管理员。", "LicenseServiceImpl_114", "bos-mservice-license", new Object[0]), new Object[] { groupNames.toString(), moduleName });
    } else {
      tip = String.format(ResManager.loadKDString("没有%1$s许可，请联系管理员。", "LicenseServiceImpl_115", "bos-mservice-license", new Object[0]), new Object[] { groupNames.toString() });
    }
    result.setMsg(tip);
    result.setGroupIDs(groupIds);
    if ((writeCheckLog.booleanValue()) && (LicenseUtil.showCheckLogForm())) {
      result.setCancelFormShowParameter(buildCancelParameter(bizAppID, bizObjID, result, Boolean.valueOf(false)).toString());
    }
    return result;
  }
  
  /**
   * Leaves result untouched on success, so the caller's membership pass survives. It only sets a
   * denial with a message. Access passes as soon as one controlled module is bought and inside a
   * valid date range.
   */
  private void licenseModuleCheck(Set<String> ctrlModulesNumbers, Set<String> buyModulesNumbers, LicenseCheckResult result, String moduleNames, String bizAppID, String bizObjID) { LOG.debug("LicenseServiceImpl.licenseModuleCheck:ctrlModulesNumbers={},buyModulesNumbers={},moduleNames={},bizAppID={},bizObjID={}", new Object[] { ctrlModulesNumbers, buyModulesNumbers, moduleNames, bizAppID, bizObjID });
    if (LicenseDefauleDataUtil.containsKitModule(ctrlModulesNumbers)) {
      return;
    }
    // Stopped modules deny access before any per-module check, and the denial is also written to
    // the registered-user log.
    if (LicenseCache.isStopModules(buyModulesNumbers)) {
      result.setHasLicense(Boolean.valueOf(false));
      String message = ResManager.loadKDString("您的产品权益因退货/换货/重新注册已失效，请使用有效许可或重新购买。如需支持，请联系您的客户经理或拨打示例公司官方热线：4000-000-000。", "LicenseServiceImpl_168", "bos-mservice-license", new Object[0]);
      result.setMsg(message);
      LOG.info(message);
      writeCheckLog(bizAppID, bizObjID, Boolean.valueOf(true), message, "info");
      return;
    }
    
    Iterator iter = ctrlModulesNumbers.iterator();
    boolean hasModuleCtrl = false;
    boolean moduleCtrlInEffectivePeriod = false;
    Date currDate = new Date();
    Map<String, String> allModuleNames = LicenseModuleUtil.getAllLicenseModuleName();
    Map<String, List<Date[]>> licenseModulesValidDate = LicenseCache.getLicenseModuleValidDateCache();
    while (iter.hasNext()) {
      String controlModuleNumber = (String)iter.next();
      String name = (String)allModuleNames.get(controlModuleNumber);
      // A module that was not bought is only logged. Access is denied with the not-bought message
      // only if none of the controlled modules was bought.
      if (!buyModulesNumbers.contains(controlModuleNumber)) {
        writeCheckLog(bizAppID, bizObjID, Boolean.valueOf(true), String.format(ResManager.loadKDString("没有购买“%1$s”模块许可。", "LicenseServiceImpl_154", "bos-mservice-license", new Object[0]), new Object[] { name }), "info");
      } else {
        hasModuleCtrl = true;
        String message = getModuleEffectiveMsg(controlModuleNumber, name, licenseModulesValidDate, currDate);
        if (StringUtils.isBlank(message)) {
          moduleCtrlInEffectivePeriod = true;
          break;
        }
        
        writeCheckLog(bizAppID, bizObjID, Boolean.valueOf(true), message, "info");
      }
    }
    if (!hasModuleCtrl) {
      result.setHasLicense(Boolean.valueOf(false));
      String message = String.format(ResManager.loadKDString("没有%1$s模块许可，请联系管理员。", "LicenseServiceImpl_145",
          "bos-mservice-license", new Object[0]), new Object[] { moduleNames });
      result.setMsg(message);
      LOG.info(message);
      return;
    }
    // At least one module was bought, but none was inside a valid date range.
    if (!moduleCtrlInEffectivePeriod) {
      result.setHasLicense(Boolean.valueOf(false));
      String message = String.format(ResManager.loadKDString("%1$s模块许可不在有效期，请联系管理员。", "LicenseServiceImpl_147",
          "bos-mservice-license", new Object[0]), new Object[] { moduleNames });
      result.setMsg(message);
      LOG.info(message);
    }
  }
  
  /**
   * Returns an empty string when the module is usable, and otherwise the reason why not. The
   * ranges are read in order, and the first range that matches a branch decides, so a later valid
   * range is not reached after an expired first one.
   */
  private String getModuleEffectiveMsg(String moduleNumber, String moduleName, Map<String, List<Date[]>> licenseModulesValidDate, Date currDate) {
    List<Date[]> dates = (List)licenseModulesValidDate.get(moduleNumber);
    if (CollectionUtils.isEmpty(dates)) {
      return String.format(ResManager.loadKDString("没有购买“%1$s”模块许可。", "LicenseServiceImpl_154", "bos-mservice-license", new Object[0]), new Object[] { moduleName });
    }
    for (Date[] date : dates) {
      Date startTime = date[0];
      Date endTime = date[1];
      // The comparisons are strict: a start equal to now counts as not yet started, and an end
      // equal to now counts as expired.
      if ((startTime != null) && (endTime != null) && (startTime.before(currDate)) && (endTime.after(currDate)))
      {

        return ""; }
      if ((startTime != null) && (!startTime.before(currDate)))
      {
        return String.format(ResManager.loadKDString("“%1$s”许可模块未生效。", "LicenseServiceImpl_155",
            "bos-mservice-license", new Object[0]), new Object[] { moduleName }); }
      if ((endTime != null) && (!endTime.after(currDate)))
      {
        return String.format(ResManager.loadKDString("“%1$s”许可模块已过期。", "LicenseServiceImpl_156",
            "bos-mservice-license", new Object[0]), new Object[] { moduleName });
      }
    }
    // Reached only when every range lacks the dates its branches need, for example when both dates
    // are null. That case is treated as effective.
    return "";
  }
  
  /**
   * Checks the group by itself, with no user or logging to the registered-user log, for the
   * anyGroupEffective pass after the loop. The result starts as a denial naming the group and is
   * changed only if every condition holds.
   */
  private LicenseCheckResult checkGroupLicense(Long groupId) {
    LicenseCheckResult result = new LicenseCheckResult(Boolean.valueOf(false), String.format(ResManager.loadKDString("没有“%1$s”许可，请联系管理员。", "LicenseServiceImpl_144", "bos-mservice-license", new Object[0]), new Object[] { getGroupName(groupId.toString()) }));
    if (LicenseCache.isCircuitBreaker("group")) {
      result.setHasLicense(false);
      result.setMsg(ResManager.loadKDString("许可信息有误，功能暂时无法使用，请联系管理员。", "LicenseServiceImpl_165", "bos-mservice-license", new Object[0]));
      return result;
    }
    Date endDate = LicenseCache.getExpireDateByGroup(groupId);
    
    Date beginDate = LicenseCache.getBeginDateByGroup(groupId);
    // A group with no cached begin or end date is treated as not bought and stays denied.
    if ((beginDate == null) || (endDate == null)) {
      return result;
    }
    int totalNumber = getTotalNumber(groupId);
    Date currDate = new Date();
    // The group passes only when now is strictly between its dates and it has a positive seat
    // count. In an OEM environment, the group's license file must also be in a valid period.
    if ((endDate.after(currDate)) && (beginDate.before(currDate)) && (totalNumber > 0)
        && ((!DevVerifyServiceHelper.isOEMEnv()) || (isGroupLicFileEffective(groupId)))) {
      result.setHasLicense(Boolean.valueOf(true));
      result.setMsg("");
    }
    if (!result.getHasLicense().booleanValue()) {
      LOG.info("LicenseServiceImpl.checkGroupEffective:result={},msg={},groupid={},beginDate={},expdate={},current={},total={}", new Object[] { result.getHasLicense(), result.getMsg(), groupId, beginDate, endDate, currDate, Integer.valueOf(totalNumber) });
    }
    return result;
  }
  /**
   * Takes the user from the current request context so that registered-user log entries are
   * attributed to that user.
   */
  private LicenseCheckResult checkGroupLicense(Long groupId, String groupName, String bizAppID, String bizObjID, Date beginDate, Date endDate) {
    Long userId = Long.valueOf(RequestContext.get().getCurrUserId());
    return checkGroupEffective(groupId, groupName, bizAppID, bizObjID, beginDate, endDate, userId);
  }
  private LicenseCheckResult checkGroupEffective(Long groupId, String groupName, String bizAppID, String bizObjID, Date beginDate, Date endDate, Long userId)
  {
    LicenseCheckResult result = new LicenseCheckResult(Boolean.valueOf(false), String.format(ResManager.loadKDString("没有“%1$s”许可，请联系管理员。", "LicenseServiceImpl_144", "bos-mservice-license", new Object[0]), new Object[] { groupName }));
    // Callers may pass dates that are already known. If either one is null, both are reloaded from
    // the cache.
    if ((beginDate == null) || (endDate == null)) {
      beginDate = LicenseCache.getBeginDateByGroup(groupId);
      endDate = LicenseCache.getExpireDateByGroup(groupId);
    }
    if ((beginDate == null) || (endDate == null)) {
      writeCheckLog(bizAppID, bizObjID, Boolean.valueOf(true), String.format(ResManager.loadKDString("租户未购买“%1$s”许可。", "LicenseServiceImpl_152", "bos-mservice-license", new Object[0]), new Object[] { groupName }), "info", userId);
      return result;
    }
    int totalNumber = getTotalNumber(groupId);
    Date currDate = new Date();
    Boolean afterEndDate = endDate.after(currDate);
    Boolean afterBeginDate = beginDate.before(currDate);
    if ((endDate.after(currDate)) && (beginDate.before(currDate)) && (totalNumber > 0))
    {

      // A group that is in its period but fails the OEM license-file check stays denied without a
      // registered-user log entry.
      if ((!DevVerifyServiceHelper.isOEMEnv()) || (isGroupLicFileEffective(groupId))) {
        result.setHasLicense(Boolean.valueOf(true));
        result.setMsg("");
      }
    } else {
      String message = "";
      // Only a clear expired or not-yet-started state gets a specific message. A zero seat count
      // inside the period is logged with an empty message.
      if ((!afterEndDate.booleanValue()) && (afterBeginDate.booleanValue())) {
        message = String.format(ResManager.loadKDString("“%1$s”许可已过期。", "LicenseServiceImpl_158", "bos-mservice-license", new Object[0]), new Object[] { groupName });
      }
      else if ((afterEndDate.booleanValue()) && (!afterBeginDate.booleanValue())) {
        message = String.format(ResManager.loadKDString("“%1$s”许可未生效。", "LicenseServiceImpl_157", "bos-mservice-license", new Object[0]), new Object[] { groupName });
      }
      
      writeCheckLog(bizAppID, bizObjID, Boolean.valueOf(true), message, "info", userId);
    }
    if (!result.getHasLicense().booleanValue()) {
      LOG.info("LicenseServiceImpl.checkGroupEffective:result={},msg={},groupid={},beginDate={},expdate={},current={},total={},userId={}", new Object[] { result.getHasLicense(), result.getMsg(), groupId, beginDate, endDate, currDate, Integer.valueOf(totalNumber), userId });
    }
    
    return result;
  }
  
  /**
   * Falls back to the id itself when no app info is found, so the message always names something.
   * An empty id gives an empty name.
   */
  private static String getAppName(String appId) {
    if (StringUtils.isEmpty(appId)) {
      return "";
    }
    String name = appId;
    AppInfo appInfo = null;
    try {
      // The inner catch retries with the lower-case id only when it differs from the original. The
      // outer catch swallows a failure of that retry, leaving the id as the name.
      try {
        appInfo = AppMetadataCache.getAppInfo(appId);
      }
      catch (Exception e) {
        // retry with the lower-case app id
        String appIdToLower = appId.toLowerCase(Locale.ENGLISH);
        
        if (!appId.equals(appIdToLower)) {
          appInfo = AppMetadataCache.getAppInfo(appIdToLower);
        }
      }
    }
    catch (Exception e) {
      LOG.debug("cannot find app which id is " + appId, e);
    }
    if (appInfo != null) {
      name = appInfo.getName().getLocaleValue();
    }
    return name;
  }
  
  /**
   * An empty list means no group was checked by membership, so the caller treats this as "none
   * effective" and tries the gray license.
   */
  private boolean anyGroupEffective(List<Long> registerGroupIds) {
    if (registerGroupIds.size() == 0) {
      return false;
    }
    LOG.info("LicenseServiceImpl.anyGroupEffective registerGroupIds={}", registerGroupIds);
    
    Iterator<Long> iter = registerGroupIds.iterator();
    while (iter.hasNext()) {
      Long groupId = (Long)iter.next();
      LicenseCheckResult result = checkGroupLicense(groupId);
      if (result.getHasLicense().booleanValue()) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Each cached entry holds a begin and end date at index 0 and 1. One entry with now strictly
   * inside its range is enough. A null group id or an empty cache gives false.
   */
  private boolean isGroupLicFileEffective(Long groupId) {
    boolean isEffective = false;
    if (groupId == null) {
      return isEffective;
    }
    List<Object[]> groupLicFileValidDateCache = LicenseCache.getGroupLicFileValidDateCache(groupId);
    if ((groupLicFileValidDateCache != null) && (groupLicFileValidDateCache.size() > 0)) {
      Date currentDate = new Date();
      for (Object[] objs : groupLicFileValidDateCache) {
        Object beginDate = objs[0];
        Object endDate = objs[1];
        LOG.info("LicenseServiceImpl.checkGroupLicFileEffective:groupId={},beginDate={},endDate={}", new Object[] { groupId, beginDate, endDate });
        if ((beginDate != null) && (endDate != null) && (((Date)beginDate).before(currentDate)) && (((Date)endDate).after(currentDate)))
        {


          isEffective = true;
          break;
        }
      }
    }
    return isEffective;
  }


/*
 * Answers license questions for the tenant and current user, picks the product record that fits
 * the deployment mode, counts rows in an entity table, and releases or registers users against
 * license groups. A group check runs in a fixed order: it records the access, looks up the group,
 * tests whether the group is stopped, applies a version shortcut, and only then runs the per-group
 * check. A refused result gets a cancel-form parameter attached. Releasing users reads their
 * lic_userlicensegroup rows first, because those rows are then deleted or marked released, and the
 * per-group counts taken from them hand the seats back in updateGroupRemainCount.
 *
 * Holds no instance fields; all state lives in the database and in caches reached through static
 * helpers.
 */
    /**
     * 判断当前用户所在组是否有授权,并写访问日志
     *
     * @param groupNumber    要检查的许可分组编码
     * @return 检查结果
     */
    public LicenseCheckResult checkPerformGroup(String groupNumber) {
        // A group check is not bound to a form, so these fixed ids stand in for the app and object
        // wherever recordUserAccess, writeCheckLog and buildCancelParameter need them.
        String bizAppID = "virtuallyBizAppID";
        String bizObjID = "virtuallyBizObjID";
        // 记录访问日志
        recordUserAccess(bizAppID,bizObjID,Long.valueOf(RequestContext.get().getCurrUserId()));

        // queryOne returns null when no lic_group has this number, which the next branch treats as
        // a missing purchase.
        QFilter qFilter = new QFilter("number", "=", groupNumber);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("lic_group", "id,name", new QFilter[]{qFilter});
        if (dynamicObject == null) {
            //没有该分组，直接返回没有授权
            LOG.info("LicenseServiceImpl.checkPerformGroup:groupNumber=" + groupNumber);
            writeCheckLog(bizAppID,bizObjID,true, String.format(ResManager.loadKDString("租户未购买“%1$s”许可。",
                    "LicenseServiceImpl_152", "bos-mservice-license", new Object[0]),groupNumber),
                    "info");
            // The refusal names the requested group number, and the cancel parameter built from
            // this result is stored on it as a string.
            LicenseCheckResult result = new LicenseCheckResult(Boolean.FALSE,
                    String.format(ResManager.loadKDString("请购买%1$s许可分组。", "LicenseServiceImpl_51", "bos-mservice-license", new Object[0]),groupNumber));
            result.setCancelFormShowParameter(buildCancelParameter(bizAppID,bizObjID,result,Boolean.FALSE).toString());
            return result;
        }
        Long groupID = dynamicObject.getLong("id");
        String name = dynamicObject.getString("name");

        LicenseCheckResult result = new LicenseCheckResult();
        // isStopGroups takes group ids as strings, so the single id is wrapped; for example, group
        // id 123 becomes the list ["123"].
        List list = new ArrayList(1);
        list.add(String.valueOf(groupID));

        // A stopped group is refused before the version shortcut and checkGroupLicense run, so no
        // later rule can grant it.
        if(LicenseCache.isStopGroups(list)){
            result.setHasLicense(false);
            result.setMsg(ResManager.loadKDString("您的产品权益因退货/换货/重新注册已失效，请使用有效许可或重新购买。如需支持，请联系您的客户经理或拨打示例公司官方热线：400-000-0000。", "LicenseServiceImpl_168", "bos-mservice-license", new Object[0]));

            writeCheckLog(bizAppID, bizObjID, true,  ResManager.loadKDString("您的产品权益因退货/换货/重新注册已失效，请使用有效许可或重新购买。如需支持，请联系您的客户经理或拨打示例公司官方热线：400-000-0000。", "LicenseServiceImpl_168", "bos-mservice-license", new Object[0]), "info");
            result.setCancelFormShowParameter(buildCancelParameter(bizAppID,bizObjID,result,Boolean.FALSE).toString());
            return result;
        }

        // When getProductVersion returns "1.0", a group missing from the map from
        // getLicenseGroup(null) is granted at once with an empty message and no cancel parameter;
        // only groups found in that map go on to checkGroupLicense.
        if("1.0".equals(getProductVersion())) {
            if(!LicenseGroupUtil.getLicenseGroup(null).containsKey(String.valueOf(groupID))) {
                return new LicenseCheckResult(Boolean.TRUE,"");
            }
        }

        // 单独检查组
        result = checkGroupLicense(groupID, name, bizAppID, bizObjID, null, null);
        // The cancel parameter is attached only to refusals; a granted result from
        // checkGroupLicense is returned without one.
        if(!result.getHasLicense()) {
            result.setCancelFormShowParameter(buildCancelParameter(bizAppID, bizObjID, result, Boolean.FALSE).toString());
        }
        return result;
    }

    @Deprecated
    public LicenseCheckResult checkUserInBOSRunTimeGroup(Long userID) {

        LOG.info("LicenseServiceImpl.checkUserInBOSRunTimeGroup:userID=" + userID);

        // Refusal is the default; group 13 replaces it with checkGroupLicense(13) only when
        // checkUserInGroup reports that the user has that group.
        LicenseCheckResult runTimeGroupResult = new LicenseCheckResult(Boolean.FALSE, ResManager.loadKDString("没有开发服务云分组许可，请联系管理员。", "LicenseServiceImpl_53", "bos-mservice-license", new Object[0]));
        if (checkUserInGroup(userID, Long.valueOf(13L)).getHasLicense()) {
            runTimeGroupResult = checkGroupLicense(Long.valueOf(13L));
        }
        return runTimeGroupResult;
    }

    @Override
    public Map<String, String> getProductInfo() {
        List<Map<String, String>> productInfos = getProductInfos();
        // A null or empty product list yields an empty map rather than null, so callers can call
        // get without a null check.
        if (productInfos == null || productInfos.isEmpty()) {
            return new HashMap(0);
        }
        int modeType = getModeType();
        // Mode types 2 and 4 count as cosmic control; every other value, including 0, does not.
        boolean isCosmicControl = (2 == modeType || 4 == modeType);
        // Products are scanned in list order and the first match wins. Outside control,
        // 1I6CUBKTC4GZ and 1I6COPY94UBO always match, and 1I6CUBKTC4GY matches when compareVersion
        // against "6.0" is true; under control only 2D3=SA5XL/93 matches. For example, with mode 4
        // and the list [1I6CUBKTC4GZ, 2D3=SA5XL/93], the first entry is skipped and the second is
        // returned.
        for (Map<String, String> productInfo : productInfos) {
            String prodId = productInfo.get("prodid");
            String productVersion = productInfo.get("productversion");
            // 先根据产品id判断，接着根据版本号判断
            if (("1I6CUBKTC4GZ".equals(prodId) || ("1I6CUBKTC4GY".equals(prodId) && LicenseUtil.compareVersion(productVersion, "6.0")))&& !isCosmicControl) {
                return productInfo;
            }
            if("1I6COPY94UBO".equals(prodId) && !isCosmicControl) {
                return productInfo;
            }
            if("2D3=SA5XL/93".equals(prodId) && isCosmicControl) {
                return productInfo;
            }
        }
        // When nothing matches, the first product is the fallback, so a non-empty list never
        // yields an empty map.
        return productInfos.get(0);
    }

    @Override
    public List<Map<String, String>> getProductInfos() {
        return LicenseProductUtil.getProductInfos();
    }

    @Override
    public String getProductInstCode()
    {
        return LicenseProductUtil.getProductInstCode();
    }

    @Override
    public boolean isCosmic() {
        // Cosmic is defined only as the negation of single-org manage mode.
        return !isSingleOrgManageMode();
    }

    /**
     * @see kd.bos.license.service.LicenseServiceImpl#checkPerformGroup(java.lang.String)
     */
    @Override
    public LicenseCheckResult checkGroup(String groupNumber) {
        // Kept as the interface entry point; it goes through the same access record and checks as
        // checkPerformGroup.
        return checkPerformGroup(groupNumber);
    }

    @Override
    public LicenseCheckResult checkMutiOrgQuery(String bizAppID,String bizObjID,Long userID){
        // The result depends only on the PRO_FSS group, whatever app, object or user is passed.
        return checkGroup("PRO_FSS");
    }

    @Override
    public boolean checkEntityMaxData(String entityNumber){
        // The entity metadata supplies both the table alias and the DB route key, so the count
        // runs against the database that holds that entity.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String alias = dataEntityType.getAlias();
        Integer number = DB.query(new DBRoute(dataEntityType.getDBRouteKey()), "select COUNT(1) from " + alias, null, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet resultSet) throws Exception {
                // An empty result set leaves the count at 0, so the comparison below never sees
                // null.
                Integer dataCount = 0;
                if (resultSet.next()) {
                    dataCount = resultSet.getInt(1);
                }
                return dataCount;
            }
        });
        // True only above 500 rows; a table with exactly 500 rows gives false.
        int maxCount = 500;
        return number > maxCount;
    }

    /**
     * 删除用户lic_userlicensegroup记录的方法
     *
     * @param userIDs 用户id集合
     */
    @Override
    public void deleteUserLic(Set<Long> userIDs) {
        // 释放用户的记录，并更新许可详情分配数
        releaseUserLicenses(userIDs);
    }

    /**
     * 释放禁用人员的许可分组
     * @param userIDs 用户id集合
     */
    public void disposeDisableUserLic(Set<Long> userIDs) {
        // A null or empty set returns before any query or log is written.
        if(CollectionUtils.isEmpty(userIDs)) return;
        // With the switch off, rows are kept but marked released and a sync log is written; with
        // it on, rows are deleted through releaseUserLicenses, which writes assign logs instead.
        if(!LicenseServiceUtil.isEnableDeleteDisenableUserLic()){
            try {
                LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
                // The global id is generated before anything else because the same id is later
                // written into fsynclogid of every updated row, linking those rows to this log.
                licenseSyncLog.setPkId(DB.genGlobalLongId());
                licenseSyncLog.setOperation("syncChange");
                List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
                String userDisabledRemark = ResManager.loadKDString("用户的状态为“禁用”。", "UpdateLicGroupUser_35", "bos-license-business", new Object[0]);
                String personDisabledRemark = ResManager.loadKDString("人员的状态为“禁用”。", "UpdateLicGroupUser_45", "bos-license-business", new Object[0]);
                // Returns one row per user-group pair, so a user holding several groups appears
                // several times.
                DynamicObjectCollection users = QueryServiceHelper.query("lic_userlicensegroup", "id,user.id,user.enable,user.phone,user.email,user.username,group.id", new QFilter("user.id", "in",  userIDs).toArray());
                if(!CollectionUtils.isEmpty(users)) {
                    Map<Long, Set<Long>> groupIdUserIdsMap = new HashMap<>(16);
                    Map<Long, Integer> groupIdNumberMap = new HashMap<>(16);
                    List<Long> licUserGroupIds = new ArrayList(userIDs.size());
                    Set<Long> releasedUserIds = new HashSet(userIDs.size());

                    Iterator iterator = users.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject dynamicObject = (DynamicObject) iterator.next();
                        Long groupId = dynamicObject.getLong("group.id");
                        Long userId = dynamicObject.getLong("user.id");
                        Long id = dynamicObject.getLong("id");
                        boolean enable = dynamicObject.getBoolean("user.enable");
                        groupIdUserIdsMap.computeIfAbsent(groupId, k -> new HashSet<>()).add(userId);
                        licUserGroupIds.add(id);
                        Integer number = groupIdNumberMap.get(groupId);
                        // Counts rows per group; for example, user A in groups 1 and 2 plus user B
                        // in group 1 gives {1=2, 2=1}, the seats to hand back.
                        groupIdNumberMap.put(groupId, number != null ? number + 1 : 1);
                        // Set.add returns false for a repeated user, so each user gets exactly one
                        // detail entry however many groups they held.
                        if(releasedUserIds.add(userId)) {
                            LicenseSyncDetailLog detailLog = new LicenseSyncDetailLog();
                            detailLog.setUser(dynamicObject.getString("user.username"));
                            detailLog.setPhone(dynamicObject.getString("user.phone"));
                            detailLog.setEmail(dynamicObject.getString("user.email"));
                            detailLog.setLogType("3");
                            detailLog.setOperation(ResManager.loadKDString("许可状态变更", "LicenseServiceImpl_142", "bos-mservice-license", new Object[0]));
                            detailLog.setReason(enable ? personDisabledRemark : userDisabledRemark);
                            detailLog.setDescription(ResManager.loadKDString("禁用人员自动释放许可", "LicenseSnapshotEngine_10", "bos-license-business", new Object[0]));
                            detailLog.setSuccess(false);
                            logs.add(detailLog);
                        }
                    }

                    // The sync log is saved before the count and status updates, and no
                    // transaction is opened here, so a failure in a later step still leaves the
                    // log saved.
                    LicenseLogUtil.addLicSyncLog(licenseSyncLog);
                    if(!CollectionUtils.isEmpty(groupIdNumberMap)) {
                        // 更新分组上可用数
                        updateGroupRemainCount(groupIdNumberMap);
                    }
                    if(!CollectionUtils.isEmpty(licUserGroupIds)) {
                        // 更新用户分组状态
                        SqlBuilder sqlBuilder = new SqlBuilder();
                        // Rows stay in the table with their status columns changed and fassigntime
                        // set to the database now(); appendIn turns the collected row ids into the
                        // IN list.
                        sqlBuilder.append("UPDATE T_LIC_USERLICENSEGROUP SET FSYNCSTATUS = '4',FSTATUS = '0', ");
                        sqlBuilder.append("fsynclogid = ").append(String.valueOf(licenseSyncLog.getPkId()));
                        sqlBuilder.append(",fassigntime = now() WHERE ");
                        sqlBuilder.appendIn("FID", licUserGroupIds);
                        DB.execute(DBRoute.base, sqlBuilder);
                        releasedUserIds.forEach(userId -> LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UserLicenseGroups(), userId + ""));
                    }
                    // Users with no UserIndex entry, or with index 0, are skipped, so the relation
                    // engine never receives index 0.
                    Map<Long, UserIndex> userIndexListBySet = UserIndexUtil.getUserIndexListBySet(userIDs);
                    Map<Long, List<Integer>> groupIdUserIndexIdsMap = new HashMap(groupIdUserIdsMap.size());
                    Iterator<Map.Entry<Long, Set<Long>>> iterator1 = groupIdUserIdsMap.entrySet().iterator();
                    while (iterator1.hasNext()) {
                        Map.Entry<Long, Set<Long>> next = iterator1.next();
                        Long groupId = next.getKey();
                        Set<Long> usersId = next.getValue();
                        Iterator<Long> iterator2 = usersId.iterator();
                        while (iterator2.hasNext()) {
                            Long userId = iterator2.next();
                            // 根据人员id来查询人员索引
                            UserIndex userIndex = userIndexListBySet.get(userId);
                            if(userIndex != null && userIndex.getIndex() != 0) {

                                groupIdUserIndexIdsMap.computeIfAbsent(groupId, k -> new ArrayList<>()).add(userIndex.getIndex());
                            }
                        }
                    }
                    // Unlike releaseUserLicenses, this removal runs without checking
                    // high-availability mode.
                    LicenseUserRelEngine.removeLicUserGroup(groupIdUserIndexIdsMap);
                }

            } catch (Exception exception) {
                // Every failure is logged with the user ids as JSON and then swallowed, so the
                // caller gets no exception.
                LOG.error(String.format("通过接口删除用户许可分组失败，可手动删除，人员id为：%s",JSON.toJSONString(userIDs)), exception);
            }
        } else {
            releaseUserLicenses(userIDs);
        }


    }

    /**
     * Deletes the users' group rows, clears their bitmap relations in high-availability mode,
     * writes one assign log per released row, and returns the seats to lic_license details.
     */
    private void releaseUserLicenses(Set<Long> userIDs) {
        if (CollectionUtils.isEmpty(userIDs)) {
            return;
        }

        boolean isHA = LicenseUtil.isHighAvailabilityMode();
        Long currUserId = RequestContext.get().getCurrUserId();
        // TX.required wraps the database work; any exception marks rollback and the finally block
        // always closes the handle.
        TXHandle currentTX = TX.required();
        try {
            // The rows are read before the delete because the same collection drives the bitmap
            // grouping, the assign logs and the seat counts afterwards.
            DynamicObjectCollection query = QueryServiceHelper.query("lic_userlicensegroup", "user.id,group.id", new QFilter("user.id", "in", userIDs).toArray());
            // An early return still passes through finally, so the transaction handle is closed on
            // this path too.
            if (CollectionUtils.isEmpty(query)) return;
            Map<Long, Set<Long>> groupIdUserIdsMap = new HashMap<>(16);
            Iterator iterator = query.iterator();
            while (iterator.hasNext()) {
                DynamicObject dynamicObject = (DynamicObject) iterator.next();
                groupIdUserIdsMap.computeIfAbsent(dynamicObject.getLong("group.id"), k -> new HashSet<>()).add(dynamicObject.getLong("user.id"));
            }
            // 删除人员分组数据
            DeleteServiceHelper.delete("lic_userlicensegroup", new QFilter[]{new QFilter("user", "in", userIDs)});
            userIDs.forEach(userId -> LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UserLicenseGroups(), userId + ""));

            if (isHA) {

                // 删除位图索引中组对用户的对应关系
                Map<Long, Integer> userIdBitmapIndexMap = new HashMap(userIDs.size());
                // The id of lic_userbitmapindex is matched against user ids, so the resulting map
                // is keyed by user id with the bitmap index as its value.
                DynamicObjectCollection userBitmapIndex = QueryServiceHelper.query("lic_userbitmapindex", "id, bitmapindex", new QFilter("id", "in", userIDs).toArray());
                Iterator iterator1 = userBitmapIndex.iterator();
                while (iterator1.hasNext()) {
                    DynamicObject dynamicObject = (DynamicObject) iterator1.next();
                    userIdBitmapIndexMap.put(dynamicObject.getLong("id"), dynamicObject.getInt("bitmapindex"));
                }
                Map<Long, List<Integer>> groupIdUserIndexIdsMap = new HashMap(groupIdUserIdsMap.size());
                Iterator<Map.Entry<Long, Set<Long>>> iterator2 = groupIdUserIdsMap.entrySet().iterator();
                while (iterator2.hasNext()) {
                    Map.Entry<Long, Set<Long>> next = iterator2.next();
                    Long groupId = next.getKey();
                    Set<Long> usersId = next.getValue();
                    Iterator<Long> iterator3 = usersId.iterator();
                    while (iterator3.hasNext()) {
                        Long userId = iterator3.next();
                        // 根据人员id来查询人员索引
                        Integer userIndex = userIdBitmapIndexMap.get(userId);
                        // A missing or zero bitmap index is skipped, so such users are left out of
                        // the removal passed to LicenseUserRelEngine.
                        if(userIndex != null && userIndex != 0) {
                            groupIdUserIndexIdsMap.computeIfAbsent(groupId, k -> new ArrayList<>()).add(userIndex);
                        }
                    }
                }
                LicenseUserRelEngine.removeLicUserGroup(groupIdUserIndexIdsMap);
            }

            // 释放许可后更新分配数
            Map<Long, Integer> groupIdNumberMap = new HashMap<>(16);
            List<LicenseAssignLog> licenseAssignLogs = new ArrayList<>(16);
            Iterator iterator4 = query.iterator();
            while (iterator4.hasNext()) {
                DynamicObject dynamicObject = (DynamicObject) iterator4.next();
                Long userId = dynamicObject.getLong("user.id");
                Long groupId = dynamicObject.getLong("group.id");
                // One assign log per released user-group row, stamped with TimeServiceHelper.now()
                // and with the current user as operator.
                licenseAssignLogs.add(new LicenseAssignLog(TimeServiceHelper.now(), currUserId, userId, ResManager.loadKDString("调用接口释放许可", "LicenseServiceImpl_137", "bos-mservice-license", new Object[0]), 0, 1, groupId, true));
                Integer number = groupIdNumberMap.get(groupId);
                groupIdNumberMap.put(groupId, number != null ? number + 1 : 1);
            }
            addAssignLogs(licenseAssignLogs);
            // An empty map is possible only when query had no rows, which already returned
            // earlier; the guard avoids loading every license for nothing.
            if (!groupIdNumberMap.isEmpty()) {
                // 更新分组上可用数
                updateGroupRemainCount(groupIdNumberMap);
            }

        } catch (Exception exception) {
            LOG.error(String.format("通过接口删除用户许可分组失败，可手动删除，人员id为：%s",JSON.toJSONString(userIDs)), exception);
            // Rollback is only marked here and the exception is not rethrown, so the caller cannot
            // tell success from failure.
            currentTX.markRollback();
        } finally {

            currentTX.close();
        }
    }

    /**
     * 按释放数量更新分组的剩余数与分配数
     *
     * @param groupIdNumberMap 分组id与释放数量
     */
    private void updateGroupRemainCount(Map<Long, Integer> groupIdNumberMap) {
        // 查询许可分配信息
        DynamicObject[] licenseLs = BusinessDataServiceHelper.load("lic_license",
                "softwarename,productno,type,activedate,expdate,industry,productversion,lic_licensedetail.group,lic_licensedetail.totalcount,lic_licensedetail.assignedcount,lic_licensedetail.remaincount", new QFilter[]{});
        // Loads every lic_license, because the filter array is empty, and then adjusts only the
        // details whose group appears in the map.
        if (null == licenseLs) {
            return;
        }
        for (DynamicObject license : licenseLs) {
            DynamicObjectCollection licDetails = license.getDynamicObjectCollection("lic_licensedetail");
            for (DynamicObject licDetail : licDetails) {
                DynamicObject licGroup = licDetail.getDynamicObject("group");
                // A detail without a group cannot match any released group id and is skipped.
                if (licGroup == null) {
                    continue;
                }
                // The primary key goes through its string form into a Long so it matches the Long
                // keys of groupIdNumberMap.
                String groupId = licGroup.getPkValue().toString();
                Integer releasedCount = groupIdNumberMap.get(Long.valueOf(groupId));
                if (null == releasedCount) {
                    continue;
                }
                int licRemainCount = licDetail.getInt("remaincount");
                int licenseTotalCount = licDetail.getInt("totalcount");
                // Remaining seats are capped at the total and assigned seats floored at 0; for
                // example, total 10, remaining 9, assigned 1 and 3 released gives remaining 10 and
                // assigned 0. A group found in several licenses gets the full count added to each
                // of its details.
                licDetail.set("remaincount", Math.min(licRemainCount + releasedCount, licenseTotalCount));
                licDetail.set("assignedcount", Math.max(licDetail.getInt("assignedcount") - releasedCount, 0));
            }
        }
        // All loaded licenses are saved, including those whose details were not changed.
        SaveServiceHelper.save(licenseLs);
    }

    @Override
    public void addUsers2LicGroupDif(Set<Long> userIDs) {
        // The passed set is changed in place: user 1 and users who already have a lic_usergroupdif
        // row are removed from it.
        if(userIDs == null){
            return;
        }
        LOG.debug("addUsers2LicGroupDif size -> "+userIDs.size()+", userIDs -> "+userIDs);
        // 不处理id为1的用户
        userIDs.remove(1L);
        // Existing lic_usergroupdif rows are read before any filtering, so only users without such
        // a row get a new one.
        Map<Object, DynamicObject> oldUsers = BusinessDataServiceHelper.loadFromCache("lic_usergroupdif", "user",new QFilter[]{new QFilter("user","in",userIDs)});

        // 先根据用户找到uid
        Map<Object, DynamicObject> uids = BusinessDataServiceHelper.loadFromCache(BOS_USER_TABLE,"fuid,phone",new QFilter[]{new QFilter("id","in",userIDs)});
        Map<Long, Long> userUid = new HashMap<>(userIDs.size());
        if (uids != null) {
            for (DynamicObject uidObj : uids.values()) {
                Long uid = uidObj.getLong("fuid");
                // A fuid of 0 is not stored, so those users, like users the cache does not return,
                // get a null uid on their new row.
                if("0".equals(String.valueOf(uid))){
                    continue;
                }
                userUid.put(uidObj.getLong("id"),uid);
            }
        }

        if(oldUsers != null && oldUsers.size() >0){
            for (DynamicObject oldUser :oldUsers.values()) {
                DynamicObject user = oldUser.getDynamicObject("user");
                if(user != null){
                    // Users who already have a row are dropped here, so adding the same users
                    // again creates no duplicates.
                    userIDs.remove(user.getPkValue());
                }
            }
        }
        if(!userIDs.isEmpty()){
            MainEntityType licUsergroupdif = EntityMetadataCache.getDataEntityType("lic_usergroupdif");
            // One new row per remaining user, all saved in a single batch; an empty set saves
            // nothing.
            DynamicObject[] addData = new DynamicObject[userIDs.size()];
            int i =0;
            for (Long newId : userIDs) {
                DynamicObject dynamicObject = new DynamicObject(licUsergroupdif);
                dynamicObject.set("user",newId);
                dynamicObject.set("uid",userUid.get(newId));
                addData[i++] = dynamicObject;
            }
            SaveServiceHelper.save(licUsergroupdif,addData);
            LOG.debug("addUsers2LicGroupDif success : "+addData.length);
        }

    }

    @Override
    public List<Long> addUserListByGroupNum(String groupCode, List<Long> userIds) {
        // The group is found by number; when none exists an empty list comes back and no
        // assignment is attempted.
        DynamicObjectCollection groups = QueryServiceHelper.query("lic_group", "id", new QFilter[]{new QFilter("number", "=", groupCode)});
        if (CollectionUtils.isEmpty(groups)) {
            return new ArrayList<>();
        }
        // Only the first matching group's id is used if several rows share the number.
        Object groupId = groups.get(0).get("id");
        return addUserListByGroupId(groupId, userIds);
    }

    /**
     * 通过分组id分配许可分组
     *
     * @param groupId 分组id
     */
    @Override
    public List<Long> addUserListByGroupId(Object groupId, List<Long> userIds) {
        // Supplies 100000L as legalPersonID and returns the three-argument overload's result
        // unchanged.
        return addUserListByGroupId(groupId, userIds, 100000L);
    }

    public List<Long> addUserListByGroupId(Object groupId, List<Long> userIds, Long legalPersonID) {
        // Supplies 4 as the final argument of the four-argument overload and returns its list
        // unchanged.
        return addUserListByGroupId(groupId, userIds, legalPersonID, 4);
    }


/*
 * Implements the license service: it assigns users to a license group, keeps a group's assigned
 * and remaining counts, and builds the CloudUserInfo lists sent when users are synced to the
 * cloud. Assignment goes through UserLicGroupUtil, and the caller gets back its ids minus those
 * the utility reported as errors. Both getCloudUserInfo variants work in three steps. First they
 * collect local user ids and cloud uids from lic_userlicensegroup, lic_usergroupdif and bos_user,
 * with the id set capped at LicenseUtil.getInMaxSize() and the fixed ids in EXCLUDED_USER_IDS left
 * out. Next, uids with no usable user become delete entries. Last, each remaining user's
 * license-group numbers are joined with ";", and users with no matching group row are filled in by
 * looking them up by id.
 *
 * Has no instance fields; every method works only from queries made during the call, and each
 * getCloudUserInfo variant creates its own LicenseSyncLog.
 */
    /**
     * 不参与同步的用户id
     */
    private static final List<String> EXCLUDED_USER_IDS = Arrays.asList("1", "2", "3", "10");

    /**
     * Works out the group id from its string form, so a null or non-numeric groupId returns an
     * empty list before anything is written. Example: userIds [5, 6, 7] with one error whose id is
     * 6 returns [5, 7].
     */
    @Override
    public List<Long> addUserListByGroupId(Object groupId, List<Long> userIds, Long legalPersonID, int licenseFrom) {
        LOG.info("groupId:" + groupId + ",userIds:" + userIds + ",orgId:" + legalPersonID + ",licenseFrom:" + licenseFrom);
        Long gId;
        // String.valueOf turns null into the text "null", which fails to parse and ends in the
        // catch branch.
        String groupIdStr = String.valueOf(groupId);
        try {
            gId = Long.parseLong(groupIdStr);
        } catch (Exception e) {
            // The group id is checked before userIds, so a bad group id returns the immutable
            // EMPTY_LIST even when userIds is empty.
            return Collections.EMPTY_LIST;
        }
        // addUserGroupsById takes sets, so the single group is wrapped in a one-element set.
        Set<Long> groupIds = new HashSet<>(1);
        groupIds.add(gId);

        if (CollectionUtils.isEmpty(userIds)) {
            return new ArrayList<>(0);
        }
        // Duplicate ids collapse in the set handed to the utility, but the list returned still
        // keeps the caller's order and duplicates.
        Set<Long> userIdSet = new HashSet<>(userIds.size());
        for (Long id : userIds) {
            userIdSet.add(id);
        }
        // 添加用户组信息
        List<LicenseError> errors = UserLicGroupUtil.addUserGroupsById(userIdSet, groupIds, legalPersonID, licenseFrom, true);
        if (!CollectionUtils.isEmpty(errors)) {
            // Removes from a copy, so the caller's list is left unchanged and may be an
            // unmodifiable list.
            userIds = new ArrayList<>(userIds);
            for (LicenseError error : errors) {
                userIds.remove(error.getId());
            }
            return userIds;
        }
        return userIds;
    }

    /**
     * 按授权组更新已分配数量和剩余数量
     *
     * @param groupId
     * @param assignCount
     */
    private void updateLicenseCount(Object groupId, int assignCount) {
        // The filter loads the whole license header that owns a detail row for this group, with
        // all of its detail rows, not only the matching one.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("lic_license",
                "lic_licensedetail.group,lic_licensedetail.remaincount, lic_licensedetail.assignedcount, lic_licensedetail.totalcount",
                new QFilter("lic_licensedetail.group", "=", groupId).toArray());
        // No license carries this group, so nothing is changed.
        if (null == dynamicObject) {
            return;
        }
        for (Object licenseDetail : dynamicObject.getDynamicObjectCollection("lic_licensedetail")) {
            DynamicObject detail = (DynamicObject) licenseDetail;
            // Rows of other groups under the same license are skipped by comparing primary keys as
            // strings.
            if (!groupId.toString().equals(detail.getDynamicObject("group").getPkValue().toString())) {
                continue;
            }
            int assignedCount = detail.getInt("assignedcount");
            int remainCount = detail.getInt("remaincount");
            // Moves assignCount seats from remaining to assigned. Example: assigned 10, remaining 5,
            // assignCount 3 gives 13 and 2; a negative assignCount moves seats back.
            detail.set("assignedcount", assignCount + assignedCount);
            detail.set("remaincount", remainCount - assignCount);
            // Saves the whole header after the first matching row is changed, and then stops the
            // loop.
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            break;
        }
    }

    /**
     * 根据licenseGroupId获取剩余授权数量
     */
    private int getRemainNumber(Long groupId, boolean flag, Long orgId) {
        // In high-availability mode the count comes from the engine: the group total minus the
        // number already allocated, or 0 when the engine returns no entry.
        if (LicenseUtil.isHighAvailabilityMode()) {
            Map<Long, Integer> map = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(Collections.singletonList(groupId));
            if (CollectionUtils.isEmpty(map)) {
                return 0;
            }
            return LicenseServiceHelper.getTotalNumber(groupId) - map.get(groupId);
        }
        // When legal-person assignment is on, the result is also limited by what this org was
        // given for the group.
        boolean orgAssign = LicenseServiceUtil.isEnableLegalPersonAssign();
        // 获取当前组的授权数量对象
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("lic_license",
                "lic_licensedetail.group,lic_licensedetail.remaincount",
                new QFilter("lic_licensedetail.group", "=", groupId).toArray());
        if (null == dynamicObject) {
            return 0;
        }
        int remainCount = 0;
        for (Object licenseDetail : dynamicObject.getDynamicObjectCollection("lic_licensedetail")) {
            DynamicObject detail = (DynamicObject) licenseDetail;
            if (!groupId.toString().equals(detail.getDynamicObject("group").getPkValue().toString())) {
                continue;
            }
            // 查询组内是否有存量用户
            remainCount = detail.getInt("remaincount");
            QFilter filter = new QFilter("group", "=", groupId);
            // User-group rows whose syncstatus is not "1" still hold a seat that remaincount does
            // not yet reflect, so they are counted and subtracted.
            filter.and("syncstatus", "<>", "1");
            if (orgAssign) {
                DynamicObject legalAssignData = QueryServiceHelper.queryOne("lic_legalassign", "assignednum, usednum",
                        new QFilter("group", "=", groupId).and("org", "=", orgId).toArray());
                // An org with no lic_legalassign row for the group has no seats, so 0 is returned.
                if (legalAssignData == null) {
                    return 0;
                }
                int assignedNum = legalAssignData.getInt("assignednum");
                int usedNum = legalAssignData.getInt("usednum");
                // Example: remaincount 20 with assignednum 8 and usednum 5 gives min(20, 3) = 3.
                remainCount = Integer.min(remainCount, assignedNum - usedNum);
                // Pending rows are then counted only within this org.
                filter.and("org", "=", orgId);
            }
            DynamicObjectCollection collections = QueryServiceHelper.query("lic_userlicensegroup", "id", filter.toArray());
            if (collections != null && !collections.isEmpty()) {
                // Continuing the example, 2 pending rows give 3 - 2 = 1; the result goes below
                // zero when pending rows outnumber the remaining seats.
                return remainCount - collections.size();
            }
        }
        // Reached when no pending rows were found, or when no detail row matched, in which case it
        // is 0.
        return remainCount;
    }


    /**
     * Gathers users from all license products. Each entry lists every product instance code, and
     * when no license rows exist an empty list is returned at once.
     */
    public List<CloudUserInfo> getCloudUserInfo() {
        LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
        Set<String> prodInstCodes = new HashSet<>(4);
        DynamicObjectCollection collection = QueryServiceHelper.query("lic_license", "prodinstcode", null);
        if (CollectionUtils.isEmpty(collection)) {
            return Collections.emptyList();
        }
        for (Object o : collection) {
            DynamicObject dynamicObject = (DynamicObject) o;
            prodInstCodes.add(dynamicObject.getString("prodinstcode"));
        }
        // This set holds every local user id to be sent, whether updated or deleted; toRemoveUid
        // holds cloud uids that have no usable local user.
        Set<Long> userIds = new HashSet<>(1024);
        Set<Long> toRemoveUid = new HashSet<>(16);
        // 查询所有用户信息
        // 1. 同步状态为2的用户
        DynamicObjectCollection synUserIds = QueryServiceHelper.query("lic_userlicensegroup", "user.id", new QFilter[]{new QFilter("syncstatus", "=", "2")});
        if (!CollectionUtils.isEmpty(synUserIds)) {
            for (Object u : synUserIds) {
                DynamicObject dynamicObject = (DynamicObject) u;
                String userId = dynamicObject.getString("user.id");
                // The cap is shared by all three sources, so earlier sources fill it first. For
                // example, if the limit is 1000 and this query already yields 1000 distinct ids,
                // the later sources add none. Ids already in the set do not make it grow.
                if (!StringUtils.isBlank(userId) && isSyncable(userId) && (userIds).size() < LicenseUtil.getInMaxSize()) {
                    userIds.add(Long.parseLong(userId));
                }
            }
        }
        // 2. 禁用用户
        DynamicObjectCollection notEnblUserIds = QueryServiceHelper.query("lic_userlicensegroup", "user.id", new QFilter[]{new QFilter("user.enable", "=", "0").or(new QFilter("user.isforbidden", "=", "1")), new QFilter("syncstatus", "in", new String[]{"1", "2"})});
        if (!CollectionUtils.isEmpty(notEnblUserIds)) {
            for (Object u : notEnblUserIds) {
                DynamicObject dynamicObject = (DynamicObject) u;
                String userId = dynamicObject.getString("user.id");
                if (StringUtils.isBlank(userId) || !isSyncable(userId) || (userIds).size() >= LicenseUtil.getInMaxSize()) {
                    continue;
                }
                userIds.add(Long.parseLong(userId));
            }
        }

        //3. 用户组差异记录
        DynamicObjectCollection groupDifs = QueryServiceHelper.query("lic_usergroupdif", "user.id,uid", null);
        if (!CollectionUtils.isEmpty(groupDifs)) {
            for (Object g : groupDifs) {
                DynamicObject dynamicObject = (DynamicObject) g;
                String userId = dynamicObject.getString("user.id");
                if (StringUtils.isBlank(userId) || "0".equals(userId)) {
                    long uid = dynamicObject.getLong("uid");
                    if (uid != 0L) {
                        toRemoveUid.add(uid);
                    }
                } else {
                    if (!StringUtils.isBlank(userId) && isSyncable(userId) && (userIds).size() < LicenseUtil.getInMaxSize()) {
                        userIds.add(Long.parseLong(userId));
                    }
                }
            }
        }
        // 构造返回结果
        List<CloudUserInfo> cloudUsers = new ArrayList<>(1024);
        // 根据uid删除的用户信息
        for (Long uid : toRemoveUid) {
            CloudUserInfo info = new CloudUserInfo();
            info.setIs_delete(1);
            info.setStatus(0);
            info.setUid(uid);
            List<Map<String, String>> instDetail = new ArrayList<>(2);
            for (String prodInstCode : prodInstCodes) {
                Map<String, String> instCode = new HashMap<>(2);
                instCode.put("prod_inst_code", prodInstCode);
                instCode.put("prod_group", "");
                instDetail.add(instCode);
            }
            info.setInstDetail(instDetail);
            cloudUsers.add(info);
        }
        // 查询用户信息
        DynamicObjectCollection userCol = QueryServiceHelper.query("lic_userlicensegroup",
                "group.id,group.number, syncstatus, user.id, user.number, user.phone,user.usertype, user.birthday, user.email, user.name, user.enable, user.fuid, user.gender, user.username,user.isforbidden",
                new QFilter[]{new QFilter("user", "in", userIds)});
        Map<Long, Map<String, Object>> tempUserMaps = new HashMap<>();
        for (Object userO : userCol) {
            DynamicObject user = (DynamicObject) userO;
            String userId = user.getString("user.id");
            if (StringUtils.isBlank(userId)) {
                // 没有id的用户是无法识别的用户,不同步
                continue;
            }

            // The user map is built before the group check, so a row with a blank group id is
            // dropped and its id stays in userIds for the fallback.
            Map<String, Object> userInfoMap = new HashMap<>(16);
            Long id = Long.valueOf(userId);
            userInfoMap.put("userId", id);
            userInfoMap.put("phone", user.getString("user.phone"));
            userInfoMap.put("number", user.getString("user.number"));
            userInfoMap.put("birthday", user.getDate("user.birthday"));
            userInfoMap.put("email", user.getString("user.email"));
            userInfoMap.put("name", user.getString("user.name"));
            userInfoMap.put("enable", user.getBoolean("user.enable"));
            userInfoMap.put("isforbidden", user.getBoolean("user.isforbidden"));
            userInfoMap.put("fuid", user.getLong("user.fuid"));
            userInfoMap.put("gender", user.getString("user.gender"));
            userInfoMap.put("username", user.getString("user.username"));
            userInfoMap.put("usertype", user.getString("user.usertype"));
            if (StringUtils.isBlank(user.getString("group.id"))) {
                continue;
            }
            String groupNumber = null;
            Map<String, Object> map = tempUserMaps.get(id);
            // When an earlier row for the same user left a map in tempUserMaps, ";" and this row's
            // group number are appended to it. For example, groups A and then B give "A;B".
            if (null != map) {
                groupNumber = map.get("group").toString() + ";";
            } else {
                map = new HashMap<>(16);
            }
            String number = groupNumber == null ? user.getString("group.number") : groupNumber + user.getString("group.number");
            map.put("group", number);
            addUserToMap(tempUserMaps, userInfoMap, map, licenseSyncLog);// 将用户信息与授权信息加入到map中
            // Users handled here are removed, so the fallback at the end only covers users with no
            // usable group row.
            userIds.remove(id);
        }
        // Turns the per-user maps into CloudUserInfo entries, one per product instance code.
        fillCloudUsers(cloudUsers, tempUserMaps, prodInstCodes);
        // The leftover ids are looked up by id and built with a null group map; getUsersByIds can
        // add entries to licenseSyncLog.
        if (!userIds.isEmpty()) {
            // 未在lic_userlicensegroup中处理的用户，按用户id补充
            cloudUsers.addAll(buildCloudUsers(getUsersByIds(userIds, licenseSyncLog), null, prodInstCodes));
        }
        return cloudUsers;
    }

    /**
     * Same result as the no-argument variant, but limited to the groups of one product instance.
     * Delete entries here come from bos_user data or a bare uid, not from instDetail.
     */
    public List<CloudUserInfo> getCloudUserInfo(String prodInstCode) {
        Set<Long> toRemoveUid = new HashSet<>();
        Set<Long> userIds = new HashSet<>();
        LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
        // Scans every assignment not yet at syncstatus "1". Enabled users not in EXCLUDED_USER_IDS
        // become ids to send, and disabled users add their fuid unless it is "0".
        DynamicObjectCollection childCol = QueryServiceHelper.query("lic_userlicensegroup", "user.id,user.enable,user.fuid", new QFilter[]{new QFilter("syncstatus", "<>", "1")});
        if (!CollectionUtils.isEmpty(childCol)) {
            for (Object u : childCol) {
                DynamicObject dynamicObject = (DynamicObject) u;
                if (StringUtils.isBlank(dynamicObject.getString("user.id"))){
                    continue;
                }
                if (dynamicObject.getBoolean("user.enable")) {
                    // Reaching the cap ends the whole scan, so later disabled users add no uids
                    // either.
                    if (userIds.size() >= LicenseUtil.getInMaxSize()) {
                        break;
                    }
                    if (isSyncable(dynamicObject.getString("user.id"))) {
                        userIds.add(dynamicObject.getLong("user.id"));
                    }
                } else {
                    String fuid = dynamicObject.getString("user.fuid");
                    if (!"0".equals(fuid)) {
                        toRemoveUid.add(Long.parseLong(fuid));
                    }
                }
            }
        }
        List<CloudUserInfo> cloudUserInfos = new ArrayList<>(16);
        // Difference rows without a local user id are skipped here, unlike in the no-argument
        // variant.
        DynamicObjectCollection groupDifs = QueryServiceHelper.query("lic_usergroupdif", "user.id,user.enable,uid", null);
        if (!CollectionUtils.isEmpty(groupDifs)) {
            for (Object g : groupDifs) {
                DynamicObject dynamicObject = (DynamicObject) g;
                String userId = dynamicObject.getString("user.id");
                if (StringUtils.isBlank(userId) || "0".equals(userId)) {
                    continue;
                }
                // A disabled user with a nonzero uid is queued for deletion; any other user is
                // sent as an update unless it is in EXCLUDED_USER_IDS. Reaching either cap ends
                // the scan.
                if (!dynamicObject.getBoolean("user.enable") && dynamicObject.getLong("uid") != 0L) {
                    if (toRemoveUid.size() >= LicenseUtil.getInMaxSize()) {
                        break;
                    }
                    toRemoveUid.add(dynamicObject.getLong("uid"));
                } else if (isSyncable(userId)) {
                    if (userIds.size() >= LicenseUtil.getInMaxSize()) {
                        break;
                    }
                    userIds.add(Long.parseLong(userId));
                }
            }
        }
        // Builds full delete entries for the queued uids from the local user records that carry
        // them.
        DynamicObjectCollection userCol = QueryServiceHelper.query(BOS_USER_TABLE, "number,fuid,phone,birthday,email,name,gender,username,usertype", new QFilter[]{new QFilter("fuid", "in", toRemoveUid)});
        // Failures found in this loop are added to this list and written by addLicSyncLog once the
        // loop ends.
        List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
        if (!CollectionUtils.isEmpty(userCol)) {
            for (Object o : userCol) {
                DynamicObject bosUser = (DynamicObject) o;
                CloudUserInfo cloudUserInfo = new CloudUserInfo();
                cloudUserInfo.setPhone(bosUser.getString("phone"));
                String mid = bosUser.getString("number");
                // A user number of "0" falls back to the phone number for mid; a blank value or
                // the text "null" leaves mid empty.
                if ("0".equals(mid)) {
                    mid = bosUser.getString("phone");
                }
                cloudUserInfo.setMid("");
                if (mid != null && mid.trim().length() > 0 && !"null".equals(mid)) {
                    cloudUserInfo.setMid(mid);
                }
                cloudUserInfo.setBirthday("");
                // Formats the birthday as yyyy-MM-dd; any failure is logged and the field stays
                // empty.
                try {
                    Date birthday = bosUser.getDate("birthday");
                    if (birthday != null) {
                        String birthdayStr = String.valueOf(birthday.getTime());
                        cloudUserInfo.setBirthday(new SimpleDateFormat("yyyy-MM-dd").format(Long.parseLong(birthdayStr)));
                    }
                } catch (Exception e) {
                    LOG.error("LicenseServiceImpl.getCloudUserInfo : e = " + e);
                }
                cloudUserInfo.setEmail("");
                if (StringUtils.isNotBlank(bosUser.getString("email"))) {
                    cloudUserInfo.setEmail(bosUser.getString("email"));
                }
                // The account falls back from username to phone and then to email.
                String erpAccount = bosUser.getString("username");
                if (StringUtils.isBlank(erpAccount)) {
                    erpAccount = bosUser.getString("phone");
                    if (StringUtils.isBlank(erpAccount)) {
                        erpAccount = bosUser.getString("email");
                    }
                }
                cloudUserInfo.setErp_account(erpAccount);
                cloudUserInfo.setName("");
                String name = bosUser.getString("name");
                // A user with no name in the current language is skipped. The reason goes to the
                // platform log, LicenseServiceHelper.addLog and the sync detail log as type "1"
                // and not successful. Its fuid stays queued, so it still gets a bare delete entry
                // below.
                if (name == null) {
                    String description = String.format(ResManager.loadKDString("编码为%1$s的用户在当前语言(%2$s)下没有名称,此用户无法同步,请修改用户信息", "LicenseServiceImpl_54", "bos-mservice-license", new Object[0]), bosUser.getString("number"), RequestContext.get().getLang());
                    LOG.info("LicenseServiceImpl.getCloudUserInfo:" + description);
                    LicenseServiceHelper.addLog(ResManager.loadKDString("上传注册用户", "LicenseServiceImpl_59", "bos-mservice-license", new Object[0]), description);
                    LicenseSyncDetailLog log = new LicenseSyncDetailLog();
                    log.setLogType("1");
                    log.setOperation(ResManager.loadKDString("上传注册用户", "LicenseServiceImpl_59", "bos-mservice-license", new Object[0]));
                    log.setDescription(description);
                    log.setSuccess(false);
                    logs.add(log);
                    continue;
                }
                if (name != null && name.trim().length() > 0 && !"null".equals(name)) {
                    cloudUserInfo.setName(name);
                }
                String fuid = bosUser.getString("fuid");
                // A fuid that does not parse as a number is sent as uid 0.
                if (fuid != null && fuid.trim().length() > 0) {
                    try {
                        cloudUserInfo.setUid(Long.parseLong(fuid));
                    } catch (NumberFormatException e) {
                        cloudUserInfo.setUid(0L);
                    }
                }
                String gender = bosUser.getString("gender");
                // Gender "2" maps to 1; "1", blank and any other value map to 0.
                cloudUserInfo.setGender("1".equalsIgnoreCase(gender) ? 0 : ("2".equalsIgnoreCase(gender) ? 1 : 0));
                cloudUserInfo.setIs_delete(1);
                cloudUserInfo.setStatus(0);
                cloudUserInfo.setDepartment("");
                cloudUserInfo.setIdno("");
                cloudUserInfo.setIs_remove_network(getUserTypeText(bosUser.getString("usertype")));
                cloudUserInfos.add(cloudUserInfo);
                // The uid is removed once it has a full entry, so the bare-uid loop does not add
                // it again. Without a fuid, the phone is tried as the uid, and a non-numeric phone
                // is logged by user number.
                if (StringUtils.isNotBlank(bosUser.getString("fuid"))) {
                    toRemoveUid.remove(Long.parseLong(bosUser.getString("fuid")));
                } else if (StringUtils.isNotBlank(bosUser.getString("phone"))) {
                    try {
                        toRemoveUid.remove(Long.parseLong(bosUser.getString("phone")));
                    } catch (NumberFormatException e) {
                        LOG.error("toRemoveUid.remove: number = " + bosUser.getString("number"));
                    }
                }
            }
        }
        // Called once the bos_user pass is done, with the detail log collected so far.
        addLicSyncLog(licenseSyncLog);
        // 根据uid删除的用户信息
        for (Long uid : toRemoveUid) {
            CloudUserInfo info = new CloudUserInfo();
            info.setIs_delete(1);
            info.setStatus(0);
            info.setMid(uid + "");
            cloudUserInfos.add(info);
        }
        // Only groups under this product instance count; see getGroupIdsByProdInstCode.
        Set<Long> groupIds = getGroupIdsByProdInstCode(prodInstCode);
        // 查询用户信息
        DynamicObjectCollection userGroupCol = QueryServiceHelper.query("lic_userlicensegroup",
                "group.id,group.number, syncstatus, user.id, user.number, user.phone,user.usertype, user.birthday, user.email, user.name, user.enable, user.fuid, user.gender, user.username,  user.isforbidden",
                new QFilter[]{new QFilter("user", "in", userIds)});
        Map<Long, Map<String, Object>> tempUserMaps = new HashMap<>();
        for (Object userO : userGroupCol) {
            DynamicObject user = (DynamicObject) userO;
            String userId = user.getString("user.id");
            if (StringUtils.isBlank(userId)) {
                // 没有id的用户是无法识别的用户,不同步
                continue;
            }
            Map<String, Object> userInfoMap = new HashMap<>(16);
            Long id = Long.valueOf(userId);
            userInfoMap.put("userId", id);
            userInfoMap.put("phone", user.getString("user.phone"));
            userInfoMap.put("number", user.getString("user.number"));
            userInfoMap.put("birthday", user.getDate("user.birthday"));
            userInfoMap.put("email", user.getString("user.email"));
            userInfoMap.put("name", user.getString("user.name"));
            userInfoMap.put("enable", user.getBoolean("user.enable"));
            userInfoMap.put("isforbidden", user.getBoolean("user.isforbidden"));
            userInfoMap.put("fuid", user.getLong("user.fuid"));
            userInfoMap.put("gender", user.getString("user.gender"));
            userInfoMap.put("username", user.getString("user.username"));
            userInfoMap.put("usertype", user.getString("user.usertype"));
            String groupId = user.getString("group.id");
            // A row with no group, or whose group belongs to another product, is skipped, so its
            // user stays in userIds and is sent through the fallback unless another row matched.
            if (StringUtils.isBlank(groupId) || !groupIds.contains(Long.valueOf(groupId))) {
                continue;
            }
            String groupNumber = null;
            Map<String, Object> map = tempUserMaps.get(id);
            if (null != map) {
                groupNumber = map.get("group").toString() + ";";
            } else {
                map = new HashMap<>(16);
            }
            String number = groupNumber == null ? user.getString("group.number") : groupNumber + user.getString("group.number");
            map.put("group", number);
            addUserToMap(tempUserMaps, userInfoMap, map, licenseSyncLog);// 将用户信息与授权信息加入到map中
            userIds.remove(id);
        }
        // Entries carry only the requested product instance code.
        fillCloudUsers(cloudUserInfos, tempUserMaps, Collections.singleton(prodInstCode));
        if (!userIds.isEmpty()) {
            // 未在lic_userlicensegroup中处理的用户，按用户id补充
            cloudUserInfos.addAll(buildCloudUsers(getUsersByIds(userIds, licenseSyncLog), null, Collections.singleton(prodInstCode)));
        }
        return cloudUserInfos;
    }

    /**
     * Joins each detail row to its license header by fid and returns the group ids of headers
     * whose product instance code matches; the code is passed as a bind parameter.
     */
    private Set<Long> getGroupIdsByProdInstCode(String prodInstCode) {
        String sql = "select ld.fgroupid groupid FROM t_lic_licensedetail ld INNER JOIN t_lic_license l ON l.fid = ld.fid WHERE l.fprodinstcode = ?";
        return DB.query(DBRoute.base, sql, new Object[]{prodInstCode},
                rs -> {
                    Set<Long> groupIds = new HashSet<>(16);
                    while (rs.next()) {
                        groupIds.add(rs.getLong("groupid"));
                    }
                    return groupIds;
                });
    }

    /**
     * Matches the whole id string against EXCLUDED_USER_IDS, so only exact matches such as "1" are
     * excluded and "01" is not.
     */
    private boolean isSyncable(String userId) {
        if (EXCLUDED_USER_IDS.contains(userId)) {
            return false;
        }
        return true;
    }


/*
 * Implements the license service side of syncing platform users to the license cloud and of
 * phone-based activation. User rows from bos_user are loaded into per-user attribute maps keyed by
 * user id; users without a name in the current language are left out and recorded in the sync log.
 * The static builder turns those maps into CloudUserInfo objects, matching each user's
 * semicolon-separated groups to product instance codes read from the license tables. getActiveCode
 * and verifyCloudCode each send a SHA-1 signed GET request to the cloud, and a successful
 * verification marks the user as activated. The rest checks the Standard license expiry and reads
 * or writes the upload progress kept in LicenseCache.
 *
 * 许可服务实现类
 */

    /**
     * Converts the per-user attribute maps into CloudUserInfo objects. productGroupMap is keyed by
     * the user id as a string and may be null. Every user gets one instance-detail entry for each
     * code in prodInstCodes.
     */
    private static List<CloudUserInfo> buildCloudUsers(Map<Long, Map<String, Object>> userMap,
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
                    LOG.error("birthday:" + birthDay);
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
                Long userId = user.getKey();
                groupMap = productGroupMap.get(userId.toString());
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
            String genderCode = objectMap.get("gender").toString();
            int gender = 0;
            // Gender "1" maps to 0 and "2" maps to 1; any other value also maps to 0.
            gender = "1".equalsIgnoreCase(genderCode) ? 0 : ("2".equalsIgnoreCase(genderCode) ? 1 : 0);
            cloudUserInfo.setGender(gender);

            // Department and ID number are always sent empty.
            cloudUserInfo.setDepartment("");
            cloudUserInfo.setIdno("");

            cloudUserInfo.setIs_remove_network(getUserTypeText(objectMap.get("usertype")));

            infos.add(cloudUserInfo);

        }
        return infos;
    }

    /**
     * Returns 0 when the comma-separated usertype list contains the exact token "1", and 1
     * otherwise, including for blank input. For example, "2,1" gives 0 and "2, 1" gives 1, because
     * tokens are not trimmed.
     */
    private static int getUserTypeText(Object usertype) {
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
        return syncUserGroup(LicenseUtil.isHighAvailabilityMode());
    }

    public Map<String, Object> syncUserGroup(boolean isTest){
        UpdateLicGroupUser cloud = new UpdateLicGroupUser();
        // All syncing work is done by UpdateLicGroupUser.synUserToCloud; this class only picks the
        // flag.
        return cloud.synUserToCloud(isTest);
    }

    public Map<String, Object> syncUserGroup(Set<Long> userIds){
        // Resolves the mode in the same way as the no-argument overload.
        return syncUserGroup(LicenseUtil.isHighAvailabilityMode());
    }

    /** 
     * 按用户分组构建云端用户信息并追加到列表 
     */
    private void fillCloudUsers(List<CloudUserInfo> cloudUserInfos, Map<Long, Map<String, Object>> userMap,
        Set<String> prodInstCodes) {
        // Stays null when userMap is empty, which the builder treats as having no product groups.
        // Otherwise each user gets a single valid ProductGroup named by its group number.
        Map<String, Map<String, ProductGroup>> productGroupMap = null;

        for (Map.Entry<Long, Map<String, Object>> entry : userMap.entrySet()) {
            Map<String, Object> value = entry.getValue();
            // Keys are stringified user ids, matching the lookup done in the builder.
            String userId = entry.getKey().toString();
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
        cloudUserInfos.addAll(buildCloudUsers(userMap, productGroupMap, prodInstCodes));
    }

    /** 
     * 获取指定用户的信息，key为用户id,value为注册信息 
     */
    private Map<Long, Map<String, Object>> getUsersByIds(Set<Long> needUserIds, LicenseSyncLog licenseSyncLog) {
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
                addUserToMap(userMap, map, objectMap, licenseSyncLog);
            }
        }
        return userMap;
    }

    /**
     * Copies a source map into the target and puts it in userMap keyed by the parsed userId. A
     * null name stops the copy and records a failed detail entry instead.
     */
    private void addUserToMap(Map<Long, Map<String, Object>> userMap, Map<String, Object> source,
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
            LOG.info("LicenseServiceImpl.getCloudUserInfo:" + message);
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
    private void addUserToMap(Map<Long, Map<String, Object>> userMap, DynamicObject user,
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
            LOG.info("LicenseServiceImpl.getCloudUserInfo:" + message);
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
            LOG.error("LicenseServiceImpl.getActiveCode : e = " + e);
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
            // Full business objects are loaded here, not query rows, because the first one is
            // changed and saved after a successful check.
            DynamicObject[] datas = BusinessDataServiceHelper.load(BOS_USER_TABLE, selectProperty, filters);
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
            LOG.info("verifyCloudCode : url={},returnValue={}", url, returnValue);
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
            LOG.error("verifyCode error == ", e);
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
                    LOG.error("LicenseServiceImpl.validateLicDate : e = " + e);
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
            LOG.error("LicenseServiceImpl.getSpecifiedDayBefore : e = " + e);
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



  @Override
  public void reLoadLicenseCache() {
    LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UserLicenseGroups());
  }

  @Override
  public Map<String, Object> addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> bizAppAndObjInfo) {
    Map<String, Object> res = new HashMap<>(1);

    try {
      if (isPermToLicEnabled()) {
        AddUserLicGroupThread addUserLicGroup = new AddUserLicGroupThread(userIds, bizAppAndObjInfo);
        ADD_USER_POOL.execute(addUserLicGroup);
      }
    } catch (Exception e) {
      LOG.error("Get isEnablePermToLicense error.Default enable", e);
    }
    res.put("success", Boolean.TRUE);
    return res;
  }

  @Override
  public Map<String, Object> addUserLicGroupByBizAppAndBizObj(Long userId, Map<String, List<String>> bizAppAndObjInfo) {
    return addUsersLicGroupByBizAppAndBizObj(Collections.singletonList(userId), bizAppAndObjInfo);
  }

  @Override
  public boolean removeUserLicGroupById(Long userId, Set<Long> groupId) {
    if (CollectionUtils.isEmpty(groupId)) {
      return true;
    }
    LOG.debug("用户id:" + userId + "移除分组:" + groupId);
    Set<Long> userIds = new HashSet<>(1);
    userIds.add(userId);
    return CollectionUtils.isEmpty(UserLicGroupUtil.deleteUserGroupByGroupId(userIds, groupId, null));
  }

  @Override
  public boolean removeUserLicGroupByNum(Long userId, Set<String> groupNum) {
    DynamicObjectCollection query = QueryServiceHelper.query("lic_group", "id",
        new QFilter[] {new QFilter("number", "in", groupNum)});
    if (CollectionUtils.isEmpty(query)) {
      return false;
    }
    Set<Long> groupId = new HashSet<>();
    for (DynamicObject dy : query) {
      if (dy != null) {
        groupId.add(dy.getLong("id"));
      }
    }

    return removeUserLicGroupById(userId, groupId);
  }

  @Override
  public boolean clearUserLicGroup(Long userId) {
    QFilter userFilter = new QFilter("user", "=", userId);
    QFilter syncStatusFilter = new QFilter("syncstatus", "!=", "2");
    try (TXHandle handle = TX.required()) {
      try {
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UserLicenseGroups(), userId + "");
        Set<Long> userIDs = new HashSet<>();
        userIDs.add(userId);
        deleteUserLic(userIDs);
        DeleteServiceHelper.delete("lic_userlicensegroup", new QFilter[] {userFilter, syncStatusFilter});
      } catch (Exception e) {
        handle.markRollback();
        return false;
      }
    }
    return true;
  }

  @Override
  public void deleteUserLicGroup(Set<Long> userID, Boolean deleteSyncGroup) {
    if (deleteSyncGroup == null || deleteSyncGroup) {
      releaseUserLicenses(userID);
    }
  }

  // ----------------------start循环验证许可start-----------------------------------
  @Override
  public boolean isLicenseVerificationTime(String groupNumber) {
    return HandshakeUtil.isLicenseVerificationTime(groupNumber);
  }

  public static void writeLog(String bizAppId, String bizObjId, String opDescription) {
    OpLogAppInfo logInfo = new OpLogAppInfo();
    long userId = RequestContext.get().getCurrUserId();
    logInfo.setOpName("licenseCheck", new MultiLangEnumBridge("许可校验", "LicenseServiceImpl_77", "bos-mservice-license"));
    logInfo.setUserID(userId);
    logInfo.setOrgID(RequestContext.get().getOrgId());
    logInfo.setOpTime(new Date());
    logInfo.setBizAppID(bizAppId);
    logInfo.setBizObjID(bizObjId);
    logInfo.setOpDescription(opDescription);
    logInfo.setClientType(RequestContext.get().getClient());
    logInfo.setClientIP(RequestContext.get().getLoginIP());// 填写请求IP
    LogServiceHelper.addLog(logInfo);
  }

  @Override
  public boolean isTemporaryLicense() {
    return "1".equals((String) LicenseCache.getTempLicenseCache().get("isTemLic"));
  }

  // ----------------------end循环验证许可end-----------------------------------

  public int getTotalNumberByNumber(String groupNumber) {
    Map<String, String> numAndId = LicenseGroupUtil.getAllLicGroupNumberAndId();
    String groupId = numAndId.get(groupNumber.toUpperCase());
    return getTotalNumber(groupId, false);
  }

  @Override
  public int getTotalNumber(Object groupId) {
    return getTotalNumber(groupId, false);
  }

  @Override
  public int getTotalNumberNoUpdateCache(Object groupId) {
    return getTotalNumber(groupId, true);
  }

  private int getTotalNumber(Object groupId, boolean noUpdateCache) {
    int count = 0;
    String groupIdStr = String.valueOf(groupId);
    Map<String, LicGroupRuntime> groupRumtimeInfosById =
        LicGroupRuntimeUtil.getGroupRumtimeInfosById(Collections.singletonList(groupIdStr));
    if (!CollectionUtils.isEmpty(groupRumtimeInfosById)
        && null != groupRumtimeInfosById.get(groupIdStr)) {
      count = groupRumtimeInfosById.get(groupIdStr).getTotalNumber();
      LOG.debug("LicenseServiceImpl.getTotalNumber groupId={}，totalCountStr={}", groupId, count);
      return count;
    }
    LOG.info("LicenseServiceImpl.getTotalNumber groupId={}，totalCountStr={}", groupId, count);
    return 0;
  }

  @Override
  public String checkAppInLicenseCtrl(String appId) {
    return LicenseCache.checkAppInLicenseCtrl(appId);
  }

  // ----------------------------校验表单--------------------------------
  private LicenseCheckResult checkFormInAppLicense(String appId, String formNumber) {
    LicenseCheckResult checkResult = new LicenseCheckResult(true, "");
    if (StringUtils.isBlank(appId) || StringUtils.isBlank(formNumber)) {
      checkResult.setHasLicense(false);
      return checkResult;
    }
    Set<Long> licGroups = LicenseCache.getLicenseGroupCtrl(appId, formNumber).getCurVersionGroups();
    String appIdByForm = BizAppServiceHelp.getAppIdByFormNum(formNumber);

    if (appId.equals(appIdByForm)) {
      if (CollectionUtils.isEmpty(licGroups)) {
        checkResult.setHasLicense(false);
        checkResult.setMsg(ResManager.loadKDString("该表单不在当前应用的许可范围内，请联系产品厂商。", "LicenseServiceImpl_151", "bos-mservice-license"));
      }
      return checkResult;
    }
    if (CollectionUtils.isEmpty(licGroups)) {
      return checkFormInAppLicense(appIdByForm, formNumber);
    }
    return checkResult;
  }



  private boolean isGroupLicensed(Long groupId) {
    Date endDate = LicenseCache.getExpireDateByGroup(groupId);
    Date beginDate = LicenseCache.getBeginDateByGroup(groupId);

    return endDate != null && beginDate != null;
  }

  public LicenseCheckResult checkLicenseRight(Long userId, String bizAppId, String entityTypeId) {
    String isv = "";
    DynamicObject formMetaDynamicObject =
        BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "number,isv", new QFilter[] {new QFilter("number", "=", entityTypeId)});
    if (formMetaDynamicObject != null) {
      isv = formMetaDynamicObject.getString("isv");
    }
    if ("kingdee".equals(isv)) {
      try {
        String text = isv + entityTypeId;
        text = RSAUtil.getMD5Checksum(text);
        DynamicObject metaSignDynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_metasign", "sign", new QFilter[] {new QFilter("number", "=", entityTypeId)});
        if (metaSignDynamicObject == null) {
          LOG.info("entityTypeId:" + entityTypeId + "找不到签名信息。");
        } else {
          String sign = metaSignDynamicObject.getString("sign");
          boolean verifyResult = verify(text, getMetadataKey(), sign);
          if (!verifyResult) {
            LOG.info("entityTypeId:" + entityTypeId + "签名验证失败。");
          }
        }
      } catch (Exception e) {
        LOG.error("LicenseServiceImpl.checkLicenseRight verify error.", e);
      }
    }
    if (!LicenseDefauleDataUtil.kingdeeISVMap.containsKey(isv)) {
      LOG.info("checkLicenseRight isCustomForm:" + entityTypeId);
      if (DevVerifyServiceHelper.isOEMEnv()) {
        LicenseCheckResult result = checkFormInAppLicense(bizAppId, entityTypeId);
        boolean isBasicGroupLicensed = isGroupLicensed(Long.valueOf(13L));
        if (!(result.getHasLicense() || isBasicGroupLicensed)) {
          return result;
        }
      }
      LicenseCheckResult result;
      if (checkIsvFlag(isv)) {
        result = checkIsvLicense(userId, bizAppId, entityTypeId);
      } else {
        result = checkUserAndForm(userId, bizAppId, entityTypeId);
      }
      return result;
    } else {
      return checkAccess(bizAppId, entityTypeId, userId, Boolean.FALSE);
    }
  }

  private void writeCheckLog(String appId, String entityTypeId, boolean shouldWrite, String msg, String logLevel,
                           Long userId) {
    if (!shouldWrite || !LicenseUtil.showCheckLogForm()) {
      return;
    }
    String cacheKey = String.format("%s_%s", userId, entityTypeId);

    LicenseCheckLog licCheck = (LicenseCheckLog) ThreadCache.get(cacheKey);
    if (licCheck == null) {
      LOG.info("LicenseServiceImpl#addLicenseCheckLog:bizAppId={},entityTypeId={},message={},logLevel={},userId={}", appId, entityTypeId,
              msg, logLevel, userId);
      return;
    }
    licCheck.addLog(msg, logLevel);
  }

  private void writeCheckLog(String appId, String entityTypeId, boolean shouldWrite, String msg, String logLevel) {
    Long userId = RequestContext.get().getCurrUserId();
    writeCheckLog(appId, entityTypeId, shouldWrite, msg, logLevel, userId);
  }

  @Override
  public void checkLicenseRight(FormShowParameter formShowParameter, Map<String, Object> ret) {
    Long userId = RequestContext.get().getCurrUserId();
    String bizAppId = formShowParameter.getCheckRightAppId();
    String entityTypeId = resolveEntityFormId(formShowParameter);
    String formId = formShowParameter.getFormId();
    LOG.info("checkLicenseRight:userId=" + userId + ",appId=" + bizAppId + ",entityTypeId=" + entityTypeId + ",formId="
        + formId);
    FormShowParameter parentFsp = SessionManager.getCurrent().getFormShowParameter(formShowParameter.getParentPageId());
    // 跳过通用列表F7
    if (Arrays.asList(
        "bos_listf7",
        "bos_treelistf7",
        "bos_templatetreelistf7",
        "bos_moblistf7",
        "bos_mobtreelistf7",
        "bos_customlistf7",
        "bos_moblisttabf7"
        ).contains(formId)) {
      return;
    }

    // 门户和应用自定义卡片首页
    if (isHomeCustomCard(formShowParameter, parentFsp, entityTypeId)) {
      return;
    }

    // 可忽略的
    if (checkFormLicenseRight(formShowParameter, parentFsp, entityTypeId, 0)) {
      LOG.debug("checkLicenseRight#isIgnoreLicense");
      return;
    }

    // 获取应用标识
    String appId;
    if (StringUtils.isBlank(bizAppId)) {
      FormConfig formConfig = FormMetadataCache.getFormConfig(entityTypeId);
      if (StringUtils.isBlank(formConfig.getBizAppNumber())) {
        appId = BizAppServiceHelp.getAppIdByFormNum(entityTypeId);
      } else {
        appId = BizAppServiceHelp.getAppIdByAppNumber(formConfig.getBizAppNumber());
      }
    } else {
      AppInfo appInfo = AppMetadataCache.getAppInfo(bizAppId);
      appId = appInfo.getId();
    }

    LicenseCheckResult result = null;
    boolean hasRight = true;
    /**
     * 灰度单据不校验许可
     */
    Map<String, String> userAppGroup = GrayStrategy.getUserAppGroup(String.valueOf(RequestContext.get().getCurrUserId()), RequestContext.get().getAccountId());
    if(userAppGroup.containsKey(bizAppId)){
      String grayGroup = userAppGroup.get(bizAppId);
      List<MetaGrayInfo> grayGroupInfo = new MetaGrayService().getGrayInfoByGroup(grayGroup);
      if(!CollectionUtils.isEmpty(grayGroupInfo)){
        for(MetaGrayInfo gray : grayGroupInfo){
          if(entityTypeId.equals(gray.getNumber())){
            return;
          }
        }
      }
    }
    //初始化提示信息
    recordUserAccess(appId, entityTypeId, userId);
    // 移动端优先按表单标识检查许可，若没有分组,再按实体标识检查
    if (formShowParameter instanceof MobileBillShowParameter || formShowParameter instanceof MobileListShowParameter || formShowParameter instanceof MobileFormShowParameter) {
      result = checkLicenseRight(userId, appId, formId);
    }
    if (result == null || result.getGroupIDs().isEmpty()) {
      result = checkLicenseRight(userId, appId, entityTypeId);
    }


    if (result != null) {
      hasRight = result.getHasLicense();
    }
    if (!hasRight) {
      ret.put("cancel", Boolean.TRUE);
      ret.put("errorCode", ErrorPageCode.ERROR_403);
      if (result != null) {
        ret.put("cancelMessage", result.getMsg());
        if (LicenseUtil.showCheckLogForm()) {
          ret.put("cancelFormShowParameter", buildCancelParameter(appId, entityTypeId, result, Boolean.TRUE).toString());
        }
      } else {
        ret.put("cancelMessage", "");
      }
    }
  }

  private FormShowParameter createNoticeFormParameter(){
    FormShowParameter formShowParameter = new FormShowParameter();
    formShowParameter.setFormId("lic_licchecknotice");
    return formShowParameter;
  }

  private FormShowParameter createModalFormParameter(){
    MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
    Map<String, String> custParam = new HashMap<>(2);
    custParam.put("position", "center");
    formShowParameter.getOpenStyle().setCustParam(custParam);
    formShowParameter.setFormId("lic_licchecknotice_m");
    return formShowParameter;
  }

  private FormShowParameter buildCancelParameter(String appId, String entityTypeId, LicenseCheckResult result, Boolean saveCheckLog) {
    return buildCancelFormParameter(appId, entityTypeId, result, saveCheckLog, RequestContext.get().getCurrUserId());
  }

  private FormShowParameter buildCancelFormParameter(String appId, String entityTypeId, LicenseCheckResult result, Boolean saveCheckLog,
                                                 Long userId) {
    FormShowParameter formShowParameter;
    if (shouldUseModalNotice(entityTypeId)){
      formShowParameter = createModalFormParameter();
    }else {
      formShowParameter = createNoticeFormParameter();
    }

    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    // 设置返回警告消息
    String cacheKey = String.format("%s_%s", userId, entityTypeId);

    LicenseCheckLog licenseCheckLog = (LicenseCheckLog) ThreadCache.get(cacheKey);
    List<String> messages = new ArrayList<>();
    if (licenseCheckLog != null && licenseCheckLog.getLogs().size() > 0) {
      licenseCheckLog.getLogs().forEach(l -> messages.add(l.getMessage()));
    }
    formShowParameter.setCustomParam("messages", messages);
    formShowParameter.setCustomParam("cancelmessage", result.getMsg());
    if (saveCheckLog) {
      long licCheckId = saveLicenseCheckLog(appId, entityTypeId, result, userId);
      formShowParameter.setCustomParam("licchecklogid", String.valueOf(licCheckId));
    }
    return formShowParameter;
  }

  private boolean shouldUseModalNotice(String formId) {
    return Optional.ofNullable(RequestContext.get())
            .map(requestContext -> requestContext.getHtmlType())
            .map(htmlType -> {
              LOG.debug("RequestContext.get() htmlType: {}", htmlType);
              return htmlType;
            })
            .filter(o -> {
              return o != null;
            })
            .map(htmlType -> htmlType == HtmlTypeEnum.MOBILE)
            .orElse(false);
  }

  private long saveLicenseCheckLog(String appId, String entityTypeId, LicenseCheckResult result, Long userId) {
    String cacheKey = String.format("%s_%s", userId, entityTypeId);
    LicenseCheckLog licenseCheckLog = (LicenseCheckLog) ThreadCache.get(cacheKey);

    long newId = DB.genLongId("t_lic_licchecklog");
    licenseCheckLog.setId(newId);
    licenseCheckLog.setCancelMessage(result.getMsg());
    LicenseLogUtil.addLicCheckLog(licenseCheckLog);
    return newId;
  }

  private void recordUserAccess(String appId, String entityTypeId, Long userId) {
    LicenseCheckLog licenseCheckLog = ThreadCache.get(String.format("%s_%s", userId, entityTypeId), () -> new LicenseCheckLog());
    licenseCheckLog.setBizAppId(appId);
    licenseCheckLog.setBizObjId(entityTypeId);
  }

  private boolean isHomeCustomCard(FormShowParameter formShowParameter, FormShowParameter parentFsp, String formId) {
    if (parentFsp == null) {
      return false;
    }

    try {
      boolean isOwnHome = false;
      boolean isBancard = false;
      String parentFormId = parentFsp.getFormId();
      if (StringUtils.equals(PortalMainFormServiceHelper.getOldPortalForm(), parentFormId) ||
          StringUtils.equals(PortalMainFormServiceHelper.getNewPortalForm(), parentFormId)) {
        isOwnHome = true;
      } else {
        String appId = parentFsp.getAppId();
        if (StringUtils.isNotBlank(appId)) {
          AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
          if (appInfo == null) {
            return false;
          }
          isOwnHome = appInfo.getHomeNum().equals(parentFormId);
        }
      }

      if (isOwnHome) {
        // 判断是否自定义卡片
        DynamicObject formMeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "inheritpath",
            new QFilter("number", "=", formId).toArray());
        if (formMeta != null) {
          isBancard = formMeta.getString("inheritpath").contains("/910EZ6ZX680");
        }
      }
      return isBancard;
    } catch (Exception ex) {
      LOG.error("判断是否门户首页/应用首页的自定义卡片时出现异常", ex);
    }

    return false;
  }


/*
 * Decides whether a user may open a given form of a given app, and also signs and verifies text
 * with RSA. A check starts from the app's metadata, including its ISV, home form and license
 * groups, plus the system's mode type and product version. It then tests the user against one or
 * more license groups, falling back to group 13, the basic-version group. Nothing is kept between
 * calls apart from the static app-id lists. Cached
 * license data comes from LicenseCache, metadata from AppMetadataCache, and the form configuration
 * is read from the database on every development-mode check.
 */

    /**
     * A tripped "isvCtrl" circuit breaker fails the check before any metadata is read. Otherwise,
     * for the one built-in ISV value with groups configured, the user is tried against each
     * ';'-separated group in order. For example, "101;102" tests 102 only if 101 fails. A pass
     * hands over to the four-argument overload; a failure returns the last group's result. A
     * non-numeric segment makes Long.parseLong throw.
     */
    private LicenseCheckResult checkIsvLicense(Long userID, String appId, String formId) {
        LicenseCheckResult checkRes = new LicenseCheckResult();
        if (LicenseCache.isCircuitBreaker("isvCtrl")) {
            checkRes.setHasLicense(false);
            checkRes.setMsg(ResManager.loadKDString("许可信息有误，功能暂时无法使用，请联系管理员。", "LicenseServiceImpl_165",
                    "bos-mservice-license", new Object[0]));
            return checkRes;
        }
        String isv = "";
        try {
            isv = AppMetadataCache.getAppInfo(appId).getIsv();
        } catch (Exception ex) {
            LOG.error("App not found : appId=" + appId, ex);
        }
        LOG.info("checkLicenseRight isv:" + isv);
        LicenseCheckResult result;
        if ("kingdee".equals(isv)) {
            String group = LicenseServiceHelper.checkAppInLicenseCtrl(appId);
            LOG.info("checkLicenseRight group:" + group);
            if (StringUtils.isNotBlank(group)) {
                String[] groupsArr = group.split(";");
                for (String g : groupsArr) {
                    checkRes = checkUserInGroup(userID, Long.valueOf(Long.parseLong(g)), appId, formId, false);
                    // 只要有一个分组有许可即可
                    if (checkRes.getHasLicense()) {
                        break;
                    }
                }
                if (checkRes != null && checkRes.getHasLicense()) {
                    return checkAccess(appId, formId, userID, Boolean.TRUE);
                }
                return checkRes;
            }
            result = checkAccess(appId, formId, userID, Boolean.TRUE);
        } else {
            result = checkAccess(appId, formId, userID, Boolean.TRUE);
        }
        return result;
    }

    /**
     * 获取模式类型
     * 
     * @return
     */
    @Override
    public int getModeType() {
        // Any non-null "enablemultiorg" value, even one meaning off, yields 4. A failed parameter
        // read counts as absent. Otherwise a positive cached model type wins, and 0 or a negative
        // value gives 3.
        int modelType;
        Object parameter = null;
        try {
            parameter = SystemParamServiceHelper.loadPublicParameterFromCache("enablemultiorg");
        } catch (Exception e) {
            LOG.warn("获取‘启用多组织’参数异常。", e);
        }
        if (parameter != null) {
            return 4;
        }

        modelType = LicenseCache.getModelType();
        if (modelType > 0) {
            return modelType;
        }
        return 3;
    }

    // 校验用户和表单
    private LicenseCheckResult checkUserAndForm(Long userID, String appId, String formId) {
        // The result starts as a pass, so no-code forms and the app's home form return at once.
        // Modes 2 and 4 go straight to the development check. An unknown appId or a null formId
        // ends the call with an exception, because neither lookup here is guarded.
        LicenseCheckResult checkResult = new LicenseCheckResult(Boolean.TRUE, "");
        // 无代码表单直接放行
        NoCodeRuntimeService noCodeRuntimeService = (NoCodeRuntimeService) ServiceFactory.getService(NoCodeRuntimeService.class);
        if (noCodeRuntimeService.isNoCodeBill(formId)) {
            return checkResult;
        }
        // 应用首页直接放行
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        String homeNum = appInfo.getHomeNum();
        if (formId.equals(homeNum)) {
            return checkResult;
        }
        int modeType = getModeType();

        if (modeType == 2 || modeType == 4) {
            return checkDevLicenseV4(userID, appId, formId);
        }

        String productVersion = (String) LicenseServiceHelper.getProductInfo().get("productversion");
        // Normalisation example: "1.5" becomes "1.0" and takes the runtime-group check, and "0.2"
        // becomes "2.0". A missing version becomes "5.0", and "5.0" or any unlisted value goes to
        // the development check in the default branch.
        if (productVersion == null) {
            productVersion = "5.0";
        }
        if ("0.1".equals(productVersion) || "1.5".equals(productVersion) || "1.0".equals(productVersion)) {
            productVersion = "1.0";
        } else if ("0.2".equals(productVersion)) {
            productVersion = "2.0";
        }
        LOG.info("checkLicenseRight productversion:" + productVersion);
        switch (productVersion) {
        case "1.0":
            checkResult = LicenseServiceHelper.checkUserInBOSRunTimeGroup(userID);
            break;
        case "2.0":
        case "0.2":
        case "3.0":
        case "0.3":
            checkResult = checkLicenseV2(userID, appId);
            break;
        default:
            // 其他版本
            checkResult = checkDevLicenseV4(userID, appId, formId);
            break;
        }
        return checkResult;
    }

    /**
     * Returns true when any cached ISVProdInfo number matches isvNumber, ignoring case. If none
     * matches but the account's system-property ISV set does contain it, the method throws instead
     * of returning false. The property set is read before the loop on every call.
     */
    private boolean checkIsvFlag(String isvNumber) {
        boolean founded = false;
        List<ISVProdInfo> allISVProd = LicenseCache.getAllISVProd();
        Set<String> isvInfoSet = getAccountIsvInfo();
        for (ISVProdInfo isvProdInfo : allISVProd) {
            String isvProdInfoNumber = isvProdInfo.getIsvNumber();
            if (!founded && StringUtils.isNotBlank(isvProdInfoNumber)
                    && isvProdInfoNumber.equalsIgnoreCase(isvNumber)) {
                founded = true;
            }
        }
        if (!founded) {
            for (String isvNumberInContext : isvInfoSet) {
                if (null != isvNumberInContext && isvNumberInContext.equalsIgnoreCase(isvNumber)) {
                    throw new KDBizException(ResManager.loadKDString("经检验ISV产品信息被从数据库中修改，请联系管理员。",
                            "LicenseServiceImpl_141", "bos-mservice-license", new Object[] {}));
                }
            }
        }
        return founded;
    }

    /**
     * 从系统属性中获取当前账套的ISV信息
     * 
     * @return
     */
    private Set<String> getAccountIsvInfo() {
        // Returns an empty set when there is no request context or account id, or when the
        // property is blank. For example, account "100" reads system property "isv_info_100". That
        // value may be encrypted or plain JSON and is parsed as a Set.
        String accountId = null;
        try {
            accountId = RequestContext.get().getAccountId();
        } catch (Exception ex) {
            LOG.warn("上下文获取账套ID失败，此时isv伙伴判断以数据库为准。");
        }

        if (null == accountId) {
            return Collections.emptySet();
        }
        String isvInfoKey = "isv_info_" + accountId;
        String isvInfo = System.getProperty(isvInfoKey);
        LOG.info(isvInfoKey + "：" + isvInfo);
        if (StringUtils.isBlank(isvInfo)) {
            return Collections.emptySet();
        }
        isvInfo = decryptIsvInfo(isvInfo);
        Set<String> isvProdInfoSet = SerializationUtils.fromJsonString(isvInfo, Set.class);
        return isvProdInfoSet;
    }

    /**
     * Only values that Encrypters recognises as encrypted are decoded, so a plain JSON property
     * passes through unchanged.
     */
    private String decryptIsvInfo(String targetIsvInfo) {
        if (Encrypters.isEncrypted(targetIsvInfo)) {
            return Encrypters.decode(targetIsvInfo);
        }
        return targetIsvInfo;
    }

    /**
     * 2.0、3.0版本的许可检查
     * 
     * @param userID
     * @param appId
     * @return
     */
    private static LicenseCheckResult checkLicenseV2(Long userID, String appId) {
        // The default "无许可" (no license) result survives when the group text contains only
        // separators, because ";".split(";") is an empty array and the loop never runs. After a
        // passing app group, the user needs group 39 for all-user apps or group 40 otherwise.
        // Failing that group, or any earlier condition, leads to the final group 13 check.
        LicenseCheckResult groupRes = new LicenseCheckResult(Boolean.FALSE,
                ResManager.loadKDString("无许可", "LicenseServiceImpl_118", "bos-mservice-license", new Object[0]));
        Long groupID = 0L;
        String isv = "";
        boolean isAllUserApp = false;
        try {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
            isv = appInfo.getIsv();
            isAllUserApp = appInfo.isAllUserApp();
        } catch (Exception ex) {
            LOG.error("App not found : appId=" + appId, ex);
        }
        LOG.info("checkLicenseV2 isv:" + isv);
        if ("kingdee".equals(isv)) {
            String group = LicenseServiceHelper.checkAppInLicenseCtrl(appId);
            LOG.info("checkLicenseV2 group:" + group);
            if (StringUtils.isNotBlank(group)) {
                String[] groupsArr = group.split(";");
                for (String g : groupsArr) {
                    groupRes = LicenseServiceHelper.checkUserInGroup(userID, Long.parseLong(g));
                    // 只要有一个分组有许可即可
                    if (groupRes.getHasLicense()) {
                        break;
                    }
                }
                // 指定应用中，用户类型为3的用户直接返回分组校验结果
                if (USER_TYPE_FILTER_APPS.contains(appId)) {
                    // For example, a usertype of "1,3" splits into {"1","3"} and matches "3". This
                    // shortcut returns the group result even when that result is a failure.
                    DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(userID, "bos_user");
                    if (userObj != null) {
                        String usertypestr = userObj.getString("usertype");
                        String[] typeArr = usertypestr.split(",");
                        if (typeArr != null) {
                            for (int i = 0; i < typeArr.length; i++) {
                                if ("3".equals(typeArr[i])) {
                                    return groupRes;
                                }
                            }
                        }
                    }
                }
                if (groupRes != null && groupRes.getHasLicense()) {
                    if (isAllUserApp) {
                        groupID = 39L;
                    } else {
                        groupID = 40L;
                    }
                    // If this returns null, groupID stays 39 or 40, and the final line repeats
                    // that same check.
                    LicenseCheckResult checkRes = LicenseServiceHelper.checkUserInGroup(userID, groupID);
                    if (checkRes != null && !checkRes.getHasLicense()) {
                        groupID = 13L;
                    } else if (checkRes != null && checkRes.getHasLicense()) {
                        return checkRes;
                    }
                } else {
                    groupID = 13L;
                }
            } else {
                groupID = 13L;
            }
        } else {
            groupID = 13L;
        }
        return LicenseServiceHelper.checkUserInGroup(userID, groupID);
    }

    /**
     * <p>
     * 开发模式及基础模式的许可判断：先校验应用所需的许可分组及开发服务运行时分组，
     * 不通过时再校验基础版许可分组
     * <p>
     * 
     * @param userID
     * @param appId
     * @param formId
     * @return
     */
    private LicenseCheckResult checkDevLicenseV4(Long userID, String appId, String formId) {
        // appRes stays null unless the built-in ISV enters the app-group branch. A failed app
        // check still takes part in choosing the message at the end. A null appRes from a failed
        // CP_DEVB check leaves only the basic group 13 result.
        LicenseCheckResult appRes = null;
        AppInfo appInfo = null;
        String isv = "";
        try {
            appInfo = AppMetadataCache.getAppInfo(appId);
            isv = appInfo.getIsv();
        } catch (Exception ex) {
            LOG.error("App not found : appId=" + appId, ex);
        }
        LOG.info("checkDevLicenseV4 isv:" + isv);
        String tipsSelect = "";
        if ("kingdee".equals(isv)) {
            String group = LicenseServiceHelper.checkAppInLicenseCtrl(appId);
            LOG.info("checkDevLicenseV4 group:" + group);
            int modeType = this.getModeType();
            if (StringUtils.isNotBlank(group) || ALWAYS_CHECKED_APPS.contains(appId)
                    || (NON_INITIAL_VERSION_APPS.contains(appId) && !InitailVersionServiceHelper.isInitailVersion(6)
                            && 2 != modeType && 4 != modeType)) {
                if (StringUtils.isNotBlank(group)) {
                    String[] groupsArr = group.split(";");
                    for (String g : groupsArr) {
                        appRes = checkUserInGroup(userID, Long.valueOf(Long.parseLong(g)), appId, formId, false);
                        // 只要有一个分组有许可即可
                        if (appRes.getHasLicense()) {
                            break;
                        }
                    }
                    // The hint text is built from the configured groups whether or not the user
                    // passed one of them.
                    tipsSelect = this.buildGroupTips(groupsArr);
                }
                // 指定应用中，用户类型为3的用户直接返回分组校验结果
                if (appRes != null && appRes.getHasLicense() && USER_TYPE_FILTER_APPS.contains(appId)) {
                    DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(userID, "bos_user");
                    if (userObj != null) {
                        String usertypestr = userObj.getString("usertype");
                        String[] typeArr = usertypestr.split(",");
                        if (typeArr != null) {
                            for (int i = 0; i < typeArr.length; i++) {
                                if ("3".equals(typeArr[i])) {
                                    return appRes;
                                }
                            }
                        }
                    }
                }
                // 应用未加入许可分组时，低于6.0版本的产品不校验应用分组
                if ((null == appRes || !appRes.getHasLicense()) && (ALWAYS_CHECKED_APPS.contains(appId)
                        || (NON_INITIAL_VERSION_APPS.contains(appId) && !InitailVersionServiceHelper.isInitailVersion(6)))
                        && !LicenseUtil.compareVersion("6.0", getProductVersion())) {
                    if (null == appRes) {
                        appRes = new LicenseCheckResult();
                    }
                    appRes.setHasLicense(true);
                }
                if (appRes != null && appRes.getHasLicense()) {
                    // 获取开发服务运行时的分组
                    appRes = LicenseServiceHelper.checkPerformGroup("CP_DEVB");
                }
                // 判断有开发服务权限，这是前提
                if (appRes != null && appRes.getHasLicense()) {
                    // 当前表单未在配置表(lic_standdevconfig)中启用，或表单总数超过购买数量时，不允许使用
                    DynamicObjectCollection bizList = QueryServiceHelper.query("lic_stddevcfg",
                            "bizobject.number,status", null);
                    int formTotalNum = LicenseServiceHelper.getTotalNumber(252L);
                    int formCount = getFormCount();
                    LOG.info("checkDevLicenseV4.getFormCount : " + formCount);
                    if (!CollectionUtils.isEmpty(bizList) && formCount <= formTotalNum) {
                        Set<String> whiteList = new HashSet<>(bizList.size()); // 状态为启用的表单实体
                        Set<String> blackList = new HashSet<>(bizList.size()); // 状态为未启用的表单实体
                        for (Iterator iterator = bizList.iterator(); iterator.hasNext();) {
                            DynamicObject obj = (DynamicObject) iterator.next();
                            String bizNum = obj.getString("bizobject.number");
                            if (StringUtils.isBlank(bizNum)) {
                                continue;
                            }
                            // Only the exact string "true" counts as enabled; any other status,
                            // including null, puts the form in the black list.
                            if ("true".equals(obj.getString("status"))) {
                                whiteList.add(bizNum);
                            } else {
                                blackList.add(bizNum);
                            }
                        }

                        // A form listed both enabled and disabled is allowed, because the white
                        // list wins. A form absent from both lists fails too, with message 122
                        // instead of 143.
                        if (!whiteList.contains(formId) && blackList.contains(formId)) {
                            appRes.setHasLicense(Boolean.FALSE);
                            appRes.setMsg(String.format(ResManager.loadKDString("许可验证失败，请联系管理员检查“开发服务运行时-融合版”配置中是否有该二开表单，或当前用户是否已添加到“%1$s”中。",
                                    "LicenseServiceImpl_143", "bos-mservice-license", new Object[0]),
                                    LicenseGroupUtil.getLicenseGroup(null).get("13")));
                        } else if (!whiteList.contains(formId)) {
                            appRes.setHasLicense(Boolean.FALSE);
                            appRes.setMsg(String.format(ResManager.loadKDString("“开发服务运行时-融合版”中未配置该应用表单，或没有“%1$s”许可，请联系管理员。",
                                    "LicenseServiceImpl_122", "bos-mservice-license", new Object[0]),
                                    LicenseGroupUtil.getLicenseGroup(null).get("13")));
                        }
                    } else if (formCount > formTotalNum) {
                        appRes.setHasLicense(Boolean.FALSE);
                        appRes.setMsg(String.format(ResManager.loadKDString("许可验证失败，请联系管理员检查“开发服务运行时-融合版”配置中的表单总数是否已超过购买的数量，或当前用户是否已添加到“%1$s”中。",
                                "LicenseServiceImpl_146", "bos-mservice-license", new Object[0]),
                                LicenseGroupUtil.getLicenseGroup(null).get("13")));
                    } else {
                        appRes.setHasLicense(Boolean.FALSE);
                        appRes.setMsg(String.format(ResManager.loadKDString("“开发服务运行时-融合版”中未配置该应用表单，或没有“%1$s”许可，请联系管理员。",
                                "LicenseServiceImpl_122", "bos-mservice-license", new Object[0]),
                                LicenseGroupUtil.getLicenseGroup(null).get("13")));
                    }
                } else {
                    // Dropping the failed CP_DEVB result here means the basic-group outcome alone
                    // decides the answer.
                    appRes = null;
                }
            }
        }
        if (appRes != null && appRes.getHasLicense()) {
            return appRes;
        }

        // 与基础版许可组进行校验
        LicenseCheckResult basicRes = checkUserInGroup(userID, Long.valueOf(13L), appId, formId, false);

        this.writeAssignTips(appId, formId, appInfo, tipsSelect, appRes, basicRes);

        // When both checks fail, the more specific app-group failure is returned. The basic result
        // is returned when it passed or when appRes is null.
        if ((appRes != null) && ((basicRes != null && !basicRes.getHasLicense()) || (basicRes == null))) {
            return appRes;
        }
        return basicRes;
    }

    /**
     * 校验未通过时记录许可分配提示
     * 
     * @param appId
     * @param formId
     * @param appInfo
     * @param tipsSelect
     * @param appRes
     * @param basicRes
     */
    private void writeAssignTips(String appId, String formId, AppInfo appInfo, String tipsSelect,
            LicenseCheckResult appRes, LicenseCheckResult basicRes) {
        // The only caller reaches this after appRes has not passed, so the guard is always true
        // there. Two separate "info" records can be written, one per active group.
        if (!(appRes != null && appRes.getHasLicense() && basicRes != null && basicRes.getHasLicense())) {

            // One list is reused, so each isStopGroups call sees a single group: first "252", then
            // "13".
            List groupList = new ArrayList<>(1);
            groupList.add("252");
            boolean isFormGroupActive = this.isGroupLicensed(Long.valueOf(252L)) && !LicenseCache.isStopGroups(groupList);
            groupList.remove("252");
            groupList.add("13");
            boolean isBasicGroupActive = this.isGroupLicensed(Long.valueOf(13L)) && !LicenseCache.isStopGroups(groupList);

            if (isFormGroupActive) {
                StringBuilder builder = new StringBuilder();
                builder.append(String.format(ResManager.loadKDString("表单所属应用“%1$s”需要在可融合应用范围内。",
                        "LicenseServiceImpl_159", "bos-mservice-license", new Object[0]), appInfo.getName()));
                if (!StringUtils.isBlank(tipsSelect)) {
                    builder.append(tipsSelect);
                } else {
                    builder.append(ResManager.loadKDString("用户需要分配表单所属应用对应的许可分组。",
                            "LicenseServiceImpl_160", "bos-mservice-license", new Object[0]));
                }
                builder.append(ResManager.loadKDString("表单需要加入到“开发服务融合版许可配置列表中”；（可融合应用的查看路径为：许可分组明细-开发服务融合版表单配置-查看可融合应用。）",
                        "LicenseServiceImpl_161", "bos-mservice-license", new Object[0]));
                writeCheckLog(appId, formId, true, builder.toString(), "info");
            }

            if (isBasicGroupActive) {
                writeCheckLog(appId, formId, true, String.format(ResManager.loadKDString("用户需要分配“%1$s”许可分组。",
                        "LicenseServiceImpl_162", "bos-mservice-license", new Object[0]), LicenseGroupUtil.getLicenseGroup(null).get("13")), "info");
            }
        }
    }

    /**
     * Each group's name from getGroupName is wrapped in curly quotes and joined with
     * the localized "或" ("or"). For example, two groups give "“A”或“B”", which is inserted into
     * template 163.
     */
    private String buildGroupTips(String[] groups) {
        StringJoiner joiner = new StringJoiner(ResManager.loadKDString("或", "LicenseServiceImpl_164", "bos-mservice-license", new Object[0]));
        Arrays.stream(groups).forEach(g -> {
            joiner.add(String.format("“%s”", this.getGroupName(g)));
        });
        return String.format(ResManager.loadKDString("用户需要分配%1$s许可分组。", "LicenseServiceImpl_163", "bos-mservice-license", new Object[0]), joiner.toString());
    }

    // 统计配置表中已启用的表单数量
    private static int getFormCount() {
        // Reads the table directly on every call. Duplicate enabled rows for one entity count
        // once, so 3 enabled rows over 2 entities give 2.
        return DB.query(DBRoute.base, "select fid,fstatus,fentitytypeid from t_lic_standdevconfig", rs -> {
            Set<String> entitySet = new HashSet<>(16);
            while (rs.next()) {
                if ("true".equals(rs.getString("fstatus"))) {
                    entitySet.add(rs.getString("fentitytypeid"));
                }
            }
            return entitySet.size();
        });
    }

    @Override
    public String sign(String txt, String privateKey) {
        // Any signing failure is logged and yields "", so callers should treat an empty signature
        // as failure.
        String signStr = "";
        try {
            signStr = RSAUtil.sign(txt, privateKey);
        } catch (Exception e) {
            LOG.error("LicenseServiceImpl.sign签名失败", e);
        }
        return signStr;
    }

    @Override
    public boolean verify(String cipherText, String publicKey, String signature) {
        // Exceptions are logged at info level with only their message and become false, the same
        // result as a signature that does not match.
        boolean verify = false;
        try {
            verify = RSAUtil.verify(cipherText, publicKey, signature);
        } catch (Exception e) {
            LOG.info("LicenseServiceImpl.verif验签失败" + e.getMessage());
        }
        return verify;
    }


/*
 * Answers license questions for the current tenant and account: whether the deployment is public,
 * which license groups and business apps are bought, which apps may be used, how many seats a
 * group has left, per-group details for IGA callers, and which license label to show. Seat counts
 * come either from direct SQL on the license detail and user-group tables or from
 * LicenseUserRelEngine, chosen by LicenseCache.isCtrlAmountIgnoreTime. Several answers are kept in
 * LicenseCacheMrg or LicGroupRuntimeLocalCache, and later calls read them from there. Remote MC
 * calls go through LicenseMCApiUtil and report failure as KDBizException.
 *
 * Holds no instance fields; each call works from the current RequestContext, the caches and the
 * database.
 */

    /**
     * Returns "true" or "false" as a string, not the raw tenant type. The cache key includes the
     * tenant id, so each tenant has its own entry, and MC is asked only when that entry is blank.
     */
    @Override
    public String getPubTenantType() {
        // 公有云标识
        String key = "tenant_type_" + RequestContext.get().getTenantId();
        String type = "tenant_type";
        String result = LicenseCacheMrg.getCache(key, type);
        if (StringUtils.isBlank(result)) {
            try {
                result = queryTenantTypeFromMc();
            } catch (Exception e) {
                LOG.error(String.format("获取环境部署方式异常，%s", e.getMessage()), e);
            }
            // Any value other than "public" maps to "false", including the null left when the MC
            // call throws, and that value is cached in the same way as a real answer.
            if ("public".equals(result)) {
                result = Boolean.TRUE.toString();
            } else {
                result = Boolean.FALSE.toString();
            }
            LicenseCacheMrg.putCache(key, type, result);
        }
        return result;
    }

    /**
     * 通知MC更新许可
     */
    private void notifyMcUpdateLicense() {
        // The tenant id, cluster name and URL built here feed only the log messages; the request
        // itself is made by LicenseMCApiUtil.notifyMcUpdateLicFile, which takes no arguments.
        String tenantId = RequestContext.get().getTenantId();
        Map<String, Object> param = new HashMap<>();
        param.put("tenantId", tenantId);
        // 当前环境编号
        param.put("envNumber", System.getProperty("clusterName"));

        String mcUrl = System.getProperty("mc.server.url");
        String apiUrl = mcUrl + "/kapi/app/mc/updateLicensefromEASCloud";

        String rtn = null;
        try {
            rtn = LicenseMCApiUtil.notifyMcUpdateLicFile();
            Object resultCode = JSON.parseObject(rtn).get("errorcode");
            // Success requires errorcode 100; a missing code or any other number throws. That
            // throw is caught by the catch below, so a bad code writes two error logs before the
            // same KDBizException is thrown again.
            if (resultCode == null || Integer.parseInt(resultCode.toString()) != 100) {
                LOG.error(String.format("调用MC接口更新许可时异常，接口CODE为：%s, 请求地址为：%s，请求参数为：%s，返回值为：%s",
                        resultCode, apiUrl,
                        JSON.toJSONString(param), rtn));
                throw new KDBizException(ResManager.loadKDString("从MC获取服务部署方式异常", "LicenseServiceImpl_80", "bos-mservice-license"));
            }
        } catch (Exception e) {
            LOG.error(String.format("调用MC接口更新许可时异常, 请求地址为：%s，请求参数为：%s，返回值为：%s",
                    apiUrl, JSON.toJSONString(param), rtn));
            throw new KDBizException(ResManager.loadKDString("从MC获取服务部署方式异常", "LicenseServiceImpl_80", "bos-mservice-license"));
        }
    }

    /**
     * 同步获取在MC登记的tenantType
     *
     * @return 环境部署方式
     */
    private String queryTenantTypeFromMc() {
        // As in the notify call, param and apiUrl only feed the log messages;
        // LicenseMCApiUtil.getEncryptLicFileFromMc makes the request.
        String tenantId = RequestContext.get().getTenantId();
        Map<String, Object> param = new HashMap<>();
        param.put("tenantId", tenantId);

        String mcUrl = System.getProperty("mc.server.url");
        String apiUrl = mcUrl + "/kapi/app/mc/getlicensebytenantid";

        param.remove("envNumber");
        String rtn = null;
        try {
            rtn = LicenseMCApiUtil.getEncryptLicFileFromMc();

            // code=100 成功
            JSONObject value = JSON.parseObject(rtn);
            Integer resultCode = value.getInteger("errorcode");
            // Only errorcode 100 goes on. The data may arrive encrypted and is decoded before it
            // is parsed as a JSON array. Only the first element's content.tenantType is read: data
            // [{content:{tenantType:"public"}}] yields "public".
            if (resultCode != null && resultCode == 100) {
                // 返回值，data = [{content: {fieldName: fieldValue},..}]
                String data = String.valueOf(value.get("data"));
                if (Encrypters.isEncrypted(data)) {
                    data = Encrypters.decode(data);
                }
                JSONArray jsonArray = JSON.parseArray(data);
                if (!CollectionUtils.isEmpty(jsonArray)) {
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    JSONObject content = jsonObject.getJSONObject("content");
                    // 环境部署方式
                    String tenantTypeResult = content.getString("tenantType");
                    if (StringUtils.isNotBlank(tenantTypeResult)) {
                        return tenantTypeResult;
                    }
                }
            }
            // Reached when the code is not 100, the array is empty or tenantType is blank; each
            // case logs and then reaches the exception at the end.
            LOG.error(String.format("从MC下载许可时异常,接口code为：%s, 请求地址为：%s，请求参数为：%s，返回值为：%s",
                    resultCode, apiUrl,
                    JSON.toJSONString(param), rtn));
        } catch (Exception e) {
            // A parse error or a missing content object lands here. The method never returns null:
            // it either returns a non-blank type or throws.
            LOG.error(String.format("从MC下载许可时异常, 请求地址为：%s，请求参数为：%s，返回值为：%s",
                    apiUrl, JSON.toJSONString(param), rtn));
        }
        throw new KDBizException(ResManager.loadKDString("从MC获取服务部署方式异常", "LicenseServiceImpl_80", "bos-mservice-license"));
    }

    /**
     * Reads one key from the cached parameters of a fixed app id, with view type "15", the
     * parameter root org and account book 0. Returns null when no parameter map is cached or the
     * key is absent.
     */
    private static Object getAppParamValue(String paramKey) {
        String appid = "83bfebc8000037ac";
        AppParam appParam = new AppParam();
        appParam.setAppId(appid);
        appParam.setViewType("15");
        appParam.setOrgId(ServiceSvcFactory
                .getService(IParameterHelperService.class).getParamRootOrgId());
        appParam.setActBookId(0L);
        Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        if (paramMap == null) {
            return null;
        }
        return paramMap.get(paramKey);
    }

    private static boolean getBooleanAppParam(String paramKey) {
        Object value = getAppParamValue(paramKey);
        // A missing key reads as false; any other value is compared as text, so only "true" in any
        // letter case gives true.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    private static boolean isPermToLicEnabled() {
        return getBooleanAppParam("enablepermtolic");
    }

    private static boolean isAutoAssignAllUserLicEnabled() {
        return getBooleanAppParam("autoassignalluserlic");
    }

    /**
     * Maps each group id to its zh_CN name for every group that has a license detail with a
     * positive total count. A group with several such detail rows keeps one entry, because later
     * rows overwrite the same key.
     */
    @Override
    public Map<Long, String> getHasBoughtLicGroup() {
        Map<Long, String> map = new HashMap<>(32);
        String sql = "SELECT g.FID ID, gl.fNAME NAME FROM T_LIC_GROUP g" +
                " INNER JOIN T_LIC_GROUP_L gl ON ( gl.FID = g.FID AND gl.FLOCALEID = 'zh_CN' )" +
                " INNER JOIN T_LIC_LICENSEDETAIL ld ON ld.FGROUPID = g.fid" +
                " WHERE ld.ftotalCount > 0";
        try (DataSet dataSet = DB.queryDataSet("LicenseServiceImpl.getHasBoughtRegLicGroup", DBRoute.base, sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                map.put(row.getLong("ID"), row.getString("NAME"));
            }
            // For product versions 0.1, 1.0 and 1.5, names are replaced by those from
            // LicenseGroupUtil.getLicenseGroupV1, matched on the id as a string. Groups absent
            // from that map keep their database name, and no groups are added.
            Map<String, String> productInfoMap = getProductInfo();
            // 特定产品版本使用V1许可分组名称
            String productVersion = productInfoMap.get("productversion");
            if (productVersion == null) {
                return map;
            }
            if (productVersion.equals("0.1") || productVersion.equals("1.0") || productVersion.equals("1.5")) {
                Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroupV1("1");
                for (Long key : map.keySet()) {
                    if (!licenseGroup.containsKey(key.toString())) {
                        continue;
                    }
                    map.put(key, licenseGroup.get(key.toString()));
                }
            }
        } catch (Exception exception) {
            // Any failure, including in the product lookup, is logged and the map built so far is
            // returned, so callers can get a partial or empty map rather than an exception.
            LOG.error("LicenseServiceImpl.getHasBoughtLicGroup method error", exception);
        }
        return map;
    }

    /**
     * Collects the distinct bizapp values of lic_appgroup rows whose licgroup is one of the bought
     * group ids. Returns an empty mutable set when nothing matches.
     */
    @Override
    public Set<String> getHasBoughtBizApp() {
        Map<Long, String> licGroupMap = getHasBoughtLicGroup();
        QFilter boughtBizAppFilter = new QFilter("licgroup", "in", licGroupMap.keySet());
        DynamicObjectCollection boughtBizApps = QueryServiceHelper.query("lic_appgroup", "bizapp", new QFilter[]{boughtBizAppFilter});
        if (boughtBizApps == null || boughtBizApps.isEmpty()) {
            return new HashSet<>(0);
        }
        Set<String> boughtBizAppSet = new HashSet<>(boughtBizApps.size());
        for (DynamicObject dynamicObject : boughtBizApps) {
            boughtBizAppSet.add(dynamicObject.getString("bizapp"));
        }
        return boughtBizAppSet;
    }

    /**
     * Available apps are the union of the whitelisted apps and the bought apps. The set is cached
     * as JSON under a key built from the account id, not the tenant id.
     */
    @Override
    public Set<String> getAvailableApps() {
        String type = LicenseCacheMrg.getType4AvailableApp();
        String key = "AvailableApp" + RequestContext.get().getAccountId();
        String value = LicenseCacheMrg.getCache(type, key);
        if (StringUtils.isNotBlank(value)) {
            return SerializationUtils.fromJsonString(value, Set.class);
        }
        // With an empty whitelist the bought apps are returned directly and nothing is cached, so
        // each call repeats the queries until a whitelist row exists.
        DynamicObjectCollection whiteApps = QueryServiceHelper.query("lic_appwhitelist", "bizapp", null);
        if (whiteApps == null || whiteApps.isEmpty()) {
            return getHasBoughtBizApp();
        }
        Set<String> whiteAppSet = new HashSet<>(whiteApps.size());
        for (DynamicObject dynamicObject : whiteApps) {
            whiteAppSet.add(dynamicObject.getString("bizapp"));
        }
        whiteAppSet.addAll(getHasBoughtBizApp());
        LicenseCacheMrg.putCache(type, key, SerializationUtils.toJsonString(whiteAppSet));
        return whiteAppSet;
    }

    /**
     * A null id yields 0; a non-numeric id makes Long.valueOf throw NumberFormatException.
     */
    @Override
    public int getRemainNumber(Object groupId) {
        LOG.info("LicenseServiceImpl.getRemainNumber() - groupId : " + groupId);
        if (groupId == null) {
            return 0;
        }

        Long licGroupId = Long.valueOf(groupId.toString());
        Integer remainCount = 0;
        // 按总数减去已分配数计算
        if (!LicenseCache.isCtrlAmountIgnoreTime()) {
            Map<Long, Integer> groupUsedMap = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(Collections.singletonList(licGroupId));
            return this.getTotalNumber(groupId) - groupUsedMap.get(licGroupId);
        }
        // Otherwise the result is the stored fremaincount minus the users whose relation to the
        // group has fsyncstatus '2', floored at zero. For example, fremaincount 10 with 12 such
        // users gives 0, and with 7 users gives 3.
        String querySql = "select fremaincount from t_lic_licensedetail where fgroupid = ? ";
        Object[] params = new Object[]{licGroupId};
        // Each result-set callback keeps the value of the last row read, and yields 0 when the
        // query returns no row.
        remainCount = DB.query(DBRoute.base, querySql, params, rs -> {
            int value = 0;
            while(rs.next()) {
                value = rs.getInt("fremaincount");
            }
            return value;
        });
        querySql = "select count(1) ucount from t_lic_userlicensegroup where fgroupid = ? and fsyncstatus = '2' ";
        params = new Object[]{licGroupId};
        final Integer usedCount = DB.query(DBRoute.base, querySql, params, rs -> {
            int value = 0;
            while(rs.next()) {
                value = rs.getInt("ucount");
            }
            return value;
        });
        int availableCount = remainCount - usedCount;
        return availableCount > 0 ? availableCount : 0;
    }

    @Override
    public int getRemainNumberByNumber(String groupIdOrNumber) {
        // -1 marks an unresolved group. The input is first tried as a numeric id, otherwise looked
        // up as an uppercased group number, so "abc01" and "ABC01" resolve alike; an unknown
        // number returns 0.
        long groupId = -1L;
        try {
            groupId = Long.parseLong(groupIdOrNumber);
        } catch (NumberFormatException e) {
            Map<String, String> allgroupNumberandId = LicenseGroupUtil.getAllLicGroupNumberAndId();
            String groupIdByAllGroupCache = allgroupNumberandId.get(groupIdOrNumber.toUpperCase());
            if (groupIdByAllGroupCache != null) {
                groupId = Long.parseLong(groupIdByAllGroupCache);
            }
        }

        if (groupId == -1L) {
            return 0;
        } else {
            LOG.info("LicenseServiceImpl.getRemainNumber() - groupId : " + groupId);
            // Groups returned by getAllGroupIdAndName("2") always use the stored-remaining count,
            // even when amounts are not controlled ignoring time; all other groups use total minus
            // allocated.
            Map<Long, String> productGroups = LicenseGroupUtil.getAllGroupIdAndName("2");
            Long licGroupId = groupId;
            Integer remainCount = 0;
            // 按剩余数量减去已同步用户数计算
            if (LicenseCache.isCtrlAmountIgnoreTime() || productGroups.containsKey(licGroupId)) {
                String querySql = "select fremaincount from t_lic_licensedetail where fgroupid = ? ";
                Object[] params = new Object[]{licGroupId};
                remainCount = DB.query(DBRoute.base, querySql, params, (rs) -> {
                    int value = 0;

                    while(rs.next()) {
                        value = rs.getInt("fremaincount");
                    }

                    return value;
                });
                querySql = "select count(1) ucount from t_lic_userlicensegroup where fgroupid = ? and fsyncstatus = '2' ";
                params = new Object[]{licGroupId};
                final Integer usedCount = DB.query(DBRoute.base, querySql, params, rs -> {
                    int value = 0;

                    while(rs.next()) {
                        value = rs.getInt("ucount");
                    }

                    return value;
                });
                // Same floor as in getRemainNumber: a negative difference is reported as 0.
                int availableCount = remainCount - usedCount;
                return availableCount > 0 ? availableCount : 0;
            } else {
                Map<Long, Integer> groupUsedMap = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(Collections.singletonList(licGroupId));
                return this.getTotalNumber(licGroupId) - groupUsedMap.get(licGroupId);
            }
        }
    }

    /**
     * Looks groups up first in the runtime local cache, keyed by uppercase number. The rest are
     * rebuilt from the system snapshot and merged into that cache. Duplicate numbers in the input
     * collapse to one entry because numberSet is a set.
     */
    @Override
    public List<LicenseGroup4IGA> getLicenseGroupDetail(List<String> groupNumbers) {
        Map<String, LicenseGroup4IGA> groupCache = LicGroupRuntimeLocalCache.getLicGroupDetail();

        Set<String> numberSet = groupNumbers.stream().map(String::toUpperCase).collect(Collectors.toSet());
        List<LicenseGroup4IGA> groupList = new ArrayList<>(groupNumbers.size());
        if (groupCache != null) {
            Iterator<String> iterator = numberSet.iterator();
            while (iterator.hasNext()) {
                // Each cache hit gets its remain and assigned counts recomputed on every call
                // through its setters, so total 50 with 8 remaining sets assigned to 42. The hit
                // is then removed from numberSet, so only misses reach the snapshot step.
                String groupNumber = iterator.next();
                LicenseGroup4IGA group = groupCache.get(groupNumber);
                if (group != null) {
                    int total = group.getTotalCount();
                    int remain = getRemainNumberByNumber(groupNumber);
                    int assigned = total - remain;
                    group.setRemainCount(remain);
                    group.setAssignedCount(assigned);
                    groupList.add(group);
                    iterator.remove();
                }
            }
        }

        // When every number was found in the cache, the snapshot is not read.
        if (numberSet.isEmpty()) {
            return groupList;
        }

        /**
         * 当缓存中没有的时候取快照
         */
        LicenseGeneralSnapshot licenseGeneralSnapshot = LicenseSnapshotEngine.getSnapshotObj(SnapshotType.SYSTEM_SNAPSHOT, null);
        // Without a system snapshot the method returns an empty list.
        if (licenseGeneralSnapshot != null) {
            List<LicenseSnapshot> snapshotList = licenseGeneralSnapshot.getLicenseSnapshots();
            Map<String, LicenseGroup4IGA> licGroupMap = new HashMap<>(groupNumbers.size());
            for (LicenseSnapshot snapshot : snapshotList) {
                // Stopped snapshots, blank or unparsable license text, and licenses without
                // moduleDetails are skipped.
                if (snapshot.isStop()) {
                    continue;
                }
                String licenseOriginal = snapshot.getLicenseOriginal();
                if (StringUtils.isBlank(licenseOriginal)) {
                    continue;
                }
                JSONObject jsonObject = JSON.parseObject(licenseOriginal);
                if (null == jsonObject) {
                    continue;
                }
                JSONArray jsonArray = jsonObject.getJSONArray("moduleDetails");
                if (CollectionUtils.isEmpty(jsonArray)) {
                    continue;
                }
                for (Object details : jsonArray) {
                    JSONObject detailJson = (JSONObject) details;
                    String groupNumber = detailJson.getString("moduleName");
                    // moduleName must equal one of the uppercased request numbers exactly as
                    // written, before any trimming. The trimmed number is then mapped to the group
                    // id that both counts below use.
                    if (StringUtils.isBlank(groupNumber) || !numberSet.contains(groupNumber)) {
                        continue;
                    }
                    groupNumber = groupNumber.trim();
                    String groupId = LicenseGroupUtil.getAllLicGroupNumberAndId().get(groupNumber.toUpperCase());
                    if (StringUtils.isBlank(groupId)) {
                        continue;
                    }
                    int total = getTotalNumber(groupId);
                    // getRemainNumberByNumber receives the numeric id here, so it parses it
                    // directly and skips the number lookup.
                    int remain = getRemainNumberByNumber(groupId);
                    int assigned = total - remain;
                    Object beginDate = detailJson.get("beginDate");
                    Object endDate = detailJson.get("endDate");
                    // The entry in the returned list carries the lowercase number, while
                    // licGroupMap below is keyed by the number as matched.
                    LicenseGroup4IGA group4IGA = new LicenseGroup4IGA(groupNumber.toLowerCase(), total, assigned, remain, beginDate, endDate);

                    // A non-empty rentRange list adds one dated range per entry, and a missing
                    // count counts as 0; otherwise a single range spans the whole term with the
                    // total count. For example, rentRange [{count:5},{count:3}] adds ranges of 5
                    // and 3.
                    Object rentRangeObj = detailJson.get("rentRange");
                    boolean rentRangeIsEmpty = rentRangeObj == null || StringUtils.isBlank(rentRangeObj.toString())
                            || JSONObject.parseObject(rentRangeObj.toString(), List.class).isEmpty();
                    if (!rentRangeIsEmpty) {
                        List<Map<String, Object>> rentRangeList = JSONObject.parseObject(rentRangeObj.toString(), List.class);
                        for (Map<String, Object> rentRange : rentRangeList) {
                            Object rBeginDate = rentRange.get("beginDate");
                            Object rEndDate = rentRange.get("endDate");
                            Object countObj = rentRange.get("count");
                            group4IGA.addRangeDate(rBeginDate, rEndDate, countObj == null ? 0 : Integer.parseInt(countObj.toString()));
                        }
                    } else {
                        group4IGA.addRangeDate(beginDate, endDate, total);
                    }
                    groupList.add(group4IGA);
                    licGroupMap.put(groupNumber, group4IGA);
                }
            }
            // Cached entries are put last, so on a key clash the existing cached entry replaces
            // the one just built. The cache is replaced only when at least one snapshot group
            // matched.
            if (!licGroupMap.isEmpty()) {
                if (groupCache != null) {
                    licGroupMap.putAll(groupCache);
                }
                LicGroupRuntimeLocalCache.setLicGroupDetail(licGroupMap);
            }
            return groupList;
        }
        return Collections.emptyList();
    }

    @Override
    public String getLicenseType() {
        // Order of precedence: the isMC system property set to true always gives "", then a
        // non-blank watermark label, then the education label when softwarename matches that
        // edition string, else "".
        if (Boolean.getBoolean("isMC")) {
            return "";
        }
        String tempLicense = getTempLicenseLabel();
        if (!StringUtils.isBlank(tempLicense)) {
            return tempLicense;
        }
        Map<String, String> productInfo = getProductInfo();
        if (productInfo != null && "kingdee cloud 5.0 for education".equals(productInfo.get("softwarename"))) {
            return ResManager.loadKDString("教学版许可", "LicenseServiceImpl_130", "bos-mservice-license");
        }
        return "";
    }

    private boolean isTempLicense() {
        // True only when isTemLic is "1" and isShowWaterMark is not "0"; a blank isShowWaterMark
        // leaves the answer to isTemLic alone. For example, isTemLic "1" with isShowWaterMark "0"
        // gives false.
        Map<String, String> tempLicMap = LicenseCache.getTempLicenseCache();
        String temp_lic = tempLicMap.get("isTemLic");
        String isShowWaterMarkTemp = tempLicMap.get("isShowWaterMark");
        if ("1".equals(temp_lic) && !StringUtils.isBlank(isShowWaterMarkTemp) && "0".equals(isShowWaterMarkTemp)) {
            return false;
        } else {
            return "1".equals(temp_lic);
        }
    }

    /**
     * 水印展示的环境标签。
     * isShowWaterMark 为空或为 0 时不展示；sceneType 为空时，isTemLic 为 1 则展示临时许可；
     * 否则按 sceneType 展示：DEV 开发环境，SIT 集成测试环境，UAT 用户验收测试环境，TEMP 临时许可，其余不展示。
     */
    private String getTempLicenseLabel() {
        // Unlike isTempLicense, a blank isShowWaterMark suppresses the label here. The sceneType
        // match is exact and case-sensitive, so "dev" falls to the default and yields "".
        Map<String, String> tempLicMap = LicenseCache.getTempLicenseCache();
        String isShowWaterMarkTemp = tempLicMap.get("isShowWaterMark");
        String temp_lic = tempLicMap.get("isTemLic");
        if (!StringUtils.isBlank(isShowWaterMarkTemp) && !"0".equals(isShowWaterMarkTemp)) {
            String sceneType = tempLicMap.get("sceneType");
            if (StringUtils.isBlank(sceneType)) {
                return "1".equals(temp_lic) ? ResManager.loadKDString("临时许可", "LicenseServiceImpl_83", "bos-mservice-license") : "";
            }

            switch (sceneType) {
                case "TEMP":
                    return ResManager.loadKDString("临时许可", "LicenseServiceImpl_83", "bos-mservice-license");
                case "DEV":
                    return ResManager.loadKDString("开发环境", "LicenseServiceImpl_148", "bos-mservice-license");
                case "UAT":
                    return ResManager.loadKDString("用户验收测试环境", "LicenseServiceImpl_150", "bos-mservice-license");
                case "SIT":
                    return ResManager.loadKDString("集成测试环境", "LicenseServiceImpl_149", "bos-mservice-license");
                default:
                    return "";
            }
        } else {
            return "";
        }
    }


/*
 * Answers license questions for the platform: whether an app module is licensed, which licenses
 * are close to expiry, and what time range a license group covers. It also publishes
 * license-assignment logs in batches to a message queue and writes back assigned and remaining
 * counts for feature groups. Module checks read from LicenseCache, while expiry notices and time
 * ranges query the license tables directly. A private recursive check decides whether a form may
 * open without a product license. It tests the form's model type, static form-id lists, custom
 * page parameters and the parent pages held in the current session.
 *
 * Holds no instance state; every public method works on shared caches, the database or the current
 * RequestContext, and the static form-id lists are shared by all callers.
 */
    /**
     * Forms of these model types always pass the license check; under a listed parent, the entity
     * behind a query entity type is tested against the same list.
     */
    private static List<String> BASE_MODEL_TYPES = Collections.singletonList("base");
    /**
     * A form of this model type passes only when its parent is bos_param_console,
     * bos_parameterconsole or bos_billparamset.
     */
    private static String PARAMETER_MODEL_TYPE = "parameter";

    /**
     * When the page is opened with isIgnoreLicense, a form passes if its entity form id, or its
     * parent form id, is in this list.
     */
    private static List<String> IGNORE_LICENSE_FORMS = MOBILE_PAGES;

    /**
     * 这个列表中的页面的子页面可以忽略授权校验。
     */
    private static List<String> EXCLUDED_FORM_IDS = WORKFLOW_PAGES;

    /**
     * If the parent form id is in this set and the entity is a QueryEntityType, it passes when its
     * underlying entity form has a base model type.
     */
    private static final Set<String> PARENT_FORM_IDS = HR_FILE_PAGES;

    public Set<String> getLicenseModules() {
        return LicenseCache.getLicenseModules();
    }

    /**
     * hasLicense starts as false with an empty message. It becomes true for kit modules and for
     * modules in the cached license set. The stopped-module test runs before the license lookup,
     * so a stopped module fails with its own message even if it is also licensed.
     */
    public LicenseCheckResult checkLicenseModules(String module) {
        LOG.info("LicenseServiceImpl.checkLicenseModules() bizAppId : " + module);
        LicenseCheckResult result = new LicenseCheckResult(Boolean.FALSE, "");
        if (LicenseDefauleDataUtil.isKitModule(module)) {
            result.setHasLicense(Boolean.TRUE);
            return result;
        }
        // isStopModules takes a set, so the single module id is wrapped in a one-element set.
        Set<String> oneBizApp = new HashSet<>(1);
        oneBizApp.add(module);
        if(LicenseCache.isStopModules(oneBizApp)){
            result.setHasLicense(Boolean.FALSE);
            result.setMsg(ResManager.loadKDString("您的产品权益因退货/换货/重新注册已失效，请使用有效许可或重新购买。如需支持，请联系您的客户经理或拨打示例官方热线：400-000-0000。",
                    "LicenseServiceImpl_168", "bos-mservice-license"));
            return result;
        }
        Set<String> licenseModules = getLicenseModules();
        // A null or empty cached set counts as no license for every module except kit modules.
        if (licenseModules != null && !licenseModules.isEmpty() && licenseModules.contains(module)) {
            result.setHasLicense(Boolean.TRUE);
        } else {
            AppInfo appInfo = null;
            // The app lookup only supplies a readable name for the failure message. If both the
            // exact lookup and the lower-case lookup throw, the raw module id is shown instead.
            try {
                appInfo = AppMetadataCache.getAppInfo(module);
            } catch (Exception e) {
                try {
                    //按小写应用编码重试
                    appInfo = AppMetadataCache.getAppInfo(module.toLowerCase(Locale.ENGLISH));
                } catch (Exception ex) {
                }
            }

            String licModuleName = module;
            if (appInfo != null) {
                String fname = appInfo.getName().getLocaleValue();
                licModuleName = fname;
            }
            // hasLicense stays false on this path; the message names the app by its localized name
            // when it was found.
            result.setMsg(String.format(ResManager.loadKDString("无“%1$s”应用模块许可，请联系管理员。", "LicenseServiceImpl_119", "bos-mservice-license"), licModuleName));

        }
        return result;
    }

    public void addAssignLog(LicenseAssignLog log) {
        // Wraps the single log in a one-element list so both entry points share the batching path.
        addAssignLogs(Collections.singletonList(log));
    }

    @Override
    public void addAssignLogs(List<LicenseAssignLog> logs) {
        if (null == logs || logs.isEmpty()) {
            return;
        }
        // The publisher is created for "base" and "license_service" before the try, so the finally
        // block below can always close it.
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("base", "license_service");

        try {
            int maxMQPublishCnt = LicenseUtil.getMaxMQPulishCount();
            // Batch size is one hundredth of the configured maximum publish count. For example, a
            // maximum of 5000 gives batches of 50, so 120 logs go out as 50, 50 and 20.
            int batchSize = maxMQPublishCnt / 100;
            for (int i = 0; i < logs.size(); i += batchSize) {
                // subList is a view over the caller's list, so that list must not change
                // structurally while the batches are being published.
                List<LicenseAssignLog> batchProcDatas = logs.subList(i, Math.min(logs.size(), i + batchSize));
                publisher.publish(batchProcDatas);
            }

        } catch (Exception e) {
            // A failure stops publishing the remaining batches and is only logged; batches already
            // published are not withdrawn, and the caller sees no exception.
            LOG.error("记录许可分配日志异常", e);
            return;
        } finally {
            // Runs on every path, including the early return in the catch block.
            publisher.close();
        }
    }

    private static String getMetadataKey() {
        return EncryptUtil.getKey("LicenseConfigPublicKey_METADATA");
    }

    /**
     * encrypt and decrypt both delegate to LicenseConfigHelper and form a pair: decrypt reverses
     * the string produced by encrypt.
     */
    public String encrypt(String input) {
        return LicenseConfigHelper.StringToEncryString(input);
    }

    public String decrypt(String input) {
        return LicenseConfigHelper.EncryStringToString(input);
    }

    public Date getExpireDateByGroup(Long groupId) {
        return LicenseCache.getExpireDateByGroup(groupId);
    }

    /**
     * 获取许可到期提醒；若尚未购买许可，则返回提醒购买许可的消息。
     * 没有已到期的许可时，只有管理员能收到提醒。
     *
     * @return 数据格式：[{msg消息, overTime是否过期或者即将过期, days剩余天数}]
     */
    public List<Map<String, Object>> getLicenseExpireNotice() {
        // Gets one entry per license row in ascending expiry order, plus a second entry with the
        // same days for the special product handled below.
        List<Map<String, Object>> list = new ArrayList<>(2);
        // Set when even the latest-expiring license is already past due; in that case the notice
        // goes to every user, not only the administrator.
        boolean importMessage = false;
        boolean hasLicense = false;
        String langId = RequestContext.get().getLang().name();
        StringBuilder builder = new StringBuilder();
        builder.append("select tll.fexpdate expire_date, tlil.fname fname, tll.fproductid productId, tli.fid prodid , tli.fprodname prodname, tll.fproductversion prodver ");
        builder.append("from t_lic_license tll ");
        builder.append("left join t_lic_isvprod tli on tll.fprodid = tli.fid ");
        builder.append("left join t_lic_isvprod_l tlil on tli.fid = tlil.fid ");
        // The locale condition sits in the join, so every license row is kept. fname is null when
        // no translation exists, and prodname is used for the message instead.
        builder.append(String.format(" and tlil.flocaleid = '%s' ", langId));
        builder.append(" order by expire_date asc ");
        // try-with-resources closes the DataSet. A query or parse error is logged, and the entries
        // already collected are kept.
        try (DataSet dataSet = DB.queryDataSet("select_expire_date", DBRoute.basedata, builder.toString())) {
            while (dataSet.hasNext()) {
                hasLicense = true;
                Row rs = dataSet.next();
                Timestamp expireTime = rs.getTimestamp("expire_date");
                String productId = rs.getString("prodid");
                String ftname = rs.getString("fname");
                String prodver = rs.getString("prodver");
                // differentDays compares now with the expiry time; a negative result means the
                // license has already expired.
                int differentDays = LicenseExpireUtil.differentDays(new Date(), expireTime);
                addExpireMessage(list, null == ftname ? rs.getString("prodname") : ftname, differentDays);
                //5.0以下版本的该产品额外按内置产品到期来提醒
                if ("1I6COPY94UBO".equals(productId) && Float.parseFloat(prodver) < 5.0F) {
                    addExpireMessage(list, ResManager.loadKDString("示例AI·星瀚", "LicenseServiceImpl_127", "bos-mservice-license"), differentDays);
                }
            }
        } catch (Exception ex) {
            LOG.error("GetLicenseExpireNotice throw Exception", ex);
        }
        // Rows are sorted ascending, so the last entry has the largest days value. If even that
        // value is negative, for example -3, every license has expired.
        if (!CollectionUtils.isEmpty(list) && (Integer) list.get(list.size() - 1).get("days") < 0) {
            importMessage = true;
        }
        // With no license rows at all, every user gets one purchase prompt carrying days 0 and
        // overTime false.
        if (!hasLicense) {
            Map<String, Object> expire = new HashMap<>(3);
            expire.put("msg", ResManager.loadKDString("未购买许可，请先购买许可并进行同步。", "LicenseServiceImpl_125", "bos-mservice-license"));
            expire.put("overTime", false);
            expire.put("days", 0);
            list.add(expire);
        }
        // While at least one license is still valid, the list is returned only when the
        // administrator's user id equals the current user id. A null administrator, or any other
        // user, gets an empty list, even if some licenses are near expiry.
        if (!importMessage && hasLicense) {
            AdminInfo admin = LicenseExpireUtil.getAdministratorInfo();
            if (null != admin && admin.getUserid().equals(RequestContext.get().getCurrUserId())) {
                return list;
            }
            return new ArrayList<>(2);
        }
        return list;
    }

    /**
     * Every license gets an entry whatever its days value: below 0 gives the expired text, 0 the
     * due-today text, and 1 to 30 a countdown, so 7 yields a seven-day message. Above 30 the entry
     * has no msg key. overTime is true in all of these cases.
     */
    private void addExpireMessage(List<Map<String, Object>> list, String licenseName, int days) {
        Map<String, Object> expire = new HashMap<>(3);
        if (days < 0) {
            expire.put("msg", ResManager.loadKDString("%s许可已到期，请尽快购买。到期后，您仍可登录，但无法使用受许可控制的功能。", "LicenseServiceImpl_123",
                    "bos-mservice-license", licenseName));
            // 已到期
        } else if (days == 0) {
            expire.put("msg", ResManager.loadKDString("%s许可今天到期，请及时续费。", "LicenseServiceImpl_128",
                    "bos-mservice-license", licenseName));
        } else if (days <= 30) {
            expire.put("msg", String.format(ResManager.loadKDString("%1$s许可还有%2$s天到期，请及时续费。", "LicenseServiceImpl_124",
                    "bos-mservice-license"), licenseName, days));
        }
        expire.put("overTime", true);
        expire.put("days", days);
        list.add(expire);
    }

    /**
     * Loads every license with its detail entries and adjusts only details whose group type is "2"
     * and whose group id is a key of the map. Those get assignedcount set to the given count and
     * remaincount to totalcount minus it. All licenses are saved in one call, and any exception
     * makes the method return false.
     */
    public boolean updateLicGroupAssignCount(Map<Long, Integer> groupIdAndCount) {
        boolean result = false;
        if (CollectionUtils.isEmpty(groupIdAndCount)) {
            return false;
        }
        LOG.info("特性分组反写 groupIdAndCount : " + groupIdAndCount);
        Long groupId;
        Integer assignedCount;

        try {
            // A null filter loads all lic_license records, with only the listed detail fields.
            DynamicObject[] licenseObjs = BusinessDataServiceHelper.load("lic_license", "lic_licensedetail.assignedcount," +
                    "lic_licensedetail.group,lic_licensedetail.totalcount,lic_licensedetail.group.type,lic_licensedetail.remaincount", null);
            for (DynamicObject licenseObj : licenseObjs) {
                for (Iterator iterator = licenseObj.getDynamicObjectCollection("lic_licensedetail").iterator(); iterator.hasNext(); ) {
                    DynamicObject licenseDetail = (DynamicObject) iterator.next();
                    Object type = licenseDetail.get("group.type");
                    // The group type is compared with the string "2", so a type value of another
                    // class never matches.
                    if (null != type && "2".equals(type)) {
                        groupId = (Long) licenseDetail.get("group.id");
                        // The group id is read as a Long and must match the map's Long keys; a
                        // detail whose group is not in the map keeps its loaded counts.
                        assignedCount = groupIdAndCount.get(groupId);
                        Object totalcountObj = licenseDetail.get("totalcount");
                        if (null != assignedCount && null != totalcountObj) {
                            Integer totalcount = Integer.valueOf(totalcountObj.toString());
                            // For example, a total of 10 with 4 assigned stores remaining 6. A
                            // count of 12 exceeds the total, so a warning is logged and remaining
                            // is clamped to 0 while 12 is still stored as assigned.
                            Integer remaincount = totalcount - assignedCount;
                            if (assignedCount > totalcount) {
                                LOG.warn("许可分组（id：" + groupId + "）已分配数大于总数" + totalcountObj);
                                remaincount = 0;
                            }

                            licenseDetail.set("assignedcount", assignedCount);
                            licenseDetail.set("remaincount", remaincount);
                        }
                    }
                }
            }

            // Saves every loaded license, including those with no changed detail.
            SaveServiceHelper.save(licenseObjs);
            result = true;
        } catch (Exception e) {
            LOG.error("反写许可详情出错", e);
            result = false;
        }
        return result;
    }

    /**
     * Only the first entry, in the map's iteration order, is turned into a request; any further
     * entries are not processed.
     */
    public boolean updateLicGroupAssignCountByNumber(Map<String, Integer> groupNumberAndCount) {
        if (groupNumberAndCount == null || groupNumberAndCount.isEmpty()) {
            return false;
        }
        
        try {
            // 获取第一个键值对
            Map.Entry<String, Integer> entry = groupNumberAndCount.entrySet().iterator().next();
            
            // 构造参数调用updateGroupCount
            Map<String, Object> params = new HashMap<>(3);
            params.put("groupCode", entry.getKey());
            // The request carries the group code, the deduct type and the count, which is the
            // parameter shape updateGroupCount expects.
            params.put("type", "deduct");
            params.put("count", entry.getValue());
            
            // 调用updateGroupCount进行扣减，并返回结果
            Map<String, Object> result = FeatureLicGroupUtil.updateGroupCount(params);
            // The success flag is unboxed directly; if it is missing, the resulting exception is
            // caught below and false is returned.
            return (boolean) result.get("success");
        } catch (Exception e) {
            LOG.error("扣减许可失败：", e);
            return false;
        }
    }

    /**
     * Passes the parameter map unchanged to FeatureLicGroupUtil, so callers get the same result
     * map as the by-number variant reads from.
     */
    public Map<String, Object> updateGroupCount(Map<String, Object> params) {
        return FeatureLicGroupUtil.updateGroupCount(params);
    }

    /**
     * 检查是否有产品权益
     *
     * @param formShowParameter       当前页面显示参数
     * @param parentFormShowParameter 父页面显示参数
     * @param entityFormId            实体表单标识
     * @param deep                    已向上追溯的父页面层数
     * @return 是否通过校验
     */
    private static boolean checkFormLicenseRight(FormShowParameter formShowParameter,
                                                 FormShowParameter parentFormShowParameter, String entityFormId, int deep) {
        // A missing show parameter for the current page always fails the check.
        if (null == formShowParameter) {
            return false;
        }

        //匿名用户控制权限，不需要校验产品授权
        PermissionControlType pct =  EntityMetadataCache.getPermissionControlType(entityFormId);
        // Anonymous-controlled entities pass only when the current user id is -1 or 0; any other
        // user goes on to the checks below.
        if(pct!=null){
            long currUserId  = RequestContext.get().getCurrUserId();
            if (pct.isAnonymousUserControl() && (currUserId==-1||currUserId==0))
                return true;
        }
        // The model type of the entity form, not of the page, decides the first exemptions.
        String modelType = FormMetadataCache.getFormConfig(entityFormId).getModelType();

        if (BASE_MODEL_TYPES.contains(modelType)) {
            return true;
        }
        if (PARAMETER_MODEL_TYPE.equals(modelType) && null != parentFormShowParameter &&
                ("bos_param_console".equals(parentFormShowParameter.getFormId()) ||
                        "bos_parameterconsole".equals(parentFormShowParameter.getFormId()) ||
                        "bos_billparamset".equals(parentFormShowParameter.getFormId()))) {
            //参数控制台打开的参数页面
            return true;
        }

        //许可设置页面
        if ("lic_updatelicense".equals(formShowParameter.getFormId())) {

            return true;
        }
        //许可到期提醒动态表单，或扩展页面
        if ("lic_licchecknotice".equals(entityFormId) || "lic_licchecknotice_m".equals(entityFormId) || "license_except_notice".equals(entityFormId)) {

            return true;
        }
        //error_403表示没权限
        if("error_403".equals(formShowParameter.getFormId())){
            return true;
        }
        // Without a parent the id stays empty, so the set lookup below uses an empty string
        // instead of null.
        String parentFormId = "";
        if (null != parentFormShowParameter) {
            parentFormId = parentFormShowParameter.getFormId();
        }
        LOG.debug("checkLicenseRight parentFormId {}", parentFormId);
        if (PARENT_FORM_IDS.contains(parentFormId)) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityFormId);
            // parent form 存在的情况下，只对QueryEntityType进行判断
            if (mainType instanceof QueryEntityType) {
                String queryFormId = ((QueryEntityType) mainType).getEntityName();
                String modelTypeOfQueryForm = FormMetadataCache.getFormConfig(queryFormId).getModelType();
                if (BASE_MODEL_TYPES.contains(modelTypeOfQueryForm)) {
                    return true;
                }
            }
        }

        //页面打开参数包含忽略授权校验的参数 isIgnoreLicense = true
        Object customParam = formShowParameter.getCustomParam("isIgnoreLicense");
        // A String counts only when it equals "true"; any other value is taken as a Boolean, and
        // null means the flag is not set.
        Boolean isIgnoreLicense = null;
        if (customParam instanceof String) {
            isIgnoreLicense = "true".equals(customParam);
        } else {
            isIgnoreLicense = (Boolean) customParam;
        }
        // 忽略授权校验
        if (isIgnoreLicense != null && isIgnoreLicense) {
            // This scene passes whatever the parent page is, as long as the ignore flag is set.
            if ("wf_mbillsummary_cfg".equals((String) formShowParameter.getCustomParam("scene"))) {
                return true;
            }
            //忽略，直接退出
            if (IGNORE_LICENSE_FORMS.contains(entityFormId)) {
                return true;
            }

            // These parent-based exemptions apply only when the ignore flag is set; without it,
            // only the designer and preview parents below can let the form through.
            if (null != parentFormShowParameter) {
                // 当parentFormShowParameter不为空时，才继续校验
                String parentEntityFormId = parentFormShowParameter.getFormId();
                // 如果父页面是忽略授权，则忽略
                if (IGNORE_LICENSE_FORMS.contains(parentEntityFormId)) {
                    return true;
                } else if ("bos_ctbotp_lookuptracker".equals(parentEntityFormId)) {
                    return true;
                } else if ("botp_lookuptracker".equals(parentEntityFormId)) {
                    return true;
                } else if ("botp_convertop".equals(parentEntityFormId) && formShowParameter instanceof  ListShowParameter) {
                    return true;
                } else if ("botp_mobiledraw".equals(parentEntityFormId) || "botp_mobile_draw".equals(parentEntityFormId)) {
                    return true;
                } else if (hasConvertOperationResult(formShowParameter, parentFormShowParameter, entityFormId)) {
                    //父页面有转换操作结果
                    return true;
                } else if ("gl_voucher".equals(parentEntityFormId) || "gl_voucher".equals(entityFormId)) {
                    return true;

                } else if ("gl_vchralt_form".equals(parentEntityFormId) || "gl_vchralt_form".equals(entityFormId)) {
                    return true;

                }
            }
        }


        // 页面打开页面是devp或devn的页面，跳过校验
        if (parentFormShowParameter != null) {
            // Designer and preview parents, or parents in EXCLUDED_FORM_IDS, pass even when the
            // ignore flag is not set.
            String parentId = parentFormShowParameter.getFormId();
            if ("ide_formdesigner".equals(parentId) || "bos_devp_pagepreview".equals(parentId)
                    || "bos_devportal_bizpagelist".equals(parentId) || "bos_mobilepreview".equals(parentId)
                    || "bos_devpn_formdesign".equals(parentId) || "devpn_formpreview".equals(parentId)
                    || "bos_devn_appdetail".equals(parentId) || "bos_bizextpreview".equals(parentId)) {
                return true;
            } else if (EXCLUDED_FORM_IDS.contains(parentId)) {
                return true;
            }

            // 最多向上追溯三层父页面
            if (++deep >= 3) {
                return false;
            }
            try {
                // The grandparent is found in the current session by the parent's parent page id.
                FormShowParameter parent = SessionManager.getCurrent().getFormShowParameter(parentFormShowParameter
                        .getParentPageId());
                // One level up, the parent becomes the current page and the session page becomes
                // its parent. entityFormId stays that of the original form, so model-type and
                // ignore-list tests still concern it.
                return checkFormLicenseRight(parentFormShowParameter, parent, entityFormId, deep);
            } catch (Exception e) {
                LOG.error("Get ParentShowParameter Exception.", e);
                return false;
            }
        }

        // With no parent and no exemption matched, the form has no license right.
        return false;
    }

    /**
     * 判断父页面缓存中是否有转换操作结果
     */
    private static boolean hasConvertOperationResult(FormShowParameter formShowParameter,
                                                     FormShowParameter parentFormShowParameter, String entityFormId) {
        if (parentFormShowParameter == null) {
            return false;
        }
        // The parent view is fetched without plugins by page id, and a missing view means there is
        // no conversion result.
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(parentFormShowParameter.getPageId());
        if (parentView == null) {
            return false;
        }
        IPageCache parentPageCache = (IPageCache) parentView.getService(IPageCache.class);
        String operationResultId = parentPageCache.get("ConvertOperationResult");
        // Any non-blank ConvertOperationResult entry in the parent's page cache counts as a
        // conversion result; its content is not checked.
        if (StringUtils.isNotBlank(operationResultId)) {
            return true;
        }
        return false;
    }

    /**
     * Picks the entity form id that is checked for license. A list uses its bill form's entity
     * type, or its own form id when it has no bill form. Bill and mobile forms use the entity type
     * from their form config, and any other page uses its own form id.
     */
    private static String resolveEntityFormId(FormShowParameter formShowParameter) {
        String entityFormId = null;
        if (formShowParameter instanceof ListShowParameter) {
            String billFormId = ((ListShowParameter) formShowParameter).getBillFormId();
            if (StringUtils.isBlank(billFormId)) {
                entityFormId = formShowParameter.getFormId();
            } else {
                entityFormId = FormMetadataCache.getFormConfig(billFormId).getEntityTypeId();
            }
        } else if (formShowParameter instanceof BillShowParameter || formShowParameter instanceof MobileFormShowParameter
                || formShowParameter instanceof MobileBillShowParameter) {
            entityFormId = formShowParameter.getFormConfig().getEntityTypeId();
        } else {
            entityFormId = formShowParameter.getFormId();
        }
        return entityFormId;
    }

    /**
     * Returns beginDate and expireDate from the first row only. A non-zero group id reads that
     * group's license detail, while null or 0 reads the license header. When no row is found, the
     * map is empty.
     */
    public Map<String, Date> getGroupTimeRange(Long groupId) {
        Map<String, Date> resultMap = new HashMap<>(2);
        if (null != groupId && groupId.longValue() != 0L) {
            String beginEndTimeSQL = "SELECT ld.fbegindate BEGINDATE, ld.fenddate ENDDATE FROM T_LIC_LICENSEDETAIL ld INNER JOIN T_LIC_LICENSE l ON l.FID = ld.FID AND ld.fgroupid = " + groupId;
            return (Map) DB.query(DBRoute.base, beginEndTimeSQL, new ResultSetHandler<Map<String, Date>>() {
                @Override
                public Map<String, Date> handle(ResultSet resultSet) throws Exception {
                    Map<String, Date> resultMap = new HashMap(2);
                    if (resultSet.next()) {
                        // The formatter is created inside the handler, so no instance is shared
                        // between threads. A date string in another layout makes parse throw out
                        // of the query.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String beginDate = resultSet.getString("BEGINDATE");
                        String endDate = resultSet.getString("ENDDATE");
                        resultMap.put("beginDate", sdf.parse(beginDate));
                        resultMap.put("expireDate", sdf.parse(endDate));
                    }

                    return resultMap;
                }
            });
        } else {
            // Without a group, the license's active date and expiry date serve as the range; if
            // several licenses exist, only the first row returned is used.
            return (Map) DB.query(DBRoute.base, "select factivedate BEGINDATE,fexpdate ENDDATE from t_lic_license", new ResultSetHandler<Map<String, Date>>() {
                @Override
                public Map<String, Date> handle(ResultSet resultSet) throws Exception {
                    Map<String, Date> resultMap = new HashMap(2);
                    if (resultSet.next()) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String beginDate = resultSet.getString("BEGINDATE");
                        String endDate = resultSet.getString("ENDDATE");
                        resultMap.put("beginDate", sdf.parse(beginDate));
                        resultMap.put("expireDate", sdf.parse(endDate));
                    }
                    return resultMap;
                }
            });
        }
    }


/*
 * Answers license questions for the rest of the platform: who may use a module, how many seats
 * each license group has and uses, which product records a group covers, and how license-control
 * settings map to groups and modules. Most methods read the lic_license records or the license
 * caches on their own and share no instance state. Seat counts come from the license detail rows
 * and, for groups of type "1", are recomputed from user assignments. Adding users to the all-user
 * groups is handed to a shared background pool, so callers return before the assignment is
 * written.
 */
    @Override
    public void addUserAllUserLicGroup(List<Long> userIds) {
        if (!isAutoAssignAllUserLicEnabled()){
            return;
        }
        if (userIds == null || userIds.isEmpty()) return;
        LOG.info("addUserAllUserLicGroup userIds- " + userIds);

        // 缓存的全员组信息
        List<HashMap<String, Object>> allUserLicGroup = (List<HashMap<String, Object>>) getAppParamValue("alluserlicegroup");

        // A set, so a group listed twice in the cache is passed to the worker only once.
        Set<Long> groupIdSet = new HashSet<>(2);
        for (Object group : allUserLicGroup) {
            // Each cached entry is a map whose "fbasedataid" value is itself a map carrying the
            // group "id".
            groupIdSet.add(Long.valueOf(((Map) ((Map) group).get("fbasedataid")).get("id").toString()));
        }

        AddUserLicGroupThread thread = new AddUserLicGroupThread(userIds, groupIdSet.toArray(new Long[0]));
        // Fire-and-forget: the method never waits for the worker, so errors in the assignment
        // never reach the caller.
        ADD_USER_POOL.execute(thread);
    }

    @Override
    public boolean isSingleOrgManageMode() {
        int modeType = getModeType();
        if(modeType == 1){
            return true;
        }
        if(modeType != 4){
            return false;
        }
        Object enableMultiOrg = SystemParamServiceHelper.loadPublicParameterFromCache("enablemultiorg");
        // True only when the parameter is the Boolean false. A null value, an empty string,
        // Boolean true or any other type all give false.
        return enableMultiOrg == null || enableMultiOrg instanceof String && StringUtils.isEmpty((String)enableMultiOrg)?false:(enableMultiOrg instanceof Boolean && !(Boolean)enableMultiOrg?true:false);
    }
    
    @Override
    public List<LicenseError> addUserGroupById(Set<Long> userIds, Set<Long> groupIds, Long legalPersonID) {
        return UserLicGroupUtil.addUserGroupsById(userIds, groupIds, legalPersonID);
    }

    @Override
    public List<LicenseError> deleteUserGroupById(Set<Long> userIds, Set<Long> groupIds, Long legalPersonID) {
        return UserLicGroupUtil.deleteUserGroupByGroupId(userIds, groupIds, legalPersonID);
    }

    @Override
    public Map<Long, Integer> getUsedQuantityByGroups(List<Long> groupIds) {
        if (groupIds == null || groupIds.isEmpty()) {
            return Collections.emptyMap();
        }
        boolean isHighAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
        boolean isCtrlAmountIgnoreTime = LicenseCache.isCtrlAmountIgnoreTime();
        boolean isSaas = Boolean.parseBoolean(getPubTenantType());
        // The merge function keeps the first value, so duplicate ids in the input list do not make
        // toMap throw.
        Map<Long, Integer> assignmentResult = groupIds.stream().collect(Collectors.toMap(Function.identity(), r->0, (a, b)->a));
        DynamicObjectCollection detailRows = QueryServiceHelper.query("lic_license",
                "lic_licensedetail.group.id,lic_licensedetail.group.type, lic_licensedetail.assignedCount", null);
        if (CollectionUtils.isEmpty(detailRows)) {
            return assignmentResult;
        }
        Set<Long> perLicGroupIds = new HashSet<>(groupIds.size());
        for (DynamicObject row : detailRows) {
            Long groupId = row.getLong("lic_licensedetail.group.id");
            // The query has no filter and returns every license detail row, so rows for groups not
            // asked about are dropped here.
            if(!groupIds.contains(groupId)) continue;
            if ("1".equals(row.getString("lic_licensedetail.group.type"))) {
                perLicGroupIds.add(groupId);
            }
            // When a group has several detail rows, the last row read overwrites the earlier
            // counts.
            assignmentResult.put(groupId, row.getInt("lic_licensedetail.assignedCount"));
        }
        // Only in high-availability mode are type "1" group counts replaced. The replacement comes
        // from account assignment totals when amount control ignores time or the tenant is SaaS,
        // otherwise from the user-relation engine.
        if (isHighAvailabilityMode) {
            if(isCtrlAmountIgnoreTime || isSaas){
                //高可用模式，控制数量时不区分时间或租户类型标记为真
                assignmentResult.putAll(LicenseGroupUtil.getCurAccountAssignByGroupIds(perLicGroupIds.stream().map(String::valueOf).collect(Collectors.toList())));
            }else{
                //高可用模式，按用户分配关系计算分配数
                assignmentResult.putAll(LicenseUserRelEngine.getLicAllocateNumberByGroupIds(new ArrayList<>(perLicGroupIds)));
            }
        }
        return assignmentResult;
    }

    @Override
    public Object getLicenseConfig() {
        return LicenseConfigHelper.getLicenseConfigImpl();
    }

    @Override
    public String getLicenseConfig(String fileName) {
        return LicenseConfigHelper.getLicenseConfig(fileName);
    }

    @Override
    public List<Map<String, String>> getProdInfosByGroup(String groupNumber) {
        if (groupNumber == null)
            return Collections.emptyList();
        List<Map<String, String>> result = new ArrayList<>(2);
        QFilter filter = new QFilter("lic_licensedetail.group.number", "=", groupNumber);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("lic_license",
                "softwarename,type,prodinstcode,product,productno,softwarecode,expdate,productversion,prodid",
                new QFilter[]{filter});
        for (Map.Entry<Object, DynamicObject> e : map.entrySet()) {
            DynamicObject licenseObj = e.getValue();
            Map<String, String> m = new HashMap<>(16);
            m.put("prodInstCode", licenseObj.getString("prodinstcode"));
            String softwarename = licenseObj.getString("softwarename");
            m.put("softwarename", softwarename);
            m.put("productID", licenseObj.getString("product"));
            m.put("productNo", licenseObj.getString("productno"));
            m.put("softwareCode", licenseObj.getString("softwarecode"));
            
            // A new formatter is built for each record, and no formatter instance is shared.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = licenseObj.getDate("expdate");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            
            
            m.put("expdate", sdf.format(licenseObj.getDate("expdate")));
            // Expiry years before 2099 are shown as the date itself, later ones as the localized
            // "unlimited" label. Example: 2030-06-30 shows "2030-06-30", 2099-12-31 shows the
            // label.
            if (calendar.get(Calendar.YEAR)<2099) {
            	m.put("expdateDes", sdf.format(licenseObj.getDate("expdate")));
            }else {
            	m.put("expdateDes",ResManager.loadKDString("不限", "LicenseServiceImpl_129", "bos-mservice-license", new Object[0]));
            }
            m.put("type", licenseObj.getString("type"));
            m.put("productversion", licenseObj.getString("productversion"));
            
            // Default localized product name, replaced by a second one when softwarename starts
            // with the given saas prefix.
            String productName = ResManager.loadKDString("苍穹", "LicenseServiceImpl_116", "bos-mservice-license", new Object[0]);
            if (softwarename.startsWith("kingdee eas nextcloud saas")) {
                productName = ResManager.loadKDString("星瀚", "LicenseServiceImpl_117", "bos-mservice-license", new Object[0]);
            }
            m.put("productName", productName);

            String prodid = "";

            // A fixed prodid is used for this one software name, but a non-null prodid reference
            // on the record always takes precedence.
            if(softwarename.equals("kingdee cloud 5.0 for education")) {
                prodid="1I6COPY94UBO";
            }
            DynamicObject prodiddy = licenseObj.getDynamicObject("prodid");
            if (prodiddy!=null) {
                prodid = prodiddy.getPkValue().toString();
            }
            m.put("prodid", prodid);
            result.add(m);
        }
        return result;
    }

    @Override
    public boolean isXkSuperKit() {
        int modeType = LicenseServiceHelper.getModeType();
        boolean xkSupplier = 4 == modeType || 2 == modeType ;
        if(!xkSupplier){
            return false;
        }
        String productVersion0 = null;
        List<Map<String, String>> prodInfos = LicenseServiceHelper.getProductInfos();
        if(!kd.bos.util.CollectionUtils.isEmpty(prodInfos)){
            for(Map<String, String> m : prodInfos){
                String productversion = m.get("productversion");
                String prodid = m.get("prodid");
                if("2D3=SA5XL/93".equals(prodid) || "2D3=SA5XL/92".equals(prodid)){
                    // If several products match, the last one in the list decides the version.
                    productVersion0 = productversion;
                }
            }
        }
        return "2.6".equals(productVersion0);
    }
    
    /**
     * Compares against 999999, the total that getSubscribedGroupInfo also treats as unlimited.
     */
    private boolean isUnlimitedTotal(Long groupId) {
    	int totalNumber = getTotalNumber(groupId);
    	if(999999 == totalNumber) {
    		return true;
    	}else {
    		return false;
    	}
    }

    @Override
    public boolean isIsv(String entityTypeId) {
        if (StringUtils.isBlank(entityTypeId)) return false;
        String isv = "";
        DynamicObject dbFormmeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "number,isv",
                new QFilter[]{new QFilter("number", "=", entityTypeId)});
        if (dbFormmeta != null) isv = dbFormmeta.getString("isv");
        return checkIsvFlag(isv);
    }

    @Override
    public Map<Long, LicenseGroupInfo> getSubscribedGroupInfo(List<Long> groupIds) {
        Map<Long, LicenseGroupInfo> licenseGroupInfoMap = new HashMap<>(CollectionUtils.isEmpty(groupIds) ? 16 : groupIds.size());
        DynamicObjectCollection dbCollection = QueryServiceHelper.query("lic_license", "lic_licensedetail.group.id," +
                "lic_licensedetail.group.type,lic_licensedetail.group.name," +
                "lic_licensedetail.totalcount,lic_licensedetail.assignedcount", null);
        if (CollectionUtils.isEmpty(dbCollection)) {
            return licenseGroupInfoMap;
        }
        // Ids of type "1" groups, whose used and remaining counts are recomputed from user
        // assignments after the main loop.
        Set<Long> hwCloudGroupIds = new HashSet<>(licenseGroupInfoMap.size());
        String unlimited = ResManager.loadKDString("不限", "LicenseServiceImpl_129", "bos-mservice-license", new Object[0]);
        for (DynamicObject row : dbCollection) {
            Long groupId = row.getLong("lic_licensedetail.group.id");
            //不在入参里，跳过计算
            if (!CollectionUtils.isEmpty(groupIds) && !groupIds.contains(groupId)) {
                continue;
            }
            String groupType = row.getString("lic_licensedetail.group.type");
            if ("1".equals(groupType)) {
                hwCloudGroupIds.add(groupId);
            }
            // computeIfAbsent reuses the object when a group has several detail rows, so the last
            // row's values win.
            LicenseGroupInfo licenseGroupInfo = licenseGroupInfoMap.computeIfAbsent(groupId, g -> new LicenseGroupInfo());
            licenseGroupInfo.setId(groupId);
            licenseGroupInfo.setName(row.getString("lic_licensedetail.group.name"));
            licenseGroupInfo.setType(groupType);
            
            long total_count = 0;
            long assigned_count = 0;
            long remain_count = 0;
            // Group 16 is counted in messages, so its total is scaled by 10000 and its usage comes
            // from the message center's successful send count. Example: total 5 gives 50000, and
            // 12000 sent leaves 38000.
            if("16".equals(String.valueOf(groupId))) {
            	// 短信单位是万条
            	total_count = row.getLong("lic_licensedetail.totalcount")*10000; // 总授权数
            	Long successSum = ServiceFactory.getService(IMessageCenterService.class).getSmsUsingQuantitySummary().getSuccessSum();// 已用
            	if(null != successSum) {
            		assigned_count = successSum;
            	}
            	remain_count = total_count-assigned_count;// 可用
            	if(remain_count<0) {
            		remain_count=0;
            	}
            }else {
            	// 其它
            	total_count = row.getLong("lic_licensedetail.totalcount");// 总授权数
            	assigned_count = row.getLong("lic_licensedetail.assignedcount");// 已分配
            	// Remaining seats never go below zero, even when more are assigned than licensed.
            	remain_count = total_count-assigned_count;// 可用
            	if(remain_count<0) {
            		remain_count=0;
            	}
            }
            
            
            
            licenseGroupInfo.setTotalCount(total_count);
            licenseGroupInfo.setUsedCount(assigned_count);
            licenseGroupInfo.setRemainCount(remain_count);

            // A total of 999999 is shown as the unlimited label with "-" for used. All other
            // totals get empty display strings, so callers fall back to the numbers.
            boolean isUnlimited = MAX_VALUE_LIMIT == total_count;
            licenseGroupInfo.setUDD(isUnlimited);
            licenseGroupInfo.setTotalCountStr(isUnlimited?unlimited:"");
            licenseGroupInfo.setUsedCountStr(isUnlimited?"-":"");
            licenseGroupInfo.setRemainCountStr(isUnlimited?unlimited:"");
        }
        // Called even when no type "1" groups were found. Only groups present in its result get
        // their counts replaced.
        Map<Long, Integer> hwGroupAssignedResult = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(new ArrayList<>(hwCloudGroupIds));
        for (Map.Entry<Long, LicenseGroupInfo> entry : licenseGroupInfoMap.entrySet()) {
            Integer assignedVal = hwGroupAssignedResult.get(entry.getKey());
            if (assignedVal != null) {
                Long assignedCount = assignedVal.longValue();
                LicenseGroupInfo licenseGroupInfo = entry.getValue();
                // Remaining is recomputed from the stored total, so for group 16 it would use the
                // scaled total.
                long remainCount = licenseGroupInfo.getTotalCount() - assignedCount ;
                if(remainCount < 0) remainCount = 0;
                licenseGroupInfo.setUsedCount(assignedCount);
                licenseGroupInfo.setRemainCount(remainCount);
            }
        }
        return licenseGroupInfoMap;
    }

    @Override
    public FormShowParameter buildNoticeFormShowParameter(String title, List<String> details) {
        FormShowParameter noticeTips = shouldUseModalNotice(null) ? createModalFormParameter() : createNoticeFormParameter();
        noticeTips.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isBlank(title)) {
            // A blank title is replaced by a localized default message about the missing license.
            title = ResManager.loadKDString("没有许可，请联系管理员。", "LicenseServiceImpl_166", "bos-mservice-license",
                    new Object[0]);
        }
        noticeTips.setCustomParam("cancelmessage", title);
        // The messages parameter is set only when there are details, so the form never receives an
        // empty list.
        if (!CollectionUtils.isEmpty(details)) {
            noticeTips.setCustomParam("messages", details);
        }
        return noticeTips;
    }

    @Override
    public LicenseControl getLicCtrlFromCurrVersion(String bizAppID, String bizObjID) {
        return getLicenseControlFromConfig(bizAppID, bizObjID, "curr");
    }

    @Override
    public LicenseControl getLicCtrlFromLatestVersion(String bizAppID, String bizObjID) {
        return getLicenseControlFromConfig(bizAppID, bizObjID, "latest");
    }

    /**
     * Builds the control info for the configuration key formed by concatenating the two ids, for
     * example "app" + "obj" gives "appobj". The version string selects current or latest config.
     */
    private LicenseControl getLicenseControlFromConfig(String bizAppID, String bizObjID, String version) {
        String licenseConfigKey = bizAppID + bizObjID;
        String groupAndModule = "curr".equals(version) ?
                LicenseConfigUtil.getCurrLicenseConfig(licenseConfigKey) : LicenseConfigUtil.getLatestLicenseConfig(licenseConfigKey);
        LicenseControl licenseControl = new LicenseControl(bizAppID, bizObjID);
        Set<LicenseConstrainedSituation> licenseConstrainedSituations = licenseControl.getLicenseConstrainedSituation();
        // A blank config string or one that parses to no entries gives a control with no
        // situations.
        if (StringUtils.isBlank(groupAndModule)) {
            return new LicenseControl(bizAppID, bizObjID);
        }
        Map<String, String> groupIdAndModuleNum = LicenseConfigUtil.analysisGroupAndModuleFromConfigCacheStr(groupAndModule);
        if (CollectionUtils.isEmpty(groupIdAndModuleNum)) {
            return new LicenseControl(bizAppID, bizObjID);
        }
        // Group and module name lookups are loaded once, before the loop, not once per entry.
        Map<String, kd.bos.license.bean.LicenseGroupInfo> configMap = LicenseGroupUtil.getLicenseGroupInfos(null);
        Map<String, String> licenseModuleNameMap = LicenseModuleUtil.getAllLicenseModuleName();
        for (Map.Entry<String, String> entry : groupIdAndModuleNum.entrySet()) {
            try {
                LicenseConstrainedSituation licenseConstrainedSituation = new LicenseConstrainedSituation();
                LicenseGroup licenseGroup = new LicenseGroup();
                licenseConstrainedSituation.setLicenseGroup(licenseGroup);
                // The situation is added before its group is filled in. An entry whose group id
                // cannot be parsed is logged but still leaves its situation in the set.
                licenseConstrainedSituations.add(licenseConstrainedSituation);
                String groupId = entry.getKey();
                kd.bos.license.bean.LicenseGroupInfo configGroupInfo = configMap.get(groupId);
                // A group not found in the configured groups uses the raw id string as its id,
                // number and name.
                if (null == configGroupInfo) {
                    licenseGroup.setGroupId(Long.parseLong(groupId));
                    licenseGroup.setGroupNumber(groupId);
                    licenseGroup.setGroupName(groupId);
                } else {
                    licenseGroup.setGroupId(Long.parseLong(configGroupInfo.getId()));
                    licenseGroup.setGroupNumber(configGroupInfo.getNumber());
                    ILocaleString groupName = configGroupInfo.getName();
                    if (null != groupName) {
                        // 优先使用当前语言版本的信息.当前语言版本不存在的使用简体中文.
                        licenseGroup.setGroupName(StringUtils.isBlank(groupName.getLocaleValue()) ?
                                groupName.getLocaleValue_zh_CN() : groupName.getLocaleValue());
                    }
                }
                String moduleNumber = entry.getValue();
                // Entries with no module number keep their group but have no module set.
                if (StringUtils.isBlank(moduleNumber)) {
                    continue;
                }
                LicenseModule licenseModule = new LicenseModule();
                String moduleName = licenseModuleNameMap.get(moduleNumber);
                // An unknown module number is also used as its display name.
                if (null == moduleName) {
                    licenseModule.setModuleNumber(moduleNumber);
                    licenseModule.setModuleName(moduleNumber);
                } else {
                    licenseModule.setModuleNumber(moduleNumber);
                    licenseModule.setModuleName(moduleName);
                }
                licenseConstrainedSituation.setLicensemodule(licenseModule);
            } catch (Exception e) {
                LOG.error("getLicCtrlFromCurrVersion erro. groupIdAndModuleNum is " + entry, e);
            }
        }
        return licenseControl;
    }

    @Override
    public List<String> getHuaWeiCodes() {
        Map<String, List<HuaWeiAuthSnapshot>> authSnapshotMap = LicenseCache.getHuaWei(false);
        List<String> huaweiAuthCodeList = new ArrayList<>(8);
        Date now = new Date();
        Collection<List<HuaWeiAuthSnapshot>> allHuaWeiAuthCodeSnapshot = authSnapshotMap.values();
        if (CollectionUtils.isEmpty(allHuaWeiAuthCodeSnapshot)) {
            return Collections.emptyList();
        }
        for (List<HuaWeiAuthSnapshot> perGroupAuthSnapshot : allHuaWeiAuthCodeSnapshot) {
            for (HuaWeiAuthSnapshot perAuthSnapshot : perGroupAuthSnapshot) {
                if (null == perAuthSnapshot) {
                    continue;
                }
                Date beginDate = perAuthSnapshot.getBeginDate();
                Date endDate = perAuthSnapshot.getEndDate();
                if (null == beginDate || null == endDate) {
                    continue;
                }
                // Both bounds are strict, so a snapshot that begins or ends exactly now is
                // excluded.
                if (beginDate.before(now) && endDate.after(now)) {
                    huaweiAuthCodeList.add(perAuthSnapshot.getAuthCode());
                }
            }
        }
        return huaweiAuthCodeList;
    }

    @Override
    public Set<LicenseControlPolicy> getLicControlPolicy() {
        // A new set is built on each call, so callers can change it without affecting other calls.
        // It always holds only MODULE.
        Set<LicenseControlPolicy> licenseControlPolicySet = new HashSet<>(1);
        licenseControlPolicySet.add(LicenseControlPolicy.MODULE);
        return licenseControlPolicySet;
    }

    @Override
    public LicenseCheckResult checkLicenseModulesAndValid(String appIdOrModuleNum) {
        LOG.debug("LicenseServiceImpl.checkLicenseModules() bizAppId : " + appIdOrModuleNum);
        // Starts as unlicensed with an empty message. Every refusal path fills in the message, and
        // success leaves it empty.
        LicenseCheckResult licenseCheckResult = new LicenseCheckResult(Boolean.FALSE, "");
        if (LicenseDefauleDataUtil.isKitModule(appIdOrModuleNum)) {
            licenseCheckResult.setHasLicense(Boolean.TRUE);
            return licenseCheckResult;
        }
        Set<String> checkModule = new HashSet<>(1);
        checkModule.add(appIdOrModuleNum);
        boolean stopModule = LicenseCache.isStopModules(checkModule);
        if (stopModule) {
            licenseCheckResult.setHasLicense(Boolean.FALSE);
            licenseCheckResult.setMsg(ResManager.loadKDString("您的产品权益因退货/换货/重新注册已失效，请使用有效许可或重新购买。" +
                            "如需支持，请联系您的客户经理或拨打示例公司官方热线：4000-000-000。",
                    "LicenseServiceImpl_168", "bos-mservice-license", new Object[0]));
            return licenseCheckResult;
        }
        Set<String> licenseModules = getLicenseModules();
        Map<String, String> licenseModuleMap = LicenseModuleUtil.getAllLicenseModuleName();
        String moduleName = licenseModuleMap.get(appIdOrModuleNum);
        if(StringUtils.isBlank(moduleName)){
            // Used when no name is registered for the id, so the refusal message still names the
            // module.
            moduleName = getAppName(appIdOrModuleNum);
        }
        // A null or empty module set refuses every module that reaches this point.
        if (licenseModules == null || licenseModules.isEmpty() || !licenseModules.contains(appIdOrModuleNum)) {
            licenseCheckResult.setMsg(String.format(
                    ResManager.loadKDString("无“%1$s”应用模块许可，请联系管理员。",
                            "LicenseServiceImpl_119", "bos-mservice-license", new Object[0]), moduleName));
        } else {
            Map<String, List<Date[]>> moduleValidDateMap = LicenseCache.getLicenseModuleValidDateCache();
            String msg = getModuleEffectiveMsg(appIdOrModuleNum, moduleName, moduleValidDateMap, new Date());
            // A blank validity message means the module is within a valid date range, and only
            // then is the result marked licensed.
            if (StringUtils.isBlank(msg)) {
                licenseCheckResult.setHasLicense(Boolean.TRUE);
            } else {
                licenseCheckResult.setMsg(msg);
            }
        }
        return licenseCheckResult;
    }
}
