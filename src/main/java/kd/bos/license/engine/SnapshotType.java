package kd.bos.license.engine;

/**
 * 许可快照的类型
 */
public enum SnapshotType {
    /**
     * 系统快照
     */
    SYSTEM_SNAPSHOT
}
