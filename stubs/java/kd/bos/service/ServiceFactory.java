/*
 * Stand-in for the host platform: finds the implementation of a service interface through
 * java.util.ServiceLoader (META-INF/services) and keeps one instance per interface.
 */
package kd.bos.service;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) SERVICES.computeIfAbsent(type, t -> ServiceLoader.load(t).findFirst()
                .orElseThrow(() -> new IllegalStateException("No service registered for " + t.getName())));
    }
}
