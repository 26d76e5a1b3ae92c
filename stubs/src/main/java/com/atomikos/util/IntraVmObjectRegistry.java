// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IntraVmObjectRegistry {

    private static final Map<String, Object> resources = new ConcurrentHashMap<>();

    private IntraVmObjectRegistry() {
    }

    public static void addResource(String name, Object resource) {
        resources.put(name, resource);
    }

    public static void removeResource(String name) {
        resources.remove(name);
    }

    /**
     * @return the resource, or null when none is registered under the name
     */
    public static Object getResource(String name) {
        return resources.get(name);
    }
}
