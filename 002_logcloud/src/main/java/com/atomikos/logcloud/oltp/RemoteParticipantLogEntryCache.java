/*
 * Process-wide map from coordinator ID to remote participant entries. It is shared through the
 * enum singleton between the listener's prepare handling and its termination handling.
 */
package com.atomikos.logcloud.oltp;

import com.atomikos.remoting.recovery.RemoteParticipantLogEntry;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Kept in-memory cache to store and retrieve RemoteParticipantLogEntry collections by the coordinator ID.
 *
 */
public enum RemoteParticipantLogEntryCache {

	INSTANCE;

    /**
     * Each operation is thread-safe on its own, but a caller's get followed by remove is not
     * atomic. A null ID or collection makes ConcurrentHashMap throw NullPointerException.
     */
    private Map<String, Collection<RemoteParticipantLogEntry>> cache = new ConcurrentHashMap<String, Collection<RemoteParticipantLogEntry>>();

    public void put(String coordinatorId, Collection<RemoteParticipantLogEntry> entries) {
        // Replaces any collection already stored for the same coordinator ID.
        cache.put(coordinatorId, entries);
    }

    public Collection<RemoteParticipantLogEntry> get(String coordinatorId) {
        return cache.get(coordinatorId);
    }

    public void remove(String coordinatorId) {
        cache.remove(coordinatorId);
    }

}
