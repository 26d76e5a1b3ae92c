// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.recovery;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

public class PendingTransactionRecord {

    public final String id;
    public final TxState state;
    public final long expires;
    public final String recoveryDomainName;
    public final String superiorId;

    public PendingTransactionRecord(String id, TxState state, long expires, String recoveryDomainName, String superiorId) {
        this.id = id;
        this.state = state;
        this.expires = expires;
        this.recoveryDomainName = recoveryDomainName;
        this.superiorId = superiorId;
    }

    public PendingTransactionRecord markAsCommitting() {
        return new PendingTransactionRecord(id, TxState.COMMITTING, expires, recoveryDomainName, superiorId);
    }

    /**
     * A local root was started in the given domain and has no superior.
     */
    public boolean isLocalRoot(String domain) {
        return superiorId == null && domain.equals(recoveryDomainName);
    }

    /**
     * The records that match, and every record whose chain of superiors leads to one of those.
     */
    public static Collection<PendingTransactionRecord> collectLineages(Predicate<PendingTransactionRecord> predicate,
            Collection<PendingTransactionRecord> records) {
        Set<PendingTransactionRecord> lineages = new HashSet<>();
        Set<String> ids = new HashSet<>();
        boolean grown = true;
        while (grown) {
            grown = false;
            for (PendingTransactionRecord record : records) {
                if (!lineages.contains(record) && (predicate.test(record) || ids.contains(record.superiorId))) {
                    grown = lineages.add(record);
                    ids.add(record.id);
                }
            }
        }
        return lineages;
    }

    @Override
    public String toString() {
        return id + " " + state + " expires=" + expires + " domain=" + recoveryDomainName + " superior=" + superiorId;
    }
}
