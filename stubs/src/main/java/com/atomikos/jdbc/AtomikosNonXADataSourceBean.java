// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.jdbc;

import com.atomikos.jdbc.internal.AbstractDataSourceBean;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Pools plain JDBC connections of the driver that DriverManager finds for the URL.
 */
public class AtomikosNonXADataSourceBean extends AbstractDataSourceBean {

    private String url;
    private String user;
    private String password;
    private boolean ignoreJtaTransactions;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean getIgnoreJtaTransactions() {
        return ignoreJtaTransactions;
    }

    public void setIgnoreJtaTransactions(boolean ignoreJtaTransactions) {
        this.ignoreJtaTransactions = ignoreJtaTransactions;
    }

    @Override
    protected Connection createPhysicalConnection() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }
}
