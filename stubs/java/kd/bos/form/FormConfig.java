// Stand-in for the host platform: the configuration of a form, read from t_meta_formdesign.
package kd.bos.form;

public class FormConfig {

    private final String modelType;

    private final String entityTypeId;

    private final String bizAppNumber;

    FormConfig(String modelType, String entityTypeId, String bizAppNumber) {
        this.modelType = modelType;
        this.entityTypeId = entityTypeId;
        this.bizAppNumber = bizAppNumber;
    }

    public String getModelType() {
        return modelType;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }
}
