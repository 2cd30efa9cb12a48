// Stand-in for the host platform: the entity numbers on each app's run-mode blacklist, as the host
// sets them (default: none).
package kd.bos.servicehelper.runmode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RunModeServiceHelper {

    private static final Map<String, List<String>> BLACKLIST = new ConcurrentHashMap<>();

    public static void setBlacklist(String appNumber, List<String> entityNums) {
        BLACKLIST.put(appNumber, new ArrayList<>(entityNums));
    }

    public static List<String> getEntityNumFromBlacklistBy(String appNumber) {
        return BLACKLIST.getOrDefault(appNumber, Collections.emptyList());
    }
}
