// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.recovery;

import java.util.Collection;

/**
 * The transaction log as the core uses it: pending records, and leadership for recovery.
 */
public interface OltpLog {

    void write(PendingTransactionRecord record) throws LogWriteException;

    PendingTransactionRecord get(String coordinatorId) throws LogReadException;

    void recordAsCommitting(String coordinatorId) throws LogException;

    void forget(String coordinatorId);

    void forgetTransactionRecords(Collection<PendingTransactionRecord> records);

    Collection<PendingTransactionRecord> getPendingTransactionRecords() throws LogReadException;

    Collection<PendingTransactionRecord> getIndoubtTransactionRecords() throws LogReadException;

    Collection<PendingTransactionRecord> getExpiredPendingCommittingTransactionRecordsAt(long time) throws LogReadException;

    boolean containsRecordsForDomain(String recoveryDomainName);

    boolean isActive();

    void closing();

    void closed();

    void close();
}
