/*
 * Fills an in-memory H2 database with two accounts, then starts an Apache Felix framework. It
 * registers the H2 DataSource as a service, installs and starts the bundle found where
 * AccountManager was loaded from, and calls the AccountManager service it then looks up. The
 * DataSource service is registered before the bundle is installed.
 */
package examples;

import com.atomikos.osgi.sample.AccountManager;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.felix.framework.FrameworkFactory;
import org.h2.jdbcx.JdbcDataSource;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * 007: starts Apache Felix with an H2 DataSource service holding two accounts, installs and
 * starts the 007 bundle, and uses the AccountManager service that its activator registers.
 */
public class OsgiExample {

    public static void main(String[] args) throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the try block closes its only
        // connection, so the rows survive for later use through the DataSource.
        ds.setURL("jdbc:h2:mem:accounts;DB_CLOSE_DELAY=-1");
        try (Connection c = ds.getConnection()) {
            c.createStatement().execute("RUNSCRIPT FROM 'classpath:/accounts.sql'");
            PreparedStatement insert = c.prepareStatement("INSERT INTO Accounts (pin, owner, balance) VALUES (?, ?, ?)");
            Object[][] accounts = { { 1, "Ann", 100 }, { 2, "Bob", 50 } };
            for (Object[] account : accounts) {
                // JDBC parameters count from 1, so element i fills parameter i + 1: for the first
                // row, pin 1, owner Ann, balance 100.
                for (int i = 0; i < 3; i++) insert.setObject(i + 1, account[i]);
                insert.executeUpdate();
            }
        }

        // The system bundle exports the AccountManager API, so the example and the bundle share its class.
        Framework felix = new FrameworkFactory().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, new File("target/osgi-example").getAbsolutePath(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
                Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.atomikos.osgi.sample;version=1.0.0"));
        // start() performs the first init, which cleans target/osgi-example as configured above,
        // so bundles cached by an earlier run are dropped.
        felix.start();
        try {
            BundleContext context = felix.getBundleContext();
            context.registerService(DataSource.class, ds, null);
            // The jar or directory that AccountManager was loaded from serves as the bundle
            // location.
            String bundleJar = AccountManager.class.getProtectionDomain().getCodeSource().getLocation().toString();
            context.installBundle(bundleJar).start();

            AccountManager accounts = context.getService(context.getServiceReference(AccountManager.class));
            System.out.println("owner of 1: " + accounts.getOwner(1));
            System.out.println("balance of 1: " + accounts.getBalance(1));
            accounts.withdraw(1, 30);
            System.out.println("balance of 1 after withdrawing 30: " + accounts.getBalance(1));
            try {
                // Only PINs 1 and 2 were inserted; if this lookup throws, its message is printed
                // and the run goes on.
                accounts.getBalance(9);
            } catch (Exception e) {
                System.out.println("PIN 9: " + e.getMessage());
            }
        } finally {
            felix.stop();
            // stop() may return before the framework has stopped; this waits up to 10000 ms for
            // it.
            felix.waitForStop(10000);
        }
    }
}
