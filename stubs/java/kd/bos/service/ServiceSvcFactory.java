/*
 * Stand-in for the host platform: the same registry as ServiceFactory (one instance per interface).
 */
package kd.bos.service;

public class ServiceSvcFactory {

    public static <T> T getService(Class<T> type) {
        return ServiceFactory.getService(type);
    }
}
