/*
 * Stand-in for the host platform: values kept for the current request on this thread. A new
 * request (RequestContext.set) starts with an empty cache.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

    private static final ThreadLocal<Map<Object, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Object get(Object key) {
        return VALUES.get().get(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<T> supplier) {
        return (T) VALUES.get().computeIfAbsent(key, k -> supplier.get());
    }

    public static void remove(Object key) {
        VALUES.get().remove(key);
    }

    public static void clear() {
        VALUES.remove();
    }
}
