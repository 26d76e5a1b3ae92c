/*
 * Subclasses the non-XA data source bean so Spring can hand it a load-time weaver, which it
 * ignores; everything else is inherited unchanged.
 */
package com.atomikos.springboot.autoconfigure.jdbc.logcloud;

import com.atomikos.jdbc.AtomikosNonXADataSourceBean;

import javax.sql.DataSource;

import org.springframework.context.weaving.LoadTimeWeaverAware;
import org.springframework.instrument.classloading.LoadTimeWeaver;

public class LogCloudDataSourceBean extends AtomikosNonXADataSourceBean implements LoadTimeWeaverAware, DataSource {

	private static final long serialVersionUID = 1L;

	/**
	 * Spring calls this on LoadTimeWeaverAware beans; the weaver is neither stored nor used.
	 */
	@Override
	public void setLoadTimeWeaver(LoadTimeWeaver weaver) {
		// intentionally empty
	}
}
