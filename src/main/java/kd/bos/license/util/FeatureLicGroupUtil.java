/*
 * Deducts a count from a feature group's seats, or adds a count back, on the license detail rows
 * of the group that are in their dates. It runs under the same lock as user assignment, so the two
 * never hand out the same seats.
 */
package kd.bos.license.util;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;

public class FeatureLicGroupUtil {

    private static final Log LOG = LogFactory.getLog(FeatureLicGroupUtil.class);
    private static final String PROJECT = "bos-mservice-license";

    /**
     * @param params "groupCode" (group number), "type" ("deduct" or "add") and "count" (positive)
     * @return "success" (Boolean) and "message" (why not, empty on success)
     */
    public static Map<String, Object> updateGroupCount(Map<String, Object> params) {
        // The result starts as a failure, so each early return below reports success false; only
        // the closing lines set it true.
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", Boolean.FALSE);
        Object groupCode = params == null ? null : params.get("groupCode");
        Object type = params == null ? null : params.get("type");
        int count;
        try {
            // A missing count becomes the text "null", which fails to parse, as do non-numeric or
            // out-of-int-range values; each ends up as 0 and is rejected by the positive-count
            // check.
            count = Integer.parseInt(String.valueOf(params == null ? null : params.get("count")).trim());
        } catch (NumberFormatException e) {
            count = 0;
        }
        if (groupCode == null || StringUtils.isBlank(groupCode.toString())) {
            result.put("message", ResManager.loadKDString("许可分组编码为空。", "FeatureLicGroupUtil_0", PROJECT, new Object[0]));
            return result;
        }
        if (count <= 0) {
            result.put("message", ResManager.loadKDString("数量须为正整数。", "FeatureLicGroupUtil_1", PROJECT, new Object[0]));
            return result;
        }
        // Type must equal "deduct" or "add" exactly, including case; any other object, or null,
        // gets the type message.
        boolean deduct = "deduct".equals(type);
        if (!deduct && !"add".equals(type)) {
            result.put("message", ResManager.loadKDString("类型须为deduct或add。", "FeatureLicGroupUtil_2", PROJECT, new Object[0]));
            return result;
        }
        // The totals check and the row writes happen inside one lock on UserLicGroupUtil.class, so
        // no other code synchronized on that class changes the rows between the two.
        synchronized (UserLicGroupUtil.class) {
            // Both sides are upper-cased and the input is trimmed, so " grp1 " matches a group
            // numbered "GRP1".
            Set<Long> groupIds = UserLicGroupUtil.queryIds("select fid from t_lic_group where upper(fnumber) = ?",
                    new Object[]{groupCode.toString().trim().toUpperCase()});
            if (groupIds.isEmpty()) {
                result.put("message", String.format(ResManager.loadKDString("许可分组“%1$s”不存在。", "FeatureLicGroupUtil_3", PROJECT, new Object[0]), groupCode));
                return result;
            }
            // If several groups share the number, only the first id the set's iterator yields is
            // updated.
            Long groupId = groupIds.iterator().next();
            Date now = TimeServiceHelper.now();
            List<UserLicGroupUtil.Detail> details = UserLicGroupUtil.getDetails(groupId, now);
            String groupName = UserLicGroupUtil.getGroupName(groupId);
            if (details.isEmpty()) {
                result.put("message", String.format(ResManager.loadKDString("租户未购买“%1$s”许可或许可不在有效期内。", "FeatureLicGroupUtil_4", PROJECT, new Object[0]), groupName));
                return result;
            }
            // Seats are summed over all rows, so a count may span rows: rows with remain 3 and 2
            // allow a deduction of 4.
            int remain = 0;
            int assigned = 0;
            for (UserLicGroupUtil.Detail detail : details) {
                remain += detail.remain;
                assigned += detail.assigned;
            }
            if (deduct && remain < count) {
                result.put("message", String.format(ResManager.loadKDString("“%1$s”剩余许可数量为%2$s，不足%3$s。", "FeatureLicGroupUtil_5", PROJECT, new Object[0]), groupName, remain, count));
                return result;
            }
            if (!deduct && assigned < count) {
                result.put("message", String.format(ResManager.loadKDString("“%1$s”已分配许可数量为%2$s，不足归还%3$s。", "FeatureLicGroupUtil_6", PROJECT, new Object[0]), groupName, assigned, count));
                return result;
            }
            try (TXHandle tx = TX.required()) {
                try {
                    int left = count;
                    for (UserLicGroupUtil.Detail detail : details) {
                        // A deduction takes up to the row's remain. A return gives back at most
                        // the row's assigned seats, and no more than total minus remain, so remain
                        // never exceeds total. Deducting 4 from rows with remain 3 and 2 takes 3
                        // from the first row and 1 from the second.
                        int change = deduct ? Math.min(left, detail.remain) : Math.min(left, Math.min(detail.assigned, detail.total - detail.remain));
                        if (change <= 0) {
                            continue;
                        }
                        detail.remain += deduct ? -change : change;
                        detail.assigned += deduct ? change : -change;
                        UserLicGroupUtil.saveDetail(detail);
                        left -= change;
                    }
                    // Part of an add can be left over when total minus remain caps it, even though
                    // the summed assigned passed the check above; the exception then undoes every
                    // row already saved.
                    if (left > 0) {
                        throw new IllegalStateException("count " + count + " does not fit group " + groupId);
                    }
                } catch (Exception e) {
                    // Rolling back undoes the saveDetail calls made earlier in this transaction,
                    // and the caller gets a failure message instead of the exception.
                    tx.markRollback();
                    LOG.error("FeatureLicGroupUtil.updateGroupCount error.", e);
                    result.put("message", String.format(ResManager.loadKDString("更新“%1$s”许可数量失败。", "FeatureLicGroupUtil_7", PROJECT, new Object[0]), groupName));
                    return result;
                }
            }
        }
        // This is reached only when the transaction closed without a rollback mark.
        result.put("success", Boolean.TRUE);
        result.put("message", "");
        return result;
    }
}
