// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.datasource.pool;

import com.atomikos.icatch.OrderedLifecycleComponent;
import com.atomikos.util.DynamicProxySupport;
import com.atomikos.util.IntraVmObjectRegistry;
import com.atomikos.util.Proxied;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A named pool of up to maxPoolSize connections, made when first needed. A borrowed connection is
 * a proxy whose close() gives the connection back to the pool. init() registers the pool in the
 * IntraVmObjectRegistry under its unique resource name.
 */
public abstract class ConnectionPool<C extends AutoCloseable> implements OrderedLifecycleComponent {

    private String uniqueResourceName;
    private int maxPoolSize = 1;
    private final Deque<C> available = new ArrayDeque<>();
    private int total;
    private boolean initialized;

    protected abstract C createPhysicalConnection() throws Exception;

    protected abstract Class<C> getConnectionType();

    public String getUniqueResourceName() {
        return uniqueResourceName;
    }

    public void setUniqueResourceName(String uniqueResourceName) {
        this.uniqueResourceName = uniqueResourceName;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public synchronized int poolAvailableSize() {
        return available.size();
    }

    public synchronized int poolTotalSize() {
        return total;
    }

    @Override
    public synchronized void init() throws Exception {
        IntraVmObjectRegistry.addResource(uniqueResourceName, this);
        initialized = true;
    }

    @Override
    public synchronized void close() throws Exception {
        IntraVmObjectRegistry.removeResource(uniqueResourceName);
        initialized = false;
        for (C connection : available) {
            connection.close();
        }
        total -= available.size();
        available.clear();
    }

    protected synchronized C borrowConnection() throws Exception {
        if (!initialized) init();
        if (available.isEmpty()) {
            if (total >= maxPoolSize) {
                throw new IllegalStateException("Connection pool exhausted: " + uniqueResourceName);
            }
            available.push(createPhysicalConnection());
            total++;
        }
        return getConnectionType().cast(new PooledConnection(available.pop()).createDynamicProxy());
    }

    private synchronized void giveBack(C connection) {
        available.push(connection);
    }

    @Override
    public String toString() {
        return uniqueResourceName;
    }

    class PooledConnection extends DynamicProxySupport<C> {

        PooledConnection(C connection) {
            super(connection);
        }

        @Proxied
        public void close() {
            giveBack(delegate);
        }

        @Override
        protected void handleInvocationException(Throwable e) throws Throwable {
            throw e;
        }

        @Override
        protected void throwInvocationAfterClose(String method) {
            throw new IllegalStateException("Connection already given back to the pool: " + method);
        }

        @Override
        protected Class getRequiredInterfaceType() {
            return getConnectionType();
        }
    }
}
