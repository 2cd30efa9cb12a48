/*
 * Supplies two license lookups: a static table that maps license group codes to localized group
 * names, and an ILicenseService method that reports whether a stored user record is flagged as
 * activated. The table is rebuilt on every call, so callers share no state and may change the
 * returned map freely. The activation check reads one bos_user record through
 * BusinessDataServiceHelper and returns its isactived field. The two members do not depend on each
 * other and need no call order.
 */
package kd.bos.license.service;

import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.ILicenseService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Implements ILicenseService and holds no fields, so one instance can serve any number of callers,
 * and the static table needs no instance at all.
 */
public class LicenseServiceImpl implements ILicenseService {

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
		Boolean usAct = false;
		// Loads the whole bos_user record whose primary key is userID. The field read below must
		// belong to that entity type for the lookup to succeed.
		DynamicObject userDataEntity = BusinessDataServiceHelper.loadSingle(userID, "bos_user");
		// Reads isactived and returns it unchanged. The false assigned above is always replaced
		// here, so the result is exactly the stored flag of the loaded record, boxed as a Boolean.
		usAct = userDataEntity.getBoolean("isactived");
		return usAct;
	}
}
