/*
 * Wraps a JDBC Connection so that closing it stops a Micrometer timer sample that was started
 * before the connection was borrowed. This records how long the connection was held. Exceptions
 * raised by the wrapped connection are rethrown unchanged.
 */
package com.atomikos.micrometer.jdbc;

import com.atomikos.util.DynamicProxySupport;
import com.atomikos.util.Proxied;

import io.micrometer.core.instrument.Timer;

import java.sql.Connection;
import java.sql.SQLException;

public class MicrometerConnectionProxy extends DynamicProxySupport<Connection> {

    private final Timer timer;
    private final Timer.Sample sample;

    protected MicrometerConnectionProxy(Connection delegate,Timer timer,Timer.Sample sample) {
        super(delegate);
        this.timer = timer;
        this.sample = sample;
    }

    /**
     * The delegate is closed before the sample is stopped. If delegate.close() throws, the sample
     * is never stopped and no latency is recorded for this connection.
     */
    @Proxied
    public void close() throws SQLException {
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
