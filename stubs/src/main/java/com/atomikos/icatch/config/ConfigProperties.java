// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.icatch.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.util.Properties;

public class ConfigProperties {

    private final Properties properties = new Properties();

    ConfigProperties() {
        properties.setProperty("com.atomikos.icatch.max_timeout", "300000");
        properties.setProperty("com.atomikos.icatch.recovery_delay", "10000");
        properties.setProperty("com.atomikos.monitoring.interval_seconds", "60");
        try (InputStream in = ConfigProperties.class.getClassLoader().getResourceAsStream("transactions.properties")) {
            if (in != null) properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        properties.putAll(System.getProperties());
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public long getAsLong(String name) {
        return Long.parseLong(getProperty(name).trim());
    }

    public String getTmUniqueName() {
        return getProperty("com.atomikos.icatch.tm_unique_name");
    }

    public long getMaxTimeout() {
        return getAsLong("com.atomikos.icatch.max_timeout");
    }

    public long getRecoveryDelay() {
        return getAsLong("com.atomikos.icatch.recovery_delay");
    }

    public String getJvmId() {
        String jvmId = getProperty("com.atomikos.icatch.jvm_id");
        return jvmId != null ? jvmId : ManagementFactory.getRuntimeMXBean().getName();
    }
}
