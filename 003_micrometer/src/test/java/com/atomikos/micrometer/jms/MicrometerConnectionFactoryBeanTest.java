/*
 * Starts an embedded ActiveMQ broker without persistence or JMX, pools its connection factory
 * through AtomikosConnectionFactoryBean and wraps that in MicrometerConnectionFactoryBean. One
 * message sent and received checks that the connection works. The usage percentage, the load gauge
 * and the latency timer are then checked while the connection is open and after it is closed. A
 * second test checks that an unnamed pool and every createContext overload are refused.
 */
package com.atomikos.micrometer.jms;

import static org.junit.jupiter.api.Assertions.*;

import com.atomikos.jms.AtomikosConnectionFactoryBean;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import jakarta.jms.Connection;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;

class MicrometerConnectionFactoryBeanTest {

    @Test
    void metersConnectionsOfBrokerPool() throws Exception {
        Metrics.globalRegistry.add(new SimpleMeterRegistry());
        BrokerService broker = new BrokerService();
        // The broker name is also the host part of the vm URL below.
        broker.setBrokerName("metered");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        AtomikosConnectionFactoryBean pool = new AtomikosConnectionFactoryBean();
        pool.setUniqueResourceName("jms-metered");
        // vm with create=false connects to the broker started above and does not start another
        // embedded one.
        pool.setConnectionFactory(new ActiveMQConnectionFactory("vm://metered?create=false"));
        // With two connections at most, one open connection is half the capacity.
        pool.setMaxPoolSize(2);
        MicrometerConnectionFactoryBean factory = new MicrometerConnectionFactoryBean(pool);
        factory.init();
        Connection connection = factory.createConnection();
        connection.start();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("metered");
        session.createProducer(queue).send(session.createTextMessage("hello"));
        // receive waits up to 5 seconds and returns null on timeout, which would fail here in
        // getText.
        assertEquals("hello", ((TextMessage) session.createConsumer(queue).receive(5000)).getText());
        // One connection out of two is 50 percent, while the load gauge reads 100.0.
        assertEquals(50, factory.getPercentageOfPoolCapacityUsed());
        assertEquals(100.0, Metrics.globalRegistry.get("jms-metered.load").gauge().value());
        session.close();
        connection.close();
        // Closing the connection returns it to the pool: both values drop to zero and the timer
        // holds one sample.
        assertEquals(0, factory.getPercentageOfPoolCapacityUsed());
        assertEquals(0.0, Metrics.globalRegistry.get("jms-metered.load").gauge().value());
        assertEquals(1, Metrics.globalRegistry.get("jms-metered.latency").timer().count());
        // The pool is closed before the broker it connects to is stopped.
        factory.close();
        broker.stop();
    }

    @Test
    void refusesUnnamedFactoryAndEveryContext() {
        // A factory without a unique resource name is refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new MicrometerConnectionFactoryBean(new AtomikosConnectionFactoryBean()));
        AtomikosConnectionFactoryBean pool = new AtomikosConnectionFactoryBean();
        pool.setUniqueResourceName("jms-contexts");
        MicrometerConnectionFactoryBean factory = new MicrometerConnectionFactoryBean(pool);
        // Every createContext overload throws, even on a named factory that was never initialised.
        assertThrows(UnsupportedOperationException.class, () -> factory.createContext());
        assertThrows(UnsupportedOperationException.class, () -> factory.createContext(1));
        assertThrows(UnsupportedOperationException.class, () -> factory.createContext("u", "p"));
        assertThrows(UnsupportedOperationException.class, () -> factory.createContext("u", "p", 1));
    }
}
