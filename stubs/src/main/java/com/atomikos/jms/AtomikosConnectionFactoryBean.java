// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.jms;

import com.atomikos.datasource.pool.ConnectionPool;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSException;

/**
 * Pools connections of the given JMS connection factory.
 */
public class AtomikosConnectionFactoryBean extends ConnectionPool<Connection> {

    private ConnectionFactory connectionFactory;

    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    protected Connection createPhysicalConnection() throws JMSException {
        return connectionFactory.createConnection();
    }

    @Override
    protected Class<Connection> getConnectionType() {
        return Connection.class;
    }

    public Connection createConnection() throws JMSException {
        try {
            return borrowConnection();
        } catch (JMSException e) {
            throw e;
        } catch (Exception e) {
            JMSException error = new JMSException(e.getMessage());
            error.setLinkedException(e);
            throw error;
        }
    }

    /**
     * The pool holds connections of the factory's own user only.
     */
    public Connection createConnection(String userName, String password) throws JMSException {
        return createConnection();
    }
}
