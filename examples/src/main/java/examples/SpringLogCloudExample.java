/*
 * Sets the system properties that name the transaction manager and the data source, prepares the
 * H2 database and adds a SimpleMeterRegistry to the global Micrometer registry. Only then does it
 * start the Spring context. Each bean method appends its name to a shared list, so the list shows
 * the order Spring created them. It then borrows one connection through the metered bean and runs
 * one query. It reads the latency timer, and looks up the name in IntraVmObjectRegistry before and
 * after the context closes.
 */
package examples;

import com.atomikos.logcloud.SQL;
import com.atomikos.recovery.OltpLog;
import com.atomikos.recovery.OltpLogFactory;
import com.atomikos.springboot.autoconfigure.jdbc.logcloud.LogCloudDataSourceBean;
import com.atomikos.springboot.autoconfigure.jdbc.logcloud.MicrometerLogCloudDataSourceBean;
import com.atomikos.util.IntraVmObjectRegistry;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.h2.jdbcx.JdbcDataSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 008: a Spring context declares the transaction log before the LogCloud data source beans, yet
 * creates the data source beans first, so the log finds its data source. Prints the creation
 * order, whether the log is active, the latency count of one borrowed connection, and what is
 * left registered after the context is closed.
 */
public class SpringLogCloudExample {

    /**
     * Used as the unique resource name, as the property value the log reads, as the metric prefix
     * and as the registry key.
     */
    static final String DATA_SOURCE_NAME = "logCloudDataSource";
    static final String URL = "jdbc:h2:mem:springlogcloud;DB_CLOSE_DELAY=-1";
    /**
     * Static so the bean methods, run by Spring, and main share it; entries follow creation order.
     */
    static final List<String> created = new ArrayList<>();

    @Configuration
    public static class LogCloudConfiguration {

        /** Gets the log as the transaction manager core does. */
        @Bean
        public OltpLog oltpLog() {
            created.add("oltpLog");
            // Uses the first OltpLogFactory provider on the classpath; orElseThrow fails with
            // NoSuchElementException when there is none.
            return ServiceLoader.load(OltpLogFactory.class).findFirst().orElseThrow().createOltpLog();
        }

        /**
         * Spring calls init after creating the bean and close when the context closes, which is
         * what the registry lookups at the end show.
         */
        @Bean(initMethod = "init", destroyMethod = "close")
        public LogCloudDataSourceBean logCloudDataSource() {
            created.add("logCloudDataSource");
            LogCloudDataSourceBean bean = new LogCloudDataSourceBean();
            bean.setUniqueResourceName(DATA_SOURCE_NAME);
            bean.setUrl(URL);
            return bean;
        }

        @Bean
        public MicrometerLogCloudDataSourceBean meteredLogCloudDataSource(LogCloudDataSourceBean logCloudDataSource) {
            created.add("meteredLogCloudDataSource");
            return new MicrometerLogCloudDataSourceBean(logCloudDataSource);
        }
    }

    public static void main(String[] args) throws Exception {
        // Set before the context starts so they are in place when the beans are created.
        System.setProperty("com.atomikos.icatch.tm_unique_name", "logcloud");
        System.setProperty("com.atomikos.icatch.logcloud_datasource_name", DATA_SOURCE_NAME);

        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL(URL);
        SQL.initDatabase(h2);
        SQL.populateLogCloudProperties(h2);
        // Gives the global registry a backing registry so the timer recorded through it can be
        // read back below.
        Metrics.globalRegistry.add(new SimpleMeterRegistry());

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(LogCloudConfiguration.class);
        System.out.println("beans created in this order: " + created);
        System.out.println("log active: " + context.getBean(OltpLog.class).isActive());
        try (Connection connection = context.getBean(MicrometerLogCloudDataSourceBean.class).getConnection()) {
            PreparedStatement statement = connection.prepareStatement("SELECT ?");
            statement.setInt(1, 1);
            statement.execute();
        }
        System.out.println(DATA_SOURCE_NAME + ".latency count: "
                + Metrics.globalRegistry.get(DATA_SOURCE_NAME + ".latency").timer().count());
        System.out.println("registered before close: " + IntraVmObjectRegistry.getResource(DATA_SOURCE_NAME));
        context.close();
        System.out.println("registered after close: " + IntraVmObjectRegistry.getResource(DATA_SOURCE_NAME));
    }
}
