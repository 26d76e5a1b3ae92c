/*
 * Wraps an Atomikos JDBC pool in MicrometerDataSourceBean and checks what it exposes: a latency
 * timer and a load gauge named after the pool's unique resource name in the global registry, the
 * pool's usage percentage, and registration of the pool in IntraVmObjectRegistry from init until
 * close.
 */
package com.atomikos.micrometer.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.atomikos.jdbc.AtomikosNonXADataSourceBean;
import com.atomikos.util.IntraVmObjectRegistry;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class MicrometerDataSourceBeanTest {

    @Test
    void metersBorrowedConnectionsAndPoolLoad() throws Exception {
        // The global registry is a composite and keeps no values itself; adding a simple registry
        // lets the meters be read back.
        Metrics.globalRegistry.add(new SimpleMeterRegistry());
        AtomikosNonXADataSourceBean pool = new AtomikosNonXADataSourceBean();
        pool.setUniqueResourceName("jdbc-metered");
        pool.setUrl("jdbc:h2:mem:metered");
        pool.setMaxPoolSize(4);
        MicrometerDataSourceBean dataSource = new MicrometerDataSourceBean(pool);
        dataSource.init();
        // init registers the wrapped pool under its unique name, not the wrapper.
        assertSame(pool, IntraVmObjectRegistry.getResource("jdbc-metered"));
        try (Connection c = dataSource.getConnection(); PreparedStatement s = c.prepareStatement("SELECT ?")) {
            s.setInt(1, 42);
            ResultSet rs = s.executeQuery();
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        }
        // One sample after one borrowed and closed connection; three after three.
        assertEquals(1, Metrics.globalRegistry.get("jdbc-metered.latency").timer().count());
        Connection first = dataSource.getConnection();
        Connection second = dataSource.getConnection();
        // With 2 of 4 pooled connections out the bean reports 50 percent, while the load gauge
        // reads 100.0. After one is closed these drop to 25 and 50.0.
        assertEquals(50, dataSource.getPercentageOfPoolCapacityUsed());
        assertEquals(100.0, Metrics.globalRegistry.get("jdbc-metered.load").gauge().value());
        first.close();
        assertEquals(25, dataSource.getPercentageOfPoolCapacityUsed());
        assertEquals(50.0, Metrics.globalRegistry.get("jdbc-metered.load").gauge().value());
        second.close();
        assertEquals(3, Metrics.globalRegistry.get("jdbc-metered.latency").timer().count());
        dataSource.close();
        // close removes the pool's registry entry.
        assertNull(IntraVmObjectRegistry.getResource("jdbc-metered"));
    }

    @Test
    void refusesBeanWithoutUniqueResourceName() {
        // The constructor rejects a pool that has no unique resource name.
        assertThrows(IllegalArgumentException.class, () -> new MicrometerDataSourceBean(new AtomikosNonXADataSourceBean()));
    }
}
