/*
 * Immutable holder of a user's bitmap index, fixed at construction.
 */
package kd.bos.license.bean;

/**
 * 用户在许可位图中的索引
 */
public class UserIndex {

    /**
     * 0 表示未分配索引
     */
    private int index;

    public UserIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
