package com.atomikos.osgi.sample;

/**
 * Accounts are addressed by PIN alone; every operation may throw Exception.
 */
public interface AccountManager {

	  /**
	   * Get the balance for the given account
	   */
	  public long getBalance(int pin) throws Exception;
	  /**
	   * Withdraw the given amount.
	   */
	  public void withdraw(int pin , int amount) throws Exception;
	  /**
	   * Get the owner name
	   */
	  public String getOwner(int pin) throws Exception;

}
