// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.remoting.recovery;

import com.atomikos.recovery.LogReadException;

import java.util.Collection;

public interface RemotingRecoveryLog {

    Collection<RemoteParticipantLogEntry> getRemoteParticipantLogEntries() throws LogReadException;

    void forgetRemoteParticipantLogEntry(RemoteParticipantLogEntry entry);
}
