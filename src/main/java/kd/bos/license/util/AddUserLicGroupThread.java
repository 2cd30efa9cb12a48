/*
 * Adds a batch of users to license groups as a Runnable, using either group IDs given up front or
 * groups derived from business apps and their objects. When no groups are given, resolveGroupIds
 * filters the objects through form metadata and ISV ownership. It then maps each remaining object
 * to one group through the current or latest license config and drops excluded groups. run assigns
 * every group to all users through ILicenseService, under a fixed org or, with legal-person
 * assignment on, under the single corporate org the current user administers. If that org cannot
 * be singled out, run records failed assignment logs instead.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.form.FormMetadataCache;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AddUserLicGroupThread implements Runnable {

	private static final Log LOG = LogFactory.getLog(AddUserLicGroupThread.class);
	private static final String KINGDEE = "kingdee";
	/**
	 * 表单模型类型为基础表单
	 */
	private static final String BASE_FORM_MODEL = "BaseFormModel";
	
	
	private List<Long> userIds = null;
	
	/**
	 * 当前业务应用ID对应的业务对象
	 */
	private Map<String, List<String>> bizAppAndObjInfo = null;
	
	/**
	 * 将用户加入到组中
	 */
	private Long[] groupIds = null;

	/**
	 * Passed unchanged to the license service and to failure logs: 1 when groups are resolved from
	 * app objects, 5 when group IDs are given.
	 */
	private int operateType;
	
	public AddUserLicGroupThread(List<Long> userIds, Map<String, List<String>> bizAppAndObjInfo) {
		this.userIds = userIds;
		this.bizAppAndObjInfo = bizAppAndObjInfo;
		this.operateType = 1;
	}
	
	public AddUserLicGroupThread(List<Long> userIds, Long[] groupIds) {
		this.userIds = userIds;
		this.groupIds = groupIds;
		this.operateType = 5;
	}

	@Override
	public void run() {

		if (userIds == null || userIds.isEmpty()) {
			return;
		}
		
		// Resolution runs only for the app/object constructor; an empty result ends the run with
		// no assignment and no log.
		if (groupIds == null || groupIds.length == 0) {
			groupIds = resolveGroupIds();
		}

		if(groupIds == null || groupIds.length == 0) {
			return;
		}
		
		if(LicenseServiceUtil.isEnableLegalPersonAssign()) {
			//开启法人组织
			long currUserId = RequestContext.get().getCurrUserId();
			//admin charge
			List<Long> adminCharge = PermissionServiceHelper.getAdminChargeOrgs(currUserId);
			//法人组织
			List<Map<String, Object>> corporateOrgRows = OrgUnitServiceHelper.getCorporateOrg(false);
			//需要的法人组织
			List<Long> corporates = new ArrayList<>(corporateOrgRows.size());
			// Keeps the corporate orgs the current user administers: admin orgs {A, B} and
			// corporate orgs {A, C} give [A], so users are assigned under A.
			for (Map<String, Object> map : corporateOrgRows) {
				Long corporateOrgId = (Long) map.get("id");
				if(adminCharge.contains(corporateOrgId)) {
					corporates.add(corporateOrgId);
				}
			}
			if(corporates.size() == 1) { //唯一法人组织，直接分配
				Long orgId = corporates.get(0);
				for (Long groupId : groupIds) {
					ServiceFactory.getService(ILicenseService.class).addUserListByGroupId(
							groupId, userIds, orgId,operateType);
				}
			}else {
				// With zero or several matching orgs nothing is assigned; instead one failed log
				// is written per user and group pair, so 3 users and 2 groups give 6 logs.
				List<LicenseAssignLog> logs = new ArrayList<>(userIds.size());
				Date date = TimeServiceHelper.now();
				for (Long userId : userIds) {
					for (Long groupId : groupIds) {
						LicenseAssignLog log = new LicenseAssignLog(date, currUserId, userId, 
								ResManager.loadKDString("系统无法确定法人组织", "AddUserLicGroupThread_0", "bos-mservice-license", new Object[] {}),groupId, false);
						log.setOperateType(operateType);
						log.setOperate(0);
						logs.add(log);
					}
				}
				ServiceFactory.getService(ILicenseService.class).addAssignLogs(logs);
			}
		}else {
			for (Long groupId : groupIds) {
				ServiceFactory.getService(ILicenseService.class).addUserListByGroupId(
						groupId, userIds, 100000L,operateType);
			}
		}
	}

	/**
	 * 获取当前授权配置中的许可组ID
	 */
	private Map<String, Set<Long>> getCurrLicenseConfigIds() {
		return parseLicenseConfig(LicenseConfigUtil.getCurrLicenseConfig());
	}

	/**
	 * 获取最新授权配置中的许可组ID
	 */
	private Map<String, Set<Long>> getLatestLicenseConfigIds() {
		return parseLicenseConfig(LicenseConfigUtil.getLatestLicenseConfig());
	}

	/**
	 * 解析授权配置
	 */
	private Map<String, Set<Long>> parseLicenseConfig(Map<String, String> licenseConfig) {
		// A null or empty config gives an immutable empty map, so callers only read from the
		// result.
		if(CollectionUtils.isEmpty(licenseConfig)) {
			return Collections.EMPTY_MAP;
		}
		Map<String, Set<Long>> map = new HashMap<>(16);
		for (Entry<String, String> entry : licenseConfig.entrySet()) {
			String bizappobject = entry.getKey();
			String value = entry.getValue();
			// Each value is a semicolon-separated list whose items may carry a suffix after the
			// first underscore: "1001_a;1002" yields {1001, 1002} for that key.
			String[] licConfigIds = value.split(";");
			for (String licConfigId : licConfigIds) {
				String id = null;
				if(licConfigId != null && licConfigId.contains("_")) {
					id = licConfigId.substring(0, licConfigId.indexOf("_"));
				}else {
                    id = licConfigId;
                }
			    try {
                    // The set is created before parsing, so a key whose items are all non-numeric
                    // still maps to an empty set, which later counts as having no group.
                    Set<Long> configIds =  map.computeIfAbsent(bizappobject, (appAndObj) -> new HashSet<>());
                    configIds.add(Long.parseLong(id));
                } catch (NumberFormatException e) {
				    LOG.warn(id + "no Long.");
                }
			}
		}
		return map;
	}
	
	/**
	 * 检查版本是否支持
	 */
	private boolean checkVersionSupported(String version) {
		boolean lessThan30 = LicenseUtil.compareVersion("4.0", version);
		if (lessThan30) {
			LOG.warn("Version 3.0 and below no longer support automatic license allocation function for authorization");
			return false;
		}
		return true;
	}
	
	/**
	 * 获取标准研发的业务对象编码
	 * @return 标准研发的业务对象编码
	 */
	private Set<String> getStdDevBizObjNumbers() {
		DynamicObjectCollection query = QueryServiceHelper.query("lic_stddevcfg",
				"bizobject.number,status", new QFilter[] {
						new QFilter("status", "=", "true")});	
		if(CollectionUtils.isEmpty(query)) {
			return Collections.emptySet();
		}
		Set<String> stddevbizobjs = new HashSet<String>(query.size());
        for (Iterator iterator = query.iterator(); iterator.hasNext();) {
            DynamicObject next =  (DynamicObject) iterator.next();
            String strNumber = next.getString("bizobject.number");
            if(StringUtils.isBlank(strNumber)) {
                continue;
            }
            stddevbizobjs.add(strNumber);
        }
		return stddevbizobjs;
	}
	
    /**
     * 获取不需要赋予许可组的组ID
     * @return 许可组ID集合
     */
    private Set<Long> getExcludedGroupIds() {
        Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup("2");
        if(CollectionUtils.isEmpty(licenseGroup)) {
            return Collections.emptySet();
        }
        Set<Long> excludedGroupIds = new HashSet<>(16);
        // If any key is not numeric, the whole conversion fails and the empty set is returned, so
        // no group is excluded.
        try {
            excludedGroupIds = licenseGroup.keySet().stream().map(Long::valueOf).collect(Collectors.toSet());
        } catch (Exception e) {
            LOG.error("groupId not Long." , e);
        }
        return excludedGroupIds;
    }
	
	private Long[] resolveGroupIds() {
		LOG.info("Add user license by permission task start!");
		// 授权模式为2或4时跳过版本检查
		int modeFlag = 0;
		int modeType = LicenseServiceHelper.getModeType();
		if (2 == modeType || 4 == modeType) {
			modeFlag = 1;
		}
		String productVersion = LicenseServiceHelper.getProductVersion();
		// Nothing is resolved when there are no app objects, or when the mode is neither 2 nor 4
		// and checkVersionSupported rejects the product version.
		if (bizAppAndObjInfo == null || bizAppAndObjInfo.isEmpty()
				|| (modeFlag == 0 && !checkVersionSupported(productVersion))) {
			return new Long[0];
		}
		
		// 判断是不是标准版
		int isLatestVersion = 0;
		// Flag 1 (version "8.0" in any case, or mode 2 or 4) uses only the current license config;
		// flag 0 also allows a fallback to the latest config.
		if (!"8.0".equalsIgnoreCase(productVersion) && modeFlag == 0) {
			isLatestVersion = 0;
		} else {
			isLatestVersion = 1;
		}
		// Flattened working list of object numbers. Entries removed from it are skipped later,
		// while the caller's map, read through bizAppAndObjInfo, is left as it is.
		List<String> bizAppObjList = new ArrayList<>(16);
		for (Entry<String, List<String>> entry : bizAppAndObjInfo.entrySet()) {
			bizAppObjList.addAll(entry.getValue());
		}
		// getting form ISV form meta
		Map<String, String> isvByNumberMap = new HashMap<>(16);
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fnumber,fmodeltype,fisv from t_meta_formdesign where ");
		sql.appendIn("fnumber", bizAppObjList);
		// Records the ISV of each form that is found and drops base-form models from the working
		// list; the lambda returns the numbers that have no row in the table.
		Set<String> numbers = DB.query(DBRoute.meta, sql, (rs) -> {
            Set<String> remainIsvNumbers = new HashSet<>(bizAppObjList);
            while(rs.next()) {
                String strNumber = rs.getString("fnumber");
                isvByNumberMap.put(strNumber, rs.getString("fisv"));
                String modelType = rs.getString("fmodeltype");
                if(BASE_FORM_MODEL.equals(modelType)) {
                	bizAppObjList.remove(strNumber);
                }
            }
            remainIsvNumbers.removeAll(isvByNumberMap.keySet());
            return remainIsvNumbers;
        });
		
		// t_meta_formdesign 中未找到的表单从表单配置缓存取模型类型
		if(!CollectionUtils.isEmpty(numbers)) {
            for (Object num : numbers) {
                // A form whose config cannot be loaded is logged and stays in the list.
                try {
                    if("base".contains(FormMetadataCache.getFormConfig(String.valueOf(num)).getModelType())) {
                        bizAppObjList.remove(num);
                    }
                } catch (Exception e) {
                    LOG.warn(num + " not found;", e);
                }
            }
		}
		
		Map<String, Set<Long>> currConfigIds = null;
		Map<String, Set<Long>> latestConfigIds = null;
		Map<String, String> currAppConfig = LicenseConfigUtil.getCurrAppConfig();
		Set<String> stdDevBizObjNumbers = null;
		Set<Long> allowedGroupIds = new HashSet<>(16);
		
		// 各用户增加业务应用对象 许可
		for (Entry<String, List<String>> entry : bizAppAndObjInfo.entrySet()) {
			String bizapp = entry.getKey();
			for (String number : entry.getValue()) {
				//跳过已从列表移除的表单
				if(!bizAppObjList.contains(number)) {
				    continue;
				}
				String isv = isvByNumberMap.get(number);
				// An object whose ISV is not a key of kingdeeISVMap maps to group 13, unless it is
				// listed in the enabled standard-development config, which is queried once, on
				// first need.
				if(!LicenseDefauleDataUtil.kingdeeISVMap.containsKey(isv)) {
					if(null == stdDevBizObjNumbers) {
						stdDevBizObjNumbers = getStdDevBizObjNumbers();
					}
					if(stdDevBizObjNumbers.contains(number)){
						continue;
					}
					allowedGroupIds.add(13L);
					continue;
				}
				// Config keys join app and object number with no separator, so app "ab" and object
				// "cd" give "abcd".
				String bizappobject = bizapp + number;
				// Both configs are loaded once, on first need, and the latest one only when flag 0
				// allows it to be used.
				if(null == currConfigIds) {
					currConfigIds = getCurrLicenseConfigIds();
				}
				if(isLatestVersion == 0 && null == latestConfigIds) {
					latestConfigIds = getLatestLicenseConfigIds();
				}
				Set<Long> currGroupIds = currConfigIds.get(bizappobject);
				
				// Falls back to the latest config only when the current one has no group for the
				// object, the flag is 0 and the app has no entry in the current app config.
				if (CollectionUtils.isEmpty(currGroupIds) && isLatestVersion == 0 && !currAppConfig.containsKey(bizapp)) {
					currGroupIds = latestConfigIds.get(bizappobject);
				}
				// Only a single, unambiguous group is taken; an object mapped to several groups
				// adds nothing.
				if(currGroupIds != null && currGroupIds.size() == 1) {
					allowedGroupIds.addAll(currGroupIds);
				}
			}	
		}
		
		// Groups that LicenseGroupUtil returns for "2" are removed last, so they are never
		// assigned, even when an object maps to them.
		allowedGroupIds.removeAll(getExcludedGroupIds());
		return allowedGroupIds.toArray(new Long[0]);
	}

}
