/*
 * Builds the JDBC-backed OLTP log and wires it into remote-participant tracking. createOltpLog
 * first resolves the DataSource named by the logcloud_datasource_name property, looking in JNDI
 * and then in IntraVmObjectRegistry. It then checks that the database holds a configuration
 * compatible with this transaction manager, and fails if it does not. Only after that does it
 * create the JDBCRecoveryLog, give it to the event listener's static field, register that
 * listener, and add a remoting recoverable resource backed by the same log.
 */
package com.atomikos.logcloud.oltp;

import com.atomikos.icatch.SysException;
import com.atomikos.icatch.config.Configuration;
import com.atomikos.jdbc.AtomikosNonXADataSourceBean;
import com.atomikos.logcloud.SQL;
import com.atomikos.logcloud.recovery.JDBCRecoveryLog;
import com.atomikos.logging.Logger;
import com.atomikos.logging.LoggerFactory;
import com.atomikos.publish.EventPublisher;
import com.atomikos.recovery.OltpLog;
import com.atomikos.recovery.OltpLogFactory;
import com.atomikos.remoting.recovery.RemotingRecoverableResource;
import com.atomikos.util.IntraVmObjectRegistry;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class JdbcOltpLogFactory implements OltpLogFactory {

	private static Logger LOGGER = LoggerFactory.createLogger(JdbcOltpLogFactory.class);

	@Override
	public OltpLog createOltpLog() {
		// Never returns null: every failed lookup throws SysException, so the steps below always
		// have a DataSource to work with.
		DataSource dataSource = lookupDataSource();
		// The check runs before any log or listener exists, so a refused configuration leaves no
		// partial wiring behind.
		boolean logCloudConfigurationFound = SQL.assertJtaPropertiesAreCompatibleWithLogCloud(dataSource);
		if(!logCloudConfigurationFound) {
			throw new SysException("No compatible logcloud configuration was found in the database for this: " + Configuration.getConfigProperties().getTmUniqueName() + " please insert the config properties first");
		}
		JDBCRecoveryLog instance = new JDBCRecoveryLog(dataSource);
		initRemotingRecovery(instance);
		return instance;
	}

	private void initRemotingRecovery(JDBCRecoveryLog instance) {
		// The static log is set before the listener is registered, so termination events reaching
		// the new listener find a log to forget entries in.
		RemoteParticipantLogEntryCacheEventListener.setRemotingRecoveryLog(instance);
		EventPublisher.INSTANCE.registerEventListener(new RemoteParticipantLogEntryCacheEventListener());
		// The resource and the listener share the one log instance, so entries the listener keeps
		// are the ones recovery reads.
		RemotingRecoverableResource resource = new RemotingRecoverableResource("remotingRecoverableResource", instance);
		Configuration.addResource(resource);
	}

	/**
	 * Looks up the configured LogCloud DataSource in JNDI, falling back to the
	 * IntraVmObjectRegistry when it is not found there.
	 */
	protected DataSource lookupDataSource() {
		DataSource dataSource = null;
		String logcloudDatasourceJndiName = Configuration.getConfigProperties()
				.getProperty("com.atomikos.icatch.logcloud_datasource_name");
		try {
			 // findInJndi turns a NamingException into null, so a name missing from JNDI falls
			 // through to the registry lookup instead of failing.
			 dataSource = findInJndi(logcloudDatasourceJndiName);
			 if(dataSource == null) {
				 LOGGER.logDebug("DataSource " + logcloudDatasourceJndiName
						 + " not found in JNDI - trying in IntraVmObjectRegistry...");
				 dataSource = (DataSource) IntraVmObjectRegistry.getResource(logcloudDatasourceJndiName);
			 }
		} catch (Exception e) {
			throw new SysException(
					"Unable to create DataSource for DBMS logging - see https://docs.example/Documentation/LogCloud for details", e);
		}

		// Reached when both lookups gave null.
		if (dataSource == null) {
			throw new SysException("No LogCloud DataSource found: " + logcloudDatasourceJndiName
					+ " - see https://docs.example/Documentation/LogCloud for details");
		}

		// Check if DataSource is AtomikosNonXADataSourceBean and ignoreJtaTransactions is false
		if (dataSource instanceof AtomikosNonXADataSourceBean) {
			AtomikosNonXADataSourceBean nonXaDataSource = (AtomikosNonXADataSourceBean) dataSource;
			if (!nonXaDataSource.getIgnoreJtaTransactions()) {
				LOGGER.logWarning("The LogCloud DataSource found has ignoreJtaTransactions=false - overriding this...");
				// The bean is changed in place, so the override also applies to any other code
				// using the same DataSource instance.
				nonXaDataSource.setIgnoreJtaTransactions(true);
			}
		}

		return dataSource;
	}

	private DataSource findInJndi(String logcloudDatasourceJndiName) {
		try {
			// A fresh InitialContext with the default environment is built on each call.
			Context jndiContext = new InitialContext();
			return (DataSource) jndiContext.lookup(logcloudDatasourceJndiName);
		} catch (NamingException e) {
			LOGGER.logTrace("JNDI lookup failed for " + logcloudDatasourceJndiName,e);
			return null;
		}
	}

}
