// Stand-in for the host platform: a localized text given by its text, key and module. Nothing here
// reads it back, so none of them is kept.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {

    public MultiLangEnumBridge(String text, String key, String module) {
    }
}
