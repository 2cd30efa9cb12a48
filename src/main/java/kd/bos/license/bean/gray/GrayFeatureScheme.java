/*
 * Immutable holder of a scheme name, fixed at construction.
 */
package kd.bos.license.bean.gray;

/**
 * 灰度特性方案
 */
public class GrayFeatureScheme {

    private String name;

    public GrayFeatureScheme(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
