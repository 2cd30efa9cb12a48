// Stand-in for the host platform: the parameters a page is opened with. The host sets the page ids
// and app ids of the pages it opens; toString gives the JSON the client receives.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class FormShowParameter {

    private String formId;

    private String pageId;

    private String parentPageId;

    private String appId;

    private String checkRightAppId;

    private final Map<String, Object> customParams = new HashMap<>();

    private final OpenStyle openStyle = new OpenStyle();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public void setCheckRightAppId(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public FormConfig getFormConfig() {
        return FormMetadataCache.getFormConfig(formId);
    }

    @Override
    public String toString() {
        JSONObject style = new JSONObject();
        style.put("showType", openStyle.showType == null ? null : openStyle.showType.name());
        style.put("custParam", openStyle.custParam);
        JSONObject json = new JSONObject();
        json.put("formId", formId);
        json.put("pageId", pageId);
        json.put("parentPageId", parentPageId);
        json.put("appId", appId);
        json.put("openStyle", style);
        json.put("customParams", customParams);
        return json.toJSONString();
    }
}
