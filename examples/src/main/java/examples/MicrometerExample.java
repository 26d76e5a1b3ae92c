/*
 * Runs three parts that all report into the global Micrometer registry, then prints every meter in
 * it. A JDBC pool of 4 and a JMS pool of 2 are each wrapped in a metered bean and used so that
 * some connections are held while the pool use is read. A registered health monitor receives six
 * published transaction outcomes. Meters are printed sorted by id so the output order does not
 * depend on the registry. Resources are closed at the end, with the JMS pool closed before the
 * broker it connects to.
 */
package examples;

import com.atomikos.icatch.event.transaction.TransactionAbortedEvent;
import com.atomikos.icatch.event.transaction.TransactionCommittedEvent;
import com.atomikos.icatch.event.transaction.TransactionHeuristicEvent;
import com.atomikos.icatch.event.transaction.TransactionReadOnlyEvent;
import com.atomikos.icatch.event.transaction.TransactionTimeoutEvent;
import com.atomikos.jdbc.AtomikosNonXADataSourceBean;
import com.atomikos.jms.AtomikosConnectionFactoryBean;
import com.atomikos.micrometer.jdbc.MicrometerDataSourceBean;
import com.atomikos.micrometer.jms.MicrometerConnectionFactoryBean;
import com.atomikos.micrometer.transactions.SystemHealthMonitor;
import com.atomikos.publish.EventPublisher;
import com.atomikos.recovery.TxState;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import jakarta.jms.Connection;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Comparator;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
 * Meters a pooled H2 data source, a pooled connection factory of an embedded ActiveMQ broker and
 * the transaction outcomes that the core publishes, then prints every meter of the global registry.
 */
public class MicrometerExample {

    public static void main(String[] args) throws Exception {
        System.setProperty("com.atomikos.icatch.jvm_id", "example-jvm");
        // The global registry is a composite; its meters only keep values once a concrete registry
        // is added, so this must come before the beans are created.
        Metrics.globalRegistry.add(new SimpleMeterRegistry());

        AtomikosNonXADataSourceBean pool = new AtomikosNonXADataSourceBean();
        pool.setUniqueResourceName("orders-db");
        pool.setUrl("jdbc:h2:mem:orders;DB_CLOSE_DELAY=-1");
        pool.setUser("sa");
        pool.setPassword("");
        pool.setMaxPoolSize(4);
        MicrometerDataSourceBean dataSource = new MicrometerDataSourceBean(pool);
        // init is called on the wrapper, not on the pool it wraps.
        dataSource.init();
        try (java.sql.Connection c = dataSource.getConnection(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE orders (id INT PRIMARY KEY, item VARCHAR(20))");
            PreparedStatement insert = c.prepareStatement("INSERT INTO orders VALUES (?, ?)");
            insert.setInt(1, 1);
            insert.setString(2, "book");
            insert.executeUpdate();
        }
        // Two connections stay open so pool use is 2 of 4, i.e. 50 %, when it is read below.
        java.sql.Connection first = dataSource.getConnection();
        java.sql.Connection second = dataSource.getConnection();
        try (Statement s = first.createStatement(); ResultSet rs = s.executeQuery("SELECT item FROM orders")) {
            rs.next();
            System.out.println("JDBC read: " + rs.getString(1));
        }
        System.out.println("JDBC pool capacity used, 2 of 4 held: " + dataSource.getPercentageOfPoolCapacityUsed()
                + "%, load gauge: " + Metrics.globalRegistry.get("orders-db.load").gauge().value());
        // Closing returns both connections to the pool before the JMS part.
        first.close();
        second.close();

        BrokerService broker = new BrokerService();
        broker.setBrokerName("example");
        // Non-persistent and without JMX, so the broker lives only in this JVM for the run.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        AtomikosConnectionFactoryBean jmsPool = new AtomikosConnectionFactoryBean();
        jmsPool.setUniqueResourceName("orders-jms");
        // create=false makes the vm: URL join the broker named "example" started above rather than
        // start another, so the broker must be running first.
        jmsPool.setConnectionFactory(new ActiveMQConnectionFactory("vm://example?create=false"));
        jmsPool.setMaxPoolSize(2);
        MicrometerConnectionFactoryBean connectionFactory = new MicrometerConnectionFactoryBean(jmsPool);
        connectionFactory.init();
        // One connection of a pool of 2 is held, so pool use is 1 of 2 when printed.
        Connection connection = connectionFactory.createConnection();
        connection.start();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("orders");
        session.createProducer(queue).send(session.createTextMessage("order 1 shipped"));
        // Waits up to 5 s for the message just sent on the same session.
        TextMessage received = (TextMessage) session.createConsumer(queue).receive(5000);
        System.out.println("JMS received: " + received.getText());
        System.out.println("JMS pool capacity used, 1 of 2 held: " + connectionFactory.getPercentageOfPoolCapacityUsed() + "%");
        session.close();
        connection.close();

        // Registered before the outcomes are published, so all six reach it.
        EventPublisher.INSTANCE.registerEventListener(new SystemHealthMonitor());
        EventPublisher.INSTANCE.publish(new TransactionCommittedEvent("tx-1", 120));
        EventPublisher.INSTANCE.publish(new TransactionReadOnlyEvent("tx-2", 30));
        EventPublisher.INSTANCE.publish(new TransactionTimeoutEvent("tx-3", 10000));
        EventPublisher.INSTANCE.publish(new TransactionAbortedEvent("tx-4", 50));
        EventPublisher.INSTANCE.publish(new TransactionHeuristicEvent("tx-5", TxState.HEUR_MIXED));
        EventPublisher.INSTANCE.publish(new TransactionHeuristicEvent("tx-6", TxState.IN_DOUBT));

        Metrics.globalRegistry.getMeters().stream()
                .sorted(Comparator.comparing((Meter m) -> m.getId().toString()))
                .forEach(MicrometerExample::print);

        connectionFactory.close();
        broker.stop();
        dataSource.close();
    }

    private static void print(Meter meter) {
        // Prints the meter name, then its tags, then each measurement as a lower-case statistic
        // name, for example "count=1.0".
        StringBuilder line = new StringBuilder(meter.getId().getName()).append(' ').append(meter.getId().getTags());
        meter.measure().forEach(m -> line.append(' ').append(m.getStatistic().name().toLowerCase()).append('=').append(m.getValue()));
        System.out.println(line);
    }
}
