/*
 * Stores transaction coordinator records and remote participant entries in database tables reached
 * through a DataSource. It serves both as the log written during commit and as the log read by
 * background recovery. Each method opens its own connection, runs one prepared statement or batch
 * with a query timeout, and maps the rows it reads to PendingTransactionRecord or
 * RemoteParticipantLogEntry objects. Recovery leadership lives in a leader table: isActive reads
 * its row and claims it with an optimistic update, and after closing every later isActive call
 * returns false. Writes insert a coordinator row plus any cached remote participants for it in one
 * local transaction.
 */
package com.atomikos.logcloud.recovery;

import com.atomikos.icatch.SysException;
import com.atomikos.icatch.config.Configuration;
import com.atomikos.icatch.event.recovery.RecoveryLeaderElectedEvent;
import com.atomikos.icatch.event.transaction.TransactionLogWriteExpiredEvent;
import com.atomikos.logcloud.SQL;
import com.atomikos.logcloud.oltp.RemoteParticipantLogEntryCache;
import com.atomikos.logging.Logger;
import com.atomikos.logging.LoggerFactory;
import com.atomikos.publish.EventPublisher;
import com.atomikos.recovery.LogException;
import com.atomikos.recovery.LogReadException;
import com.atomikos.recovery.LogWriteException;
import com.atomikos.recovery.OltpLog;
import com.atomikos.recovery.PendingTransactionRecord;
import com.atomikos.recovery.TxState;
import com.atomikos.remoting.recovery.RemoteParticipantLogEntry;
import com.atomikos.remoting.recovery.RemotingRecoveryLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;

import javax.sql.DataSource;

public class JDBCRecoveryLog implements RemotingRecoveryLog, OltpLog {

	private static final Logger LOGGER = LoggerFactory.createLogger(JDBCRecoveryLog.class);
	
	
	private final DataSource ds;
	private final String recoveryDomainName;
	/**
	 * Sets the length of the leadership lease: a successful claim in isActive sets the expiry to
	 * now plus twice this delay.
	 */
	private final long recoveryDelay;
	/**
	 * Written into the leader row as ACTIVE_JVM_ID and compared with it, so a JVM that already
	 * leads can renew its lease before it expires.
	 */
	private final String jvmId;
	/**
	 * Seconds derived from the configured maximum timeout in milliseconds. For example, 300000 ms
	 * gives 300 + 1 = 301 s. The +1 keeps the value at least 1 when the maximum is under a second,
	 * because JDBC treats a timeout of 0 as no limit.
	 */
	private final int defaultSqlTimeout;
	private boolean closing;//true once closing() has been called
	

	/**
	 * All settings are read once here, and init checks the leader table, so construction fails
	 * with a SysException when the table is empty or unreachable.
	 */
	public JDBCRecoveryLog(DataSource ds) {
		this.ds = ds;
		recoveryDomainName = Configuration.getConfigProperties().getTmUniqueName();
		recoveryDelay = Configuration.getConfigProperties().getRecoveryDelay();
		jvmId = Configuration.getConfigProperties().getJvmId();
		defaultSqlTimeout = (int) (Configuration.getConfigProperties().getMaxTimeout()/1000L) + 1;
		init();
	}

	
	public void init() {
		assertLeaderTableWasInitialized();
	}

	/**
	 * Only checks that at least one row exists; the row's columns are not examined here.
	 */
	private void assertLeaderTableWasInitialized() {
		try ( Connection c = ds.getConnection() ) {
			try ( PreparedStatement ps = c.prepareStatement(SQL.Leader.SELECT) ) {
				ps.setQueryTimeout(defaultSqlTimeout);
				ResultSet rs = ps.executeQuery();
				LOGGER.logTrace(SQL.Leader.SELECT);
				if(!rs.next()) throwOnInit("LogCloud Leader table should contain at least one record - please initialize it correctly as explained here: https://vendor.example/Documentation/LogCloud");
					rs.close();
				}
		} catch (SQLException e) {
			// A connection or query failure at startup also aborts construction, wrapped as a
			// SysException.
			throwOnInit(e);
		}
	}
	
	private void throwOnInit(String msg) {
		throw new SysException(msg);
	}
	
	private void throwOnInit(SQLException e) {
		throw new SysException("Unexpected failure on init",e);
	}
	
	@Override
	public Collection<PendingTransactionRecord> getExpiredPendingCommittingTransactionRecordsAt(long time) throws LogReadException {
			Collection<PendingTransactionRecord> result = new HashSet<PendingTransactionRecord>();
			ResultSet rs = null;
			try ( Connection c = ds.getConnection() ) {
				try ( PreparedStatement ps = c.prepareStatement(SQL.Coordinator.SELECT_COMMITTING_CANDIDATES) ) {
					LOGGER.logTrace(SQL.Coordinator.SELECT_COMMITTING_CANDIDATES);
					ps.setQueryTimeout(defaultSqlTimeout);
					ps.setLong(1, time);
					rs = ps.executeQuery();
					while (rs.next()) {
					    String id = rs.getString("ID");
					    String state = rs.getString("STATE");
					    long expires = rs.getLong("EXPIRES");
						String superiorCoordinatorId = rs.getString("SUPERIOR_ID");
						// This local shadows the field of the same name only inside the loop; the
						// lambda in the return statement is outside the loop, so it filters on the
						// field, which holds this JVM's domain.
						String recoveryDomainName = rs.getString("RECOVERY_DOMAIN_NAME");
						// TxState.valueOf throws an unchecked IllegalArgumentException for a state
						// string it does not know, and that exception is not caught here.
						PendingTransactionRecord pendingTransactionRecord = new PendingTransactionRecord(id, TxState.valueOf(state), expires, recoveryDomainName, superiorCoordinatorId);
						result.add(pendingTransactionRecord);
					}
				}
			} catch (SQLException e) {
				// rs is still null if the failure happened before executeQuery; closeSilently
				// accepts null.
				closeSilently(rs);
				throw new LogReadException(e);
			} 
			
			
			// The query already selects by time, but the result is filtered again in Java: a
			// record is kept only if it is a local root, COMMITTING, and expired strictly
			// before the given time.
			//filter out anything which is not a (local) root as well as anything not yet expired
			return PendingTransactionRecord.collectLineages(
					r -> r.isLocalRoot(recoveryDomainName) && r.expires < time && r.state == TxState.COMMITTING, result);
	    
	}
	
	/**
	 * Swallows any exception from close, so the SQLException that caused the failure stays the one
	 * rethrown.
	 */
	private void closeSilently(AutoCloseable closeable) {
		if(closeable==null) return;
		try {
			closeable.close();
		} catch (Exception e) {
			//ignore
		}
	}
	
	@Override
	public Collection<PendingTransactionRecord> getIndoubtTransactionRecords() throws LogReadException {
		Collection<PendingTransactionRecord> all = new HashSet<PendingTransactionRecord>();
		ResultSet rs = null;
		try ( Connection c = ds.getConnection() ) {
			try ( PreparedStatement ps = c.prepareStatement(SQL.Coordinator.SELECT_ALL_INDOUBTS) ) {
				LOGGER.logTrace(SQL.Coordinator.SELECT_ALL_INDOUBTS);
				ps.setQueryTimeout(defaultSqlTimeout);
				rs = ps.executeQuery();
				while (rs.next()) {
				    String id = rs.getString("ID");
				    String state = rs.getString("STATE");
				    long expires = rs.getLong("EXPIRES");
					String superiorCoordinatorId = rs.getString("SUPERIOR_ID");
					String recoveryDomainName = rs.getString("RECOVERY_DOMAIN_NAME");
					PendingTransactionRecord pendingTransactionRecord = new PendingTransactionRecord(id, TxState.valueOf(state), expires, recoveryDomainName, superiorCoordinatorId);
					all.add(pendingTransactionRecord);
				}
			}
			return all;
		} catch (SQLException e) {
			closeSilently(rs);
			throw new LogReadException(e);
		} 
	}


	@Override
	public boolean isActive() {
		String id = null;
		long expires = 0L;
		try ( Connection c = ds.getConnection() ) {
			try ( PreparedStatement ps = c.prepareStatement(SQL.Leader.SELECT) ) {
				ps.setQueryTimeout(defaultSqlTimeout);
				ResultSet rs = ps.executeQuery();
				LOGGER.logTrace(SQL.Leader.SELECT);
				if (rs.next()) {
					id = rs.getString("ACTIVE_JVM_ID");
					expires = rs.getLong("EXPIRY");
				} 
				rs.close();
			}
		} catch (SQLException e) {

			// A failed read counts as "not leader" rather than throwing, so a database outage
			// stops this JVM from recovering instead of failing the caller.
			LOGGER.logWarning("Failed to read leader table - assuming another node will take over...", e);
			
			return false;
		}
		
		// Some traced cases. Another JVM's row with an expiry 5000 ms ahead returns false. This
		// JVM's own row goes on to renew, even if the lease has not expired. Another JVM's row
		// that expired 1 ms ago goes on to claim. An empty table leaves id null and expires 0, so
		// the check fails and the update runs with an expected expiry of 0.
		if( closing || (!this.jvmId.equals(id) && expires >= System.currentTimeMillis()) ) {
			//we are closing OR some other JVM has active leadership - no point in trying further
			return false;
		}
		
		//we are free to recover if we already hold leadership or the current one has expired
		
		try ( Connection c = ds.getConnection() ) {
			try ( PreparedStatement ps = c.prepareStatement(SQL.Leader.UPDATE) ) {
				// Auto-commit makes the claim take effect when the statement runs; no explicit
				// commit follows.
				if (!c.getAutoCommit()) c.setAutoCommit(true);
				ps.setQueryTimeout(defaultSqlTimeout);
				ps.setString(1,jvmId);
				// With a recovery delay of 10000 ms, the new expiry is 20000 ms ahead. Another JVM
				// can take over only if this JVM does not renew within that window.
				ps.setLong(2, System.currentTimeMillis() + 2*recoveryDelay);
				ps.setLong(3, expires);//use optimistic locking to be sure we don't destroy work from somebody who came just before
				int updated = ps.executeUpdate();
				// One updated row means the expiry still held the value read above. Zero means
				// another JVM changed the row between the read and this update.
				if(updated==1) {
					//verified that this JVM is now the leader for this period
					EventPublisher.INSTANCE.publish(new RecoveryLeaderElectedEvent(jvmId));
					return true;
				} else {
					LOGGER.logTrace("Failed to claim leadership - probably another node came first?");
					return false;
				}
			}
		} catch (SQLException e) {
			LOGGER.logWarning("Failed to claim leadership - assuming another node will take over...", e);

			return false;
		}		
	}

	@Override
	public void forgetTransactionRecords(Collection<PendingTransactionRecord> coordinators) {
		try ( Connection c = ds.getConnection() ) {
			try ( PreparedStatement ps = c.prepareStatement(SQL.Coordinator.DELETE) ) {
				c.setAutoCommit(false); //batch delete in one transaction
				LOGGER.logTrace(SQL.Coordinator.DELETE);
				ps.setQueryTimeout(defaultSqlTimeout);
				for (PendingTransactionRecord rec : coordinators) {
					ps.setString(1, rec.id);
					ps.addBatch();
				}
				ps.executeBatch();
				c.commit();
			}
		} catch (SQLException e) {
			LOGGER.logWarning("Failed to delete log records",e);
		}
	}
	
	
	
	@Override
	public void recordAsCommitting(String coordinatorId) throws LogException {
		// Nothing is written when no pending record is found; a failed lookup throws.
		PendingTransactionRecord existing = get(coordinatorId);
		if(existing != null) {
			// Remaining lifetime in whole seconds, with no +1: a record expiring in 3500 ms gets 3
			// s. One expiring in under a second, or already expired, yields 0 or less and falls
			// back to the default timeout. Unlike write, an expired record is still written here.
			int timeout = (int) ((existing.expires - System.currentTimeMillis())/1000L);
			if(timeout<=0) timeout=defaultSqlTimeout;
			PendingTransactionRecord updated = existing.markAsCommitting();
			// Inserts a new COMMITTING row instead of updating the IN_DOUBT one; get then returns
			// the COMMITTING row for this id.
			insertRecordWithoutValidation(updated, timeout);
		}
	}

	

	@Override
	public void forget(String coordinatorId) {
		try ( Connection c = ds.getConnection() ) {
			try ( PreparedStatement ps = c.prepareStatement(SQL.Coordinator.DELETE) ) {
				LOGGER.logTrace(SQL.Coordinator.DELETE);
				if (!c.getAutoCommit()) c.setAutoCommit(true);
				ps.setQueryTimeout(defaultSqlTimeout);
				ps.setString(1, coordinatorId);
				ps.execute();
			}
		} catch (SQLException e) {
			LOGGER.logWarning("Failed to delete log record: " + coordinatorId,e);
		}		
	}
	
	@Override
	public PendingTransactionRecord get(String coordinatorId) throws LogReadException {
		PendingTransactionRecord ret = null;
		ResultSet rs = null;
		try ( Connection c = ds.getConnection() ) {
			// The first branch returns the IN_DOUBT row only when no COMMITTING row with the same
			// ID exists. The UNION adds the COMMITTING row, so the committing state takes
			// precedence when both are present.
			try ( PreparedStatement ps = c.prepareStatement( "SELECT ID, STATE, EXPIRES, SUPERIOR_ID, RECOVERY_DOMAIN_NAME " +
		                                               "from COORDINATOR C " +
		                                               "WHERE " +
		                                               "ID = ? " +
		                                               //no 'local' record if the JVM has promoted it to global already:
		                                               "AND STATE = 'IN_DOUBT' " +
		                                               "AND NOT EXISTS " +
		                                               "(SELECT ID, STATE, EXPIRES, SUPERIOR_ID, RECOVERY_DOMAIN_NAME " +
		                                               "from COORDINATOR " +
		                                               "WHERE ID = C.ID " +
		                                               "AND STATE = 'COMMITTING') " +
		                                               //do select the global if present!
		                                               "UNION " +
                                		               "SELECT ID, STATE, EXPIRES, SUPERIOR_ID, RECOVERY_DOMAIN_NAME " +
                                		               "from COORDINATOR " +
                                		               "WHERE ID = ? AND STATE = 'COMMITTING'") ) {

				ps.setQueryTimeout(defaultSqlTimeout);
				// Both placeholders take the same id, one for each branch of the UNION.
				ps.setString(1, coordinatorId);
				ps.setString(2, coordinatorId);
				rs = ps.executeQuery();
				// Only the first returned row is read; no row leaves the result null.
				if (rs.next()) {
				    String id = rs.getString("ID");
				    String state = rs.getString("STATE");
				    long expires = rs.getLong("EXPIRES");
					String superiorCoordinatorId = rs.getString("SUPERIOR_ID");
					String recoveryDomainName = rs.getString("RECOVERY_DOMAIN_NAME");
					ret = new PendingTransactionRecord(id, TxState.valueOf(state), expires, recoveryDomainName, superiorCoordinatorId);
				}
			}
		} catch (SQLException e) {
			// SQL failures throw, so callers can tell a failure from a missing record.
			throw new LogReadException(e);
		} finally {
			closeSilently(rs);
		}
		return ret;
	}
	
	@Override
	public void write(PendingTransactionRecord record) throws LogWriteException {
		// Records in any other state are skipped without error.
		if( record.state.isOneOf(TxState.COMMITTING,TxState.IN_DOUBT) ) {
			if(hasExpired(record)) throw new LogWriteException("This log record has expired - commit is no longer allowed");
			// Remaining lifetime in seconds, plus one. For example, 2400 ms left gives 2 + 1 = 3
			// s. The +1 keeps the timeout positive when less than a second remains.
			int timeout = (int) ((record.expires - System.currentTimeMillis())/1000L) + 1;
			insertRecordWithoutValidation(record, timeout);
			// Checked again after the insert: if the deadline passed while writing, the row is
			// already committed, and an event reports the overrun as a negative remaining time,
			// for example -150 ms.
			if(hasExpired(record)) {
				EventPublisher.INSTANCE.publish(new TransactionLogWriteExpiredEvent(record.id, record.expires-System.currentTimeMillis()));	
			}
		}
	}

	private boolean hasExpired(PendingTransactionRecord record) {
		long remainingTimeout = record.expires - System.currentTimeMillis();
		return remainingTimeout <= 0L;
	}
	
	
	/**
	 * Package-private and does no expiry or state check; callers choose the timeout, which applies
	 * only to the coordinator insert.
	 */
	void insertRecordWithoutValidation(PendingTransactionRecord record, int timeout) throws LogWriteException{
		
	    try ( Connection c = ds.getConnection() ) {
	        // Auto-commit is off so the coordinator row and its remote participant rows become
	        // visible together at the commit below.
	        c.setAutoCommit(false); //insert coordinator + participant rows atomically
	        try ( PreparedStatement insertCoordinator = c.prepareStatement(SQL.Coordinator.INSERT) ) {
	            LOGGER.logTrace(SQL.Coordinator.INSERT);
	            insertCoordinator.setQueryTimeout(timeout);
	            insertCoordinator.setString(1, record.id);
	            insertCoordinator.setString(2, record.state.name());
	            insertCoordinator.setLong(3, record.expires);
	            insertCoordinator.setString(4, record.superiorId);
	            insertCoordinator.setString(5, record.recoveryDomainName);
	            insertCoordinator.executeUpdate();
	        }
	        
	        String coordinatorId = record.id;
	        // Remote participants come from the in-memory cache keyed by coordinator id; when
	        // there are none, only the coordinator row is written.
	        Collection<RemoteParticipantLogEntry> remotes = RemoteParticipantLogEntryCache.INSTANCE.get(coordinatorId);
	        if(remotes != null && !remotes.isEmpty() ) {
	            LOGGER.logTrace(SQL.RemoteParticipant.INSERT);
                try ( PreparedStatement insertRemoteParticipant = c.prepareStatement(SQL.RemoteParticipant.INSERT) ){
                    for (RemoteParticipantLogEntry remote : remotes) {
                        insertRemoteParticipant.setString(1, remote.coordinatorId);
                        insertRemoteParticipant.setString(2, remote.participantUri);
                        insertRemoteParticipant.addBatch();
                    }
                    insertRemoteParticipant.executeBatch();
                }
	        }
	        
            c.commit();
	    }catch (Exception e) {
	        LOGGER.logWarning("Error while trying to update the transaction logs", e);
	        throw new LogWriteException(e);
	    }
	}

	@Override
	public void closing() {
		//any future call to isActive() will return false:
		//callers that "poll" that method thus know they have to shut down
		this.closing = true;
	}

	@Override
	public void closed() {
	}

	@Override
	public void close() {
	}

	@Override
	public Collection<PendingTransactionRecord> getPendingTransactionRecords() throws LogReadException {
		Collection<PendingTransactionRecord> result = new HashSet<PendingTransactionRecord>();
		ResultSet rs = null;
		try ( Connection c = ds.getConnection() ) {
			try ( PreparedStatement ps = c.prepareStatement(SQL.Coordinator.SELECT_ALL) ) {
				LOGGER.logTrace(SQL.Coordinator.SELECT_ALL);
				ps.setQueryTimeout(defaultSqlTimeout);
				rs = ps.executeQuery();
				while (rs.next()) {
				    String id = rs.getString("ID");
				    String state = rs.getString("STATE");
				    long expires = rs.getLong("EXPIRES");
					String superiorCoordinatorId = rs.getString("SUPERIOR_ID");
					String recoveryDomainName = rs.getString("RECOVERY_DOMAIN_NAME");
					PendingTransactionRecord pendingTransactionRecord = new PendingTransactionRecord(id, TxState.valueOf(state), expires, recoveryDomainName, superiorCoordinatorId);
					result.add(pendingTransactionRecord);
				}
			}
			return result;
		} catch (SQLException e) {
			closeSilently(rs);
			throw new LogReadException(e);
		}
	}


	@Override
	public Collection<RemoteParticipantLogEntry> getRemoteParticipantLogEntries() throws LogReadException {
	    Collection<RemoteParticipantLogEntry> result = new HashSet<RemoteParticipantLogEntry>();
        ResultSet rs = null;
        try ( Connection c = ds.getConnection() ) {
            try ( PreparedStatement ps = c.prepareStatement(SQL.RemoteParticipant.SELECT_ALL) ) {
                LOGGER.logTrace(SQL.RemoteParticipant.SELECT_ALL);
                ps.setQueryTimeout(defaultSqlTimeout);
                rs = ps.executeQuery();
                while (rs.next()) {
                    String id = rs.getString("COORDINATOR_ID");
                    String participantUri = rs.getString("REMOTE_PARTICIPANT_URI");
                    RemoteParticipantLogEntry entry = new RemoteParticipantLogEntry(id, participantUri);
                    result.add(entry);
                }
            }
            return result;
        } catch (SQLException e) {
            closeSilently(rs);
            throw new LogReadException(e);
        }
    }

	@Override
	public void forgetRemoteParticipantLogEntry(RemoteParticipantLogEntry participant) {
		try ( Connection c = ds.getConnection() ) {
	        try ( PreparedStatement ps = c.prepareStatement(SQL.RemoteParticipant.DELETE) ){
	            LOGGER.logTrace(SQL.RemoteParticipant.DELETE);
	            if (!c.getAutoCommit()) c.setAutoCommit(true);
	            ps.setQueryTimeout(defaultSqlTimeout);
	            ps.setString(1, participant.coordinatorId);
	            ps.setString(2, participant.participantUri);
                ps.execute();
	        }
	    } catch (SQLException e) {
	        LOGGER.logWarning("Failed to delete log record for remote participant: " + participant.participantUri, e);
	    }       
	}
	
    @Override
	public boolean containsRecordsForDomain(String recoveryDomainName) {
        boolean ret = false;
        ResultSet rs = null;
        try ( Connection c = ds.getConnection() ) {
            try ( PreparedStatement ps = c.prepareStatement( "SELECT * FROM LOG_CLOUD_STARTUP_CONFIG WHERE OWNING_RECOVERY_DOMAIN_NAME=?") ) {
                ps.setQueryTimeout(defaultSqlTimeout);
                ps.setString(1, recoveryDomainName);
                rs = ps.executeQuery();
                if (rs.next()) ret = true;
            }
        } catch (SQLException e) {
            LOGGER.logWarning("Failed to lookup domain: " + recoveryDomainName + " - returning false",e);
        } finally {
            closeSilently(rs);
        }
        return ret;
    }
	
}
