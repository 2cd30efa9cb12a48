// Stand-in for the host platform: the open style of a page (show type and client parameters).
package kd.bos.form;

import java.util.Map;

public class OpenStyle {

    ShowType showType;

    Map<String, String> custParam;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setCustParam(Map<String, String> custParam) {
        this.custParam = custParam;
    }
}
