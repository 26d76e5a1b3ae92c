/*
 * Implements the account operations with one parameterised SQL statement per call against the
 * Accounts table. Each call opens and closes its own connection from the DataSource. A PIN that
 * matches no row is reported as an exception naming that PIN.
 */
package com.atomikos.osgi.sample;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

/**
 * An AccountManager over the Accounts table of accounts.sql in the given DataSource.
 */
public class AccountManagerImpl implements AccountManager {

	  private final DataSource ds;

	  public AccountManagerImpl(DataSource ds) {
		  this.ds = ds;
	  }

	  /**
	   * Goes through select, which reads the first column of the first row as a Long.
	   */
	  public long getBalance(int pin) throws Exception {
		  return select("SELECT balance FROM Accounts WHERE pin = ?", pin, Long.class);
	  }

	  /**
	   * The subtraction happens in SQL, so the balance is read and changed in one statement; no
	   * lower bound on the balance is checked here.
	   */
	  public void withdraw(int pin, int amount) throws Exception {
		  try (Connection c = ds.getConnection();
				  PreparedStatement ps = c.prepareStatement("UPDATE Accounts SET balance = balance - ? WHERE pin = ?")) {
			  ps.setInt(1, amount);
			  ps.setInt(2, pin);
			  // An update count of zero means no row had this PIN.
			  if (ps.executeUpdate() == 0) throw unknownPin(pin);
		  }
	  }

	  public String getOwner(int pin) throws Exception {
		  return select("SELECT owner FROM Accounts WHERE pin = ?", pin, String.class);
	  }

	  /**
	   * Shared by both readers: binds the PIN as the only parameter and converts the first column
	   * of the first row to the requested type; any further rows are ignored.
	   */
	  private <T> T select(String sql, int pin, Class<T> type) throws Exception {
		  try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			  ps.setInt(1, pin);
			  try (ResultSet rs = ps.executeQuery()) {
				  if (!rs.next()) throw unknownPin(pin);
				  return rs.getObject(1, type);
			  }
		  }
	  }

	  /**
	   * Returns rather than throws, so callers write "throw unknownPin(pin)" and keep control flow
	   * visible at the call site.
	   */
	  private static Exception unknownPin(int pin) {
		  return new Exception("No account with PIN " + pin);
	  }

}
