/*
 * Wraps a pooled JMS connection factory so that it publishes a pool-load gauge and a
 * connection-latency timer in the Micrometer global registry, both named after the factory's
 * unique resource name. createConnection starts a timer sample, obtains a connection from the
 * wrapped factory, and returns a proxy that stops the sample when that connection is closed.
 * JMSContext creation is not offered. Lifecycle calls pass through to the wrapped factory when it
 * supports them.
 */
package com.atomikos.micrometer.jms;

import com.atomikos.icatch.OrderedLifecycleComponent;
import com.atomikos.icatch.config.Configuration;
import com.atomikos.jms.AtomikosConnectionFactoryBean;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSContext;
import jakarta.jms.JMSException;

public class MicrometerConnectionFactoryBean implements ConnectionFactory, OrderedLifecycleComponent {

    private final AtomikosConnectionFactoryBean meteredConnectionFactory;
    private final Timer connectionTimer;

    public MicrometerConnectionFactoryBean(AtomikosConnectionFactoryBean meteredConnectionFactory) {
        final String jvmId = Configuration.getConfigProperties().getJvmId();
        this.meteredConnectionFactory = meteredConnectionFactory;
        String uniqueResourceName = meteredConnectionFactory.getUniqueResourceName();
        // The meter names need this name, so an uninitialised factory is rejected before any meter
        // is registered.
        if (uniqueResourceName == null) {
            throw new IllegalArgumentException("Please init() the meteredConnectionFactory first");
        }
        // The gauge is sampled lazily and reports the percentage of pooled connections in use. For
        // example, a total of 8 with 2 available gives 100 * (1 - 0.25) = 75.
        Gauge.builder(uniqueResourceName+".load", () -> 100 * (1 - (double) meteredConnectionFactory.poolAvailableSize() / meteredConnectionFactory.poolTotalSize()))
                .description("what percentage of pooled connections is in use?")
                .tags("jvm.id", jvmId)
                .register(Metrics.globalRegistry);
        this.connectionTimer = Timer.builder(uniqueResourceName+".latency")
                .description("latency (as time measured between borrowing and closing a connection)")
                .tag("jvm.id", jvmId)
                .register(Metrics.globalRegistry);
    }

    @Override
    public Connection createConnection() throws JMSException {
        // The sample starts before the borrow, so pool wait time is included. A failed borrow
        // leaves the sample unstopped and records nothing.
        Timer.Sample sample = Timer.start();
        Connection meteredConnection = meteredConnectionFactory.createConnection();
        return (Connection) new MicrometerConnectionProxy(meteredConnection, connectionTimer, sample).createDynamicProxy();
    }

    @Override
    public Connection createConnection(String userName, String password) throws JMSException {
        Timer.Sample sample = Timer.start();
        Connection meteredConnection = meteredConnectionFactory.createConnection(userName, password);
        return (Connection) new MicrometerConnectionProxy(meteredConnection, connectionTimer, sample).createDynamicProxy();
    }

    @Override
    public String toString() {
        return meteredConnectionFactory.toString();
    }

    @Override
    public void close() throws Exception {
        if (meteredConnectionFactory instanceof OrderedLifecycleComponent) {
            ((OrderedLifecycleComponent) meteredConnectionFactory).close();
        }
    }

    @Override
    public void init() throws Exception {
        if (meteredConnectionFactory instanceof OrderedLifecycleComponent) {
            ((OrderedLifecycleComponent) meteredConnectionFactory).init();
        }
    }

    /**
     * All four createContext variants throw UnsupportedOperationException, so callers must use
     * createConnection, which is the only timed path.
     */
    @Override
    public JMSContext createContext() {
        throw new UnsupportedOperationException();
    }

    @Override
    public JMSContext createContext(String userName, String password) {
        throw new UnsupportedOperationException();
    }

    @Override
    public JMSContext createContext(String userName, String password, int sessionMode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public JMSContext createContext(int sessionMode) {
        throw new UnsupportedOperationException();
    }

    /**
     * Gives the integer percentage of the configured maximum pool size that is in use. For
     * example, 3 busy with a maximum of 10 gives 300 / 10 = 30. The division throws
     * ArithmeticException if the maximum is zero.
     */
    public int getPercentageOfPoolCapacityUsed() {
        return 100 * getBusyConnectionsInPool() / meteredConnectionFactory.getMaxPoolSize();
    }

    /**
     * Busy connections are the pool's current total minus its available ones.
     */
    private int getBusyConnectionsInPool() {
        return meteredConnectionFactory.poolTotalSize() - meteredConnectionFactory.poolAvailableSize();
    }
}
