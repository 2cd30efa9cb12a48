/*
 * Stand-in for the host platform: the no-code runtime service.
 */
package kd.bos.nocode;

public interface NoCodeRuntimeService {

    boolean isNoCodeBill(String formId);
}
