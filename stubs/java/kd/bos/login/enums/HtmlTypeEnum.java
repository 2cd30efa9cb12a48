/*
 * Stand-in for the host platform: the kind of page the client shows (set on the RequestContext).
 */
package kd.bos.login.enums;

public enum HtmlTypeEnum {
    MOBILE
}
