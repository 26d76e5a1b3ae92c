// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.remoting.recovery;

import java.util.Objects;

public class RemoteParticipantLogEntry {

    public final String coordinatorId;
    public final String participantUri;

    public RemoteParticipantLogEntry(String coordinatorId, String participantUri) {
        this.coordinatorId = coordinatorId;
        this.participantUri = participantUri;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RemoteParticipantLogEntry entry
                && Objects.equals(coordinatorId, entry.coordinatorId) && Objects.equals(participantUri, entry.participantUri);
    }

    @Override
    public int hashCode() {
        return Objects.hash(coordinatorId, participantUri);
    }

    @Override
    public String toString() {
        return coordinatorId + " -> " + participantUri;
    }
}
