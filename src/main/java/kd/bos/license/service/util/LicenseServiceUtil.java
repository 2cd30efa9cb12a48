/*
 * Reads and updates license settings. It merges non-null progress messages into the stored upload
 * progress and writes that back as JSON. It also answers on/off switches by reading a boolean
 * system parameter from the cached application parameters of the root parameter org.
 */
package kd.bos.license.service.util;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class LicenseServiceUtil {
	
	/**
	 * 更新下载申请状态
	 * @param downloadmsg 申请状态
	 * @param updatemsg 更新状态
	 */
	public static void setUploadRegUserMsg(String downloadmsg, String updatemsg) {
		SyncLicenseProgressInfo info = LicenseServiceHelper.getUploadRegUserProgress();
		if (downloadmsg != null) {
			info.setDownloadMsg(downloadmsg);
		}
		if (updatemsg != null) {
			info.setUpdateMsg(updatemsg);
		}
		// The whole progress object is serialized again, so a message passed as null keeps the
		// value already stored.
		LicenseCache.updateUploadRegUserProgress(SerializationUtils.toJsonString(info));
	}
	
	private static boolean isParamEnabled(String paramValKey) {
		Object paramValObj = loadAppParam(paramValKey);
		// A missing parameter counts as disabled, and any value whose text is not "true" (ignoring
		// case) is false: "TRUE" enables the switch but "1" does not.
		return paramValObj != null && Boolean.parseBoolean(paramValObj.toString());
	}
	
	private static Object loadAppParam(String paramKey) {
		AppParam param = new AppParam();
		param.setAppId("83bfebc8000037ac");// 标准应用ID
		param.setViewType("15");// 系统参数
		param.setOrgId(ParameterOrgUtils.getParamRootOrgId());
		param.setActBookId(0L);
		Map<String, Object> paramMap =  SystemParamServiceHelper.loadAppParameterFromCache(param);
		return paramMap == null ? null : paramMap.get(paramKey);
	}

	/**
	 * 是否开启按法人组织分配授权
	 * @return true是 false否
	 */
	public static boolean isEnableLegalPersonAssign() {
		return isParamEnabled("legal_person_assign");
	}
	
	/**
	 * 是否开启灰度许可
	 * @return true是 false否
	 */
	public static boolean isEnableGrayLicense() {
		return isParamEnabled("gray_license");
	}
	
	/**
	 * 是否关闭灰度许可到期提醒
	 * @return true是 false否
	 */
	public static boolean isEnableTurnOffGrayNotice() {
		return isParamEnabled("turn_off_gray_notice");
	}
	
	/**
	 * 是否开启删除离职用户授权占用
	 * @return  true是 false否
	 */
	public static boolean isEnableDeleteDisenableUserLic() {
		return false;
	}
}
