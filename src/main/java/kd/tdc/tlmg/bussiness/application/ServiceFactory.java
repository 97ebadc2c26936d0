/*
 * Lazily creates and caches one instance for each requested class through its no-argument
 * constructor, so every caller asking for the same class shares that instance and any state it
 * holds.
 */
package kd.tdc.tlmg.bussiness.application;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one instance per service class.
 */
public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> T getService(Class<T> serviceClass) {
        // ConcurrentHashMap.computeIfAbsent runs newInstance at most once per class, even under
        // concurrent calls, and cast checks the cached object against the requested type.
        return serviceClass.cast(SERVICES.computeIfAbsent(serviceClass, ServiceFactory::newInstance));
    }

    private static Object newInstance(Class<?> serviceClass) {
        try {
            // The class needs an accessible no-argument constructor; any reflective failure is
            // rethrown as IllegalStateException naming the class.
            return serviceClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + serviceClass.getName(), e);
        }
    }
}
