/*
 * Stand-in for the host platform: the error page a cancelled form open leads to.
 */
package kd.bos.exception;

public enum ErrorPageCode {
    ERROR_403
}
