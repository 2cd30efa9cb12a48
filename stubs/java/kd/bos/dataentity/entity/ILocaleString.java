// Stand-in for the host platform: a text in several languages, keyed by language name (zh_CN, ...).
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    /** The text in the language of the current request. */
    String getLocaleValue();

    String getLocaleValue_zh_CN();
}
