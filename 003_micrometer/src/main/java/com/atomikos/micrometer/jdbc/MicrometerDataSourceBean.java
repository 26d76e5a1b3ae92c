/*
 * Wraps a pooled JDBC data source so that it publishes two Micrometer meters per resource: a gauge
 * of pool load and a timer of how long each connection is held. Construction registers both meters
 * in the global registry, so the wrapped bean must already report a unique resource name. Each
 * getConnection call starts a timer sample, borrows from the wrapped bean, and returns a proxy
 * that stops the sample on close. Every other call, including the lifecycle calls, is forwarded to
 * the wrapped bean.
 */
package com.atomikos.micrometer.jdbc;

import com.atomikos.icatch.OrderedLifecycleComponent;
import com.atomikos.icatch.config.Configuration;
import com.atomikos.jdbc.internal.AbstractDataSourceBean;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class MicrometerDataSourceBean implements DataSource, OrderedLifecycleComponent {
    private final AbstractDataSourceBean meteredDataSourceBean;
    private final Timer connectionTimer;

    public MicrometerDataSourceBean(AbstractDataSourceBean meteredDataSourceBean) {
        final String jvmId = Configuration.getConfigProperties().getJvmId();
        this.meteredDataSourceBean = meteredDataSourceBean;
        String uniqueResourceName = meteredDataSourceBean.getUniqueResourceName();
        // Both meter names are built from this name, so a bean without one is rejected before any
        // meter is registered.
        if (uniqueResourceName == null) {
            throw new IllegalArgumentException("Please init() the meteredDataSourceBean first");
        }
        // The lambda reads the pool sizes each time the gauge is sampled and gives the percentage
        // in use. For example, a total of 10 with 4 available gives 100 * (1 - 0.4) = 60. With
        // both sizes at zero, 0.0 / 0 yields NaN.
        Gauge.builder(uniqueResourceName+".load", () -> 100 * (1 - (double) meteredDataSourceBean.poolAvailableSize() / meteredDataSourceBean.poolTotalSize()))
            .description("what percentage of pooled connections is in use?")
            .tags("jvm.id", jvmId)
            .register(Metrics.globalRegistry);
        // One timer is shared by every connection from this data source, and each borrowed
        // connection contributes its own sample to it.
        this.connectionTimer = Timer.builder(uniqueResourceName+".latency")
                .description("latency (as time measured between borrowing and closing a connection)")
                .tag("jvm.id", jvmId)
                .register(Metrics.globalRegistry);
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return meteredDataSourceBean.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        meteredDataSourceBean.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        meteredDataSourceBean.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return meteredDataSourceBean.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return meteredDataSourceBean.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return meteredDataSourceBean.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return meteredDataSourceBean.isWrapperFor(iface);
    }

    @Override
    public Connection getConnection() throws SQLException {
        // The sample starts before the borrow, so the recorded time includes any wait for a free
        // pooled connection as well as use until close. If the borrow throws, nothing is recorded.
        Timer.Sample sample = Timer.start();
        Connection meteredConnection = meteredDataSourceBean.getConnection();
        return (Connection) new MicrometerConnectionProxy(meteredConnection, connectionTimer, sample).createDynamicProxy();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        Timer.Sample sample = Timer.start();
        Connection meteredConnection = meteredDataSourceBean.getConnection(username, password);
        return (Connection) new MicrometerConnectionProxy(meteredConnection, connectionTimer, sample).createDynamicProxy();
    }

    private int getBusyConnectionsInPool() {
        return meteredDataSourceBean.poolTotalSize() - meteredDataSourceBean.poolAvailableSize();
    }

    /**
     * This uses integer arithmetic against the configured maximum, not the current total. For
     * example, 6 busy with a maximum of 20 gives 600 / 20 = 30, and 1 busy with a maximum of 3
     * truncates to 33. A maximum of zero throws ArithmeticException.
     */
    public int getPercentageOfPoolCapacityUsed() {
        return 100 * getBusyConnectionsInPool() / meteredDataSourceBean.getMaxPoolSize();
    }

    @Override
    public String toString() {
        return meteredDataSourceBean.toString();
    }

    @Override
    public void close() throws Exception {
        // Lifecycle calls are forwarded only when the wrapped bean implements
        // OrderedLifecycleComponent; otherwise close and init do nothing.
        if (meteredDataSourceBean instanceof OrderedLifecycleComponent) {
            ((OrderedLifecycleComponent) meteredDataSourceBean).close();
        }
    }

    @Override
    public void init() throws Exception {
        if (meteredDataSourceBean instanceof OrderedLifecycleComponent) {
            ((OrderedLifecycleComponent) meteredDataSourceBean).init();
        }
    }
}
