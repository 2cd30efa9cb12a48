// Stand-in for the host platform: the plain ILocaleString, a map from language name to text.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    public LocaleString() {
    }

    /** The text in the language of the current request. */
    public LocaleString(String value) {
        put(RequestContext.get().getLang().name(), value);
    }

    @Override
    public String getLocaleValue() {
        return get(RequestContext.get().getLang().name());
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }
}
