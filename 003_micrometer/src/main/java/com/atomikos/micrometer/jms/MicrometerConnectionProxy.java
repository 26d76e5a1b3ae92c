/*
 * Wraps a JMS Connection so that closing it records, on a shared Micrometer timer, the time
 * elapsed since the sample handed in at construction was started. Exceptions from the wrapped
 * connection are rethrown unchanged.
 */
package com.atomikos.micrometer.jms;

import com.atomikos.util.DynamicProxySupport;
import com.atomikos.util.Proxied;

import io.micrometer.core.instrument.Timer;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;

public class MicrometerConnectionProxy extends DynamicProxySupport<Connection> {

    private final Timer timer;
    private final Timer.Sample sample;

    public MicrometerConnectionProxy(Connection meteredConnection, Timer connectionTimer, Timer.Sample sample) {
        super(meteredConnection);
        this.timer = connectionTimer;
        this.sample = sample;
    }

    /**
     * The delegate is closed first, and the sample is stopped only if that close succeeds, so a
     * failing close records no latency.
     */
    @Proxied
    public void close() throws JMSException {
        delegate.close();
        sample.stop(timer);
    }


    @Override
    protected void handleInvocationException(Throwable e) throws Throwable {
        throw e;
    }

    @Override
    protected void throwInvocationAfterClose(String method) throws Exception {
    }

    @Override
    protected Class getRequiredInterfaceType() {
        return Connection.class;
    }


}
