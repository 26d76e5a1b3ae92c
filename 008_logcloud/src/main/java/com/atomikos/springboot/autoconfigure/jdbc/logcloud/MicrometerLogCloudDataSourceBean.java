/*
 * Wraps another data source bean in the Micrometer data source base and, like the non-XA bean,
 * accepts Spring's load-time weaver without using it.
 */
package com.atomikos.springboot.autoconfigure.jdbc.logcloud;

import com.atomikos.jdbc.internal.AbstractDataSourceBean;
import com.atomikos.micrometer.jdbc.MicrometerDataSourceBean;

import org.springframework.context.weaving.LoadTimeWeaverAware;
import org.springframework.instrument.classloading.LoadTimeWeaver;

public class MicrometerLogCloudDataSourceBean extends MicrometerDataSourceBean implements LoadTimeWeaverAware {

	/**
	 * Passes the given bean straight to the base constructor; nothing is checked here.
	 */
	public MicrometerLogCloudDataSourceBean(AbstractDataSourceBean meteredDataSourceBean) {
		super(meteredDataSourceBean);
	}

	/**
	 * The weaver is discarded.
	 */
	@Override
	public void setLoadTimeWeaver(LoadTimeWeaver weaver) {
		// intentionally empty
	}

}
