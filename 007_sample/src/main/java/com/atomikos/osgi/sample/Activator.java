/*
 * Registers an AccountManager on start and removes it on stop. The DataSource is looked up once,
 * so the registered manager keeps that DataSource for as long as it is registered. stop relies on
 * start having stored the registration.
 */
package com.atomikos.osgi.sample;

import javax.sql.DataSource;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers an AccountManager service over the DataSource service that the framework holds.
 */
public class Activator implements BundleActivator {

	  private ServiceRegistration<AccountManager> registration;

	  public void start(BundleContext context) throws Exception {
		  DataSource ds = context.getService(context.getServiceReference(DataSource.class));
		  registration = context.registerService(AccountManager.class, new AccountManagerImpl(ds), null);
	  }

	  public void stop(BundleContext context) throws Exception {
		  registration.unregister();
	  }

}
