// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.icatch.config;

import com.atomikos.remoting.recovery.RemotingRecoverableResource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Configuration {

    private static final Map<String, RemotingRecoverableResource> resources = new ConcurrentHashMap<>();

    private Configuration() {
    }

    /**
     * Values are read anew on every call: System properties over transactions.properties.
     */
    public static ConfigProperties getConfigProperties() {
        return new ConfigProperties();
    }

    public static void addResource(RemotingRecoverableResource resource) {
        resources.put(resource.getName(), resource);
    }

    public static RemotingRecoverableResource getResource(String name) {
        return resources.get(name);
    }
}
