/*
 * The groups bought by the licenses of the account, with their numbers and the seats in effect now.
 */
package kd.bos.license.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.license.bean.LicGroupRuntime;
import kd.bos.license.service.cache.LicenseCache;

public class LicGroupRuntimeUtil {

    /**
     * Group id (as a string) -> runtime info of every bought group.
     */
    public static Map<String, LicGroupRuntime> getAllGroupRumtimeInfos() {
        Map<Long, String> groups = LicenseCache.getBoughtGroups();
        Map<String, LicGroupRuntime> result = new HashMap<>(groups.size());
        for (Map.Entry<Long, String> entry : groups.entrySet()) {
            Long groupId = entry.getKey();
            result.put(String.valueOf(groupId), new LicGroupRuntime(groupId, entry.getValue(), LicenseCache.getTotalByGroup(groupId)));
        }
        return result;
    }

    /**
     * The runtime info of those of the given groups that are bought.
     */
    public static Map<String, LicGroupRuntime> getGroupRumtimeInfosById(List<String> groupIds) {
        Map<String, LicGroupRuntime> all = getAllGroupRumtimeInfos();
        Map<String, LicGroupRuntime> result = new HashMap<>(groupIds.size());
        for (String groupId : groupIds) {
            LicGroupRuntime runtime = all.get(groupId);
            if (runtime != null) {
                result.put(groupId, runtime);
            }
        }
        return result;
    }
}
