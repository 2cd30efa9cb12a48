/*
 * Holds the group ids that control an object in the current and the latest version, plus the
 * module numbers. A null group set becomes an empty set, so callers can iterate both without
 * checks.
 */
package kd.bos.license.bean;

import java.util.HashSet;
import java.util.Set;

/**
 * 控制一个业务对象的许可分组（当前版本、最新版本）和模块
 */
public class LicenseGroupCtrl {

    private Set<Long> curVersionGroups;

    private Set<Long> latestVersionGroups;

    private Set<String> modules;

    public LicenseGroupCtrl(Set<Long> curVersionGroups, Set<Long> latestVersionGroups, Set<String> modules) {
        this.curVersionGroups = curVersionGroups == null ? new HashSet<>(0) : curVersionGroups;
        this.latestVersionGroups = latestVersionGroups == null ? new HashSet<>(0) : latestVersionGroups;
        // Kept exactly as passed, with no empty default, unlike the two group sets.
        this.modules = modules;
    }

    public Set<Long> getCurVersionGroups() {
        return curVersionGroups;
    }

    public Set<Long> getLatestVersionGroups() {
        return latestVersionGroups;
    }

    /**
     * 可能为 null
     */
    public Set<String> getModules() {
        return modules;
    }
}
