/*
 * Stand-in for the host platform: the language of a request; name() is the locale id of
 * localized rows (flocaleid).
 */
package kd.bos.lang;

public enum Lang {
    zh_CN
}
