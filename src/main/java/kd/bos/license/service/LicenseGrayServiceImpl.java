/*
 * Answers gray (trial) license questions: whether an entity falls inside a time-limited gray
 * feature window, what expiry notice to show, and which clouds, apps, objects and menus carry gray
 * label info. Most public methods first call isEnableGrayLicense and return null, NO_NOTICE or an
 * empty collection when it is off. All data comes from LicenseGrayCache, LicenseGrayConfigHelper,
 * AppMetadataCache and RunModeServiceHelper. The class keeps no state of its own beyond the
 * logger, so its methods need no particular call order. The ByIds/ByNumbers methods fetch the full
 * map through the matching getAll method and keep only the requested keys.
 */
package kd.bos.license.service;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.license.api.ILicenseGrayService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.LicenseConfigParseResult;
import kd.bos.license.api.bean.LicenseGrayNotice;
import kd.bos.license.bean.gray.GrayFeatureScheme;
import kd.bos.license.config.gray.LicenseGrayConfigHelper;
import kd.bos.license.pojo.gray.GrayFeatScheApp;
import kd.bos.license.pojo.gray.GrayFeatScheObj;
import kd.bos.license.pojo.gray.GrayFeature;
import kd.bos.license.service.cache.LicenseGrayCache;
import kd.bos.license.util.LicenseGrayFeatureUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * Stateless apart from the static logger, so any instance gives the same answers for the same
 * cache contents.
 */
public class LicenseGrayServiceImpl implements ILicenseGrayService {
    /**
     * Debug lines record each lookup's inputs and results.
     */
    private static Log logger = LogFactory.getLog(LicenseGrayServiceImpl.class);

    public LicenseGrayServiceImpl() {
    }

    /**
     * Returns null, not a result, when gray licensing is off or no feature scheme number is mapped
     * to entityNum, so callers must read null as "gray control does not apply". Otherwise
     * hasLicense is set true only when the cached feature's begin date is strictly before now and
     * its end date strictly after now. An instant equal to either bound falls outside the window.
     */
    public LicenseCheckResult checkGrayLicense(String entityNum) {
        LicenseCheckResult licenseCheckResult = new LicenseCheckResult();
        if (!this.isEnableGrayLicense()) {
            return null;
        } else {
            // The cache maps the entity number to a feature scheme number; a blank value means the
            // entity is not gray-controlled.
            String featScheNum = LicenseGrayCache.getGrayLicenseFeatureCtrl(entityNum);
            logger.debug("LicenseGrayServiceImpl.checkGrayLicense : entityNum={},featureScmNum={}", entityNum, featScheNum);
            if (StringUtils.isBlank(featScheNum)) {
                return null;
            } else {
                // Null when the cache has no feature info for this scheme; the window test is then
                // skipped and hasLicense is never set true on this path.
                GrayFeature grayFeatureInfo = LicenseGrayCache.getHasLicGrayFeatureinfo(featScheNum);
                if (null != grayFeatureInfo) {
                    Date now = new Date();
                    Date start = grayFeatureInfo.getBeginDate();
                    Date end = grayFeatureInfo.getEndDate();
                    if (end.after(now) && start.before(now)) {
                        licenseCheckResult.setHasLicense(true);
                    }
                }

                if (!licenseCheckResult.getHasLicense()) {
                    String schemeName = "";
                    // The display name comes from the scheme when one is found; an empty name
                    // falls back to featScheNum.
                    GrayFeatureScheme grayFeatureScheme = LicenseGrayFeatureUtil.getGrayFeatureInfo(featScheNum);
                    if (null != grayFeatureScheme) {
                        schemeName = grayFeatureScheme.getName();
                    }

                    if (StringUtils.isEmpty(schemeName)) {
                        schemeName = featScheNum;
                    }

                    // The message is the localized text under key LicenseGrayServiceImpl_0 in the
                    // bos-mservice-license resource group.
                    licenseCheckResult.setMsg(ResManager.loadKDString("没有灰度特性许可。", "LicenseGrayServiceImpl_0", "bos-mservice-license", new Object[0]));
                }

                logger.debug("LicenseGrayServiceImpl.checkGrayLicense : entityNum={},featureScmNum={},hasLicense={} ", new Object[]{entityNum, featScheNum, licenseCheckResult.getHasLicense()});
                return licenseCheckResult;
            }
        }
    }

    /**
     * Passes bizObjNumber as object, app and cloud number alike, so the cache lookup sees the same
     * value in all three positions.
     */
    public LicenseGrayNotice getExpiringGrayFeatureNotice(Long userId, String bizObjNumber) {
        return this.getExpiringGrayFeatureNotice(userId, bizObjNumber, bizObjNumber, bizObjNumber);
    }

    /**
     * Three gates return NO_NOTICE, in this order: gray licensing off, notices turned off through
     * LicenseServiceUtil, and the cache reporting nothing expiring soon. Only then is an end date
     * fetched for the user and the object/app/cloud triple. A null date gives NO_NOTICE, a date
     * earlier than now gives EXPIRED, and any other date, including one equal to now, gives
     * UNEXPIRED. Both of the last two carry the date, a localized body with the date filled into
     * %1$s, and a localized title.
     */
    public LicenseGrayNotice getExpiringGrayFeatureNotice(Long userId, String bizObjNumber, String appNumber, String cloud) {
        // Returned by the early gates; the null-date branch builds its own equivalent instance.
        LicenseGrayNotice noNotice = new LicenseGrayNotice(LicenseGrayNotice.NoticeType.NO_NOTICE, (Date)null, (String)null, (String)null);
        if (!this.isEnableGrayLicense()) {
            logger.debug("LicenseGrayServiceImpl.getExpiringGrayFeatureNotice : isEnableGrayLicense=false");
            return noNotice;
        } else if (LicenseServiceUtil.isEnableTurnOffGrayNotice()) {
            logger.debug("LicenseGrayServiceImpl.getExpiringGrayFeatureNotice : enableTurnOffGrayNotice is true . NO_NOTICE");
            return noNotice;
        } else if (!LicenseGrayCache.isGrayLicExpiringSoon()) {
            logger.debug("LicenseGrayServiceImpl.getExpiringGrayFeatureNotice : grayLicExpiringSoon:false");
            return noNotice;
        } else {
            Date date = LicenseGrayCache.getExpiringGrayEndDate(userId, bizObjNumber, appNumber, cloud);
            // A new formatter on each call; SimpleDateFormat holds mutable formatting state, so no
            // instance is shared between calls here.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            if (null == date) {
                logger.debug("LicenseGrayServiceImpl.getExpiringGrayFeatureNotice : date is null . NO_NOTICE");
                return new LicenseGrayNotice(LicenseGrayNotice.NoticeType.NO_NOTICE, (Date)null, (String)null, (String)null);
            } else if ((new Date()).after(date)) {
                logger.debug("LicenseGrayServiceImpl.getExpiringGrayFeatureNotice : now after date . EXPIRED");
                return new LicenseGrayNotice(LicenseGrayNotice.NoticeType.EXPIRED, date, String.format(ResManager.loadKDString("该功能为灰度试用功能，试用截止日期为%1$s。目前已结束试用，请联系管理员订购并使用。", "LicenseGrayServiceImpl_1", "bos-mservice-license", new Object[0]), simpleDateFormat.format(date)), ResManager.loadKDString("灰度许可已到期", "LicenseGrayServiceImpl_4", "bos-mservice-license", new Object[0]));
            } else {
                logger.debug("LicenseGrayServiceImpl.getExpiringGrayFeatureNotice : now before date . UNEXPIRED");
                return new LicenseGrayNotice(LicenseGrayNotice.NoticeType.UNEXPIRED, date, String.format(ResManager.loadKDString("该功能为灰度试用功能，试用截止日期为%1$s。到期后，该功能需要购买才能使用，请联系管理员订购并使用。", "LicenseGrayServiceImpl_2", "bos-mservice-license", new Object[0]), simpleDateFormat.format(date)), ResManager.loadKDString("灰度许可到期提醒", "LicenseGrayServiceImpl_3", "bos-mservice-license", new Object[0]));
            }
        }
    }

    /**
     * Delegates straight to the config helper without the gray-enabled check; any exception from
     * the helper reaches the caller.
     */
    public Map<String, String> getLicenseGrayConfig() throws Exception {
        return LicenseGrayConfigHelper.getLicenseGrayConfigImpl();
    }

    /**
     * The cache map is keyed by gray cloud number, each value being that cloud's label map; empty
     * when gray licensing is off.
     */
    public Map<String, Map<String, String>> getAllGrayCloudInfo() {
        if (!this.isEnableGrayLicense()) {
            return Collections.emptyMap();
        } else {
            Map<String, Map<String, String>> res = LicenseGrayCache.getAllGrayCloudLabelInfo();
            logger.debug("LicenseGrayServiceImpl.getAllGrayCloudInfo res={}", res);
            return res;
        }
    }

    /**
     * Returns an empty map when CollectionUtils reports the id list empty, when gray licensing is
     * off, or when no cloud info is cached. Otherwise only ids found in the full map are kept. For
     * example, ids [a, b, a] with only a known yield {a: info}, since unknown ids are dropped and
     * repeats overwrite the same key.
     */
    public Map<String, Map<String, String>> getGrayCloudInfoByIds(List<String> cloudIds) {
        if (!CollectionUtils.isEmpty(cloudIds) && this.isEnableGrayLicense()) {
            Map<String, Map<String, String>> allCloudInfo = this.getAllGrayCloudInfo();
            if (allCloudInfo.size() <= 0) {
                return Collections.emptyMap();
            } else {
                Map<String, Map<String, String>> res = new HashMap(16);
                Iterator cloudIdIterator = cloudIds.iterator();

                while(cloudIdIterator.hasNext()) {
                    String grayCloudNum = (String)cloudIdIterator.next();
                    Map<String, String> cloudInfo = (Map)allCloudInfo.get(grayCloudNum);
                    // Ids absent from the cached map are skipped rather than mapped to null.
                    if (cloudInfo != null) {
                        res.put(grayCloudNum, cloudInfo);
                    }
                }

                logger.debug("LicenseGrayServiceImpl.getGrayCloudInfoByIds cloudIds={},res={}", cloudIds, res);
                return res;
            }
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * The same pattern as getAllGrayCloudInfo, but for apps, keyed by app number.
     */
    public Map<String, Map<String, String>> getAllGrayAppInfo() {
        if (!this.isEnableGrayLicense()) {
            return Collections.emptyMap();
        } else {
            Map<String, Map<String, String>> res = LicenseGrayCache.getAllGrayAppLabelInfo();
            logger.debug("LicenseGrayServiceImpl.getAllGrayAppInfo res={}", res);
            return res;
        }
    }

    /**
     * Filters getAllGrayAppInfo by app number exactly as getGrayCloudInfoByIds filters clouds.
     */
    public Map<String, Map<String, String>> getGrayAppInfoByNumbers(List<String> appNumbers) {
        if (!CollectionUtils.isEmpty(appNumbers) && this.isEnableGrayLicense()) {
            Map<String, Map<String, String>> allAppInfo = this.getAllGrayAppInfo();
            if (allAppInfo.size() <= 0) {
                return Collections.emptyMap();
            } else {
                Map<String, Map<String, String>> res = new HashMap(16);
                Iterator appNumberIterator = appNumbers.iterator();

                while(appNumberIterator.hasNext()) {
                    String appNumber = (String)appNumberIterator.next();
                    Map<String, String> appInfo = (Map)allAppInfo.get(appNumber);
                    if (appInfo != null) {
                        res.put(appNumber, appInfo);
                    }
                }

                logger.debug("LicenseGrayServiceImpl.getGrayAppInfoByNumbers appNumbers={},res={}", appNumbers, res);
                return res;
            }
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * A three-level map: app number, then object number, then that object's label map.
     */
    public Map<String, Map<String, Map<String, String>>> getAllGrayObjectInfo() {
        if (!this.isEnableGrayLicense()) {
            return Collections.emptyMap();
        } else {
            Map<String, Map<String, Map<String, String>>> res = LicenseGrayCache.getAllGrayObjectLabelInfo();
            logger.debug("LicenseGrayServiceImpl.getGrayFeatScheObj appNumber2ObjectNumber2Info={}", res);
            return res;
        }
    }

    /**
     * Keeps only requested apps whose object map is non-empty; an app present with an empty inner
     * map is dropped, unlike the cloud and app filters, which keep any non-null value.
     */
    public Map<String, Map<String, Map<String, String>>> getGrayObjectInfoByAppNumbers(List<String> appNumbers) {
        if (!CollectionUtils.isEmpty(appNumbers) && this.isEnableGrayLicense()) {
            Map<String, Map<String, Map<String, String>>> allObjectInfo = this.getAllGrayObjectInfo();
            if (allObjectInfo.size() <= 0) {
                return Collections.emptyMap();
            } else {
                Map<String, Map<String, Map<String, String>>> res = new HashMap(16);
                Iterator appNumberIterator = appNumbers.iterator();

                while(appNumberIterator.hasNext()) {
                    String appNumber = (String)appNumberIterator.next();
                    Map<String, Map<String, String>> objectInfo = (Map)allObjectInfo.get(appNumber);
                    if (objectInfo != null && objectInfo.size() > 0) {
                        res.put(appNumber, objectInfo);
                    }
                }

                logger.debug("LicenseGrayServiceImpl.getGrayObjectInfoByAppNumbers appNumbers={},res={}", appNumbers, res);
                return res;
            }
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * For each requested publishing app, attaches gray label info to menu items whose form id
     * matches a gray object number. The result maps app number to menu id to label map.
     */
    public Map<String, Map<String, Map<String, String>>> getGrayMenuIdByPublishAppNumbers(List<String> appNumbers) {
        if (!CollectionUtils.isEmpty(appNumbers) && this.isEnableGrayLicense()) {
            Map<String, Map<String, Map<String, String>>> allObjectInfo = this.getAllGrayObjectInfo();
            if (allObjectInfo.size() <= 0) {
                return Collections.emptyMap();
            } else {
                // Flattens every app's object map into one object-number-to-label map, so a menu
                // is matched by its form id whichever app owns the gray object. When two apps list
                // the same object number, the value kept is the one putAll applies last.
                Map<String, Map<String, String>> objectNumber2LabelInfo = new HashMap();
                Iterator entryIterator = allObjectInfo.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Map.Entry<String, Map<String, Map<String, String>>> entry = (Map.Entry)entryIterator.next();
                    objectNumber2LabelInfo.putAll((Map)entry.getValue());
                }

                Map<String, Map<String, Map<String, String>>> res = new HashMap(16);
                // All apps' menu lists from the metadata cache, keyed by app number.
                Map<String, List<AppMenuInfo>> appNumber2Menu = AppMetadataCache.getAllAppMenus();
                Iterator appNumberIterator = appNumbers.iterator();

                while(appNumberIterator.hasNext()) {
                    String publishAppNumber = (String)appNumberIterator.next();
                    List<AppMenuInfo> appMenuInfos = (List)appNumber2Menu.get(publishAppNumber);
                    Iterator menuIterator = appMenuInfos.iterator();

                    while(menuIterator.hasNext()) {
                        AppMenuInfo appMenuInfo = (AppMenuInfo)menuIterator.next();
                        String formId = appMenuInfo.getFormId();
                        // Menus without a form id cannot match any object number and are skipped.
                        if (!StringUtils.isBlank(formId)) {
                            Map<String, String> labelInfo = (Map)objectNumber2LabelInfo.get(formId);
                            // An object with no label entries adds nothing for its menu.
                            if (labelInfo != null && labelInfo.size() != 0) {
                                // The inner map is created at the first matched menu, so apps with
                                // no gray menus are absent from the result rather than mapped to
                                // empty maps.
                                Map<String, Map<String, String>> menuId2LabelInfo = (Map)res.computeIfAbsent(publishAppNumber, (s) -> {
                                    return new HashMap();
                                });
                                menuId2LabelInfo.put(appMenuInfo.getId(), labelInfo);
                            }
                        }
                    }
                }

                logger.debug("LicenseGrayServiceImpl.getGrayMenuIdByPublishAppNumbers appNumbers={},res={}", appNumbers, res);
                return res;
            }
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * The single switch most methods consult; it delegates to LicenseServiceUtil.
     */
    public boolean isEnableGrayLicense() {
        return LicenseServiceUtil.isEnableGrayLicense();
    }

    /**
     * Logs the file argument at info level, then delegates parsing; there is no gray-enabled
     * check.
     */
    public LicenseConfigParseResult parseLicenseGrayControlFile(String file) {
        logger.info("LicenseGrayServiceImpl#parseLicenseGrayControlFile:file={}", file);
        return LicenseGrayConfigHelper.parseLicenseGrayControlFile(file);
    }

    /**
     * Defaults to ignoreBlack true and ignoreOnsale false, so this collects numbers of scheme apps
     * that are not on sale.
     */
    public Set<String> getAllGrayAppNumbers() {
        return this.getAllGrayAppNumbers(true, false);
    }

    /**
     * Collects app numbers from the cached scheme apps, filtered by the flags. Both true keeps
     * every app; ignoreBlack alone keeps apps not on sale; ignoreOnsale alone keeps black apps;
     * neither keeps apps that are black and not on sale. It does not check isEnableGrayLicense,
     * and a null or empty cache map gives an empty set.
     */
    public Set<String> getAllGrayAppNumbers(boolean ignoreBlack, boolean ignoreOnsale) {
        Map<String, GrayFeatScheApp> lowerNum2App = LicenseGrayCache.getGrayFeatureSchemeApp();
        if (lowerNum2App != null && lowerNum2App.size() != 0) {
            Set<String> res = new HashSet();
            Iterator entryIterator = lowerNum2App.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Map.Entry<String, GrayFeatScheApp> entry = (Map.Entry)entryIterator.next();
                GrayFeatScheApp app = (GrayFeatScheApp)entry.getValue();
                String appNum = app.getAppNum();
                if (ignoreBlack && ignoreOnsale) {
                    res.add(appNum);
                } else if (ignoreBlack && !ignoreOnsale) {
                    // Several entries can carry the same appNum. An on-sale entry removes a number
                    // an earlier entry added, and a later not-on-sale entry adds it back, so the
                    // outcome follows map iteration order.
                    if (!app.getOnSale()) {
                        res.add(appNum);
                    } else {
                        res.remove(appNum);
                    }
                } else if (!ignoreBlack && ignoreOnsale) {
                    if (app.getBlack()) {
                        res.add(appNum);
                    }
                } else if (!app.getOnSale() && app.getBlack()) {
                    res.add(appNum);
                } else if (app.getOnSale()) {
                    res.remove(appNum);
                }
            }

            logger.debug("LicenseGrayServiceImpl#getAllGrayAppNumbers:res={}", res);
            return res;
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Uses the same flag defaults as getAllGrayAppNumbers.
     */
    public Set<String> getGrayObjectNumbersByApp(String appNumber) {
        return this.getGrayObjectNumbersByApp(appNumber, true, false);
    }

    /**
     * A blank appNumber gives an empty set. Candidates are cached scheme objects belonging to
     * appNumber, by app number or app id, whose entity number is in RunModeServiceHelper's
     * blacklist entity list for that app. The flags then filter as in getAllGrayAppNumbers, except
     * that nothing is removed, since each object is judged on its own entry.
     */
    public Set<String> getGrayObjectNumbersByApp(String appNumber, boolean ignoreBlack, boolean ignoreOnsale) {
        if (StringUtils.isBlank(appNumber)) {
            return Collections.emptySet();
        } else {
            Map<String, GrayFeatScheObj> lowerEntityNum2Obj = LicenseGrayCache.getGrayFeatureSchemeObj();
            if (lowerEntityNum2Obj != null && lowerEntityNum2Obj.size() != 0) {
                Set<String> res = new HashSet();
                // Fetched once before the loop and reused for every cached object.
                List<String> entityNums = RunModeServiceHelper.getEntityNumFromBlacklistBy(appNumber);
                Iterator entryIterator = lowerEntityNum2Obj.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Map.Entry<String, GrayFeatScheObj> entry = (Map.Entry)entryIterator.next();
                    GrayFeatScheObj obj = (GrayFeatScheObj)entry.getValue();
                    String entityNum = obj.getEntityNum();
                    // only objects of this app (by number or id) that are in the app's blacklist
                    if (!appNumber.equals(obj.getAppNum()) && !appNumber.equals(obj.getAppId())
                            || !entityNums.contains(entityNum)) {
                        continue;
                    }

                    // An object with onSale false and black true passes under every flag
                    // combination, while one with onSale true and black false passes only when
                    // both flags are true.
                    if (ignoreBlack && ignoreOnsale) {
                        res.add(entityNum);
                    } else if (ignoreBlack && !ignoreOnsale) {
                        if (!obj.getOnSale()) {
                            res.add(entityNum);
                        }
                    } else if (!ignoreBlack && ignoreOnsale) {
                        if (obj.getBlack()) {
                            res.add(entityNum);
                        }
                    } else if (!obj.getOnSale() && obj.getBlack()) {
                        res.add(entityNum);
                    }
                }

                logger.debug("LicenseGrayServiceImpl#getGrayObjectNumbersByApp:res={}", res);
                return res;
            } else {
                return Collections.emptySet();
            }
        }
    }
}
