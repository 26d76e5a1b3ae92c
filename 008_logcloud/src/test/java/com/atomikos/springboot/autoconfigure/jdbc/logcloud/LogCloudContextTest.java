/*
 * Starts Spring contexts that declare a LogCloud data source bean and an OltpLog obtained through
 * ServiceLoader, and records the order in which their factory methods run in a static list. System
 * properties name the transaction manager and the data source before any context starts. The H2
 * database is initialised and given its configuration rows before the first context. The test
 * checks the creation order with and without a metered wrapper, and that closing the context
 * releases the data source's registry entry.
 */
package com.atomikos.springboot.autoconfigure.jdbc.logcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atomikos.logcloud.SQL;
import com.atomikos.recovery.OltpLog;
import com.atomikos.recovery.OltpLogFactory;
import com.atomikos.util.IntraVmObjectRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class LogCloudContextTest {

    static final String URL = "jdbc:h2:mem:logcloudcontext;DB_CLOSE_DELAY=-1";
    /**
     * Static and shared by both contexts, so it is cleared between them.
     */
    static final List<String> created = new ArrayList<>();

    static {
        System.setProperty("com.atomikos.icatch.tm_unique_name", "logcloud");
        // Must equal the unique resource name set on the data source bean below.
        System.setProperty("com.atomikos.icatch.logcloud_datasource_name", "logCloudDataSource");
    }

    @Configuration
    static class LogFirst {
        @Bean
        OltpLog oltpLog() {
            created.add("oltpLog");
            // Takes the first OltpLogFactory on the classpath and fails if there is none.
            return ServiceLoader.load(OltpLogFactory.class).findFirst().orElseThrow().createOltpLog();
        }

        @Bean(initMethod = "init", destroyMethod = "close")
        LogCloudDataSourceBean logCloudDataSource() {
            created.add("logCloudDataSource");
            LogCloudDataSourceBean bean = new LogCloudDataSourceBean();
            bean.setUniqueResourceName("logCloudDataSource");
            bean.setUrl(URL);
            return bean;
        }
    }

    @Configuration
    static class Metered {
        @Bean
        MicrometerLogCloudDataSourceBean metered(LogCloudDataSourceBean logCloudDataSource) {
            created.add("metered");
            return new MicrometerLogCloudDataSourceBean(logCloudDataSource);
        }
    }

    @Test
    void logDeclaredFirstFindsTheDataSourceCreatedBeforeIt() {
        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL(URL);
        SQL.initDatabase(h2);
        SQL.populateLogCloudProperties(h2);
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(LogFirst.class)) {
            // The data source must be created before the log, although LogFirst declares the log
            // first.
            assertEquals(List.of("logCloudDataSource", "oltpLog"), created);
            assertTrue(context.getBean(OltpLog.class).isActive());
        }
        // Closing the context runs the bean's close, after which looking up the name yields null.
        assertNull(IntraVmObjectRegistry.getResource("logCloudDataSource"));
        created.clear();
        new AnnotationConfigApplicationContext(LogFirst.class, Metered.class).close();
        // With the wrapper present the order is data source, wrapper, then log.
        assertEquals(List.of("logCloudDataSource", "metered", "oltpLog"), created);
    }
}
