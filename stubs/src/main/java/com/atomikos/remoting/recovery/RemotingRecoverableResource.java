// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.remoting.recovery;

/**
 * The resource through which the core recovers remote participants from the given log.
 */
public class RemotingRecoverableResource {

    private final String name;
    private final RemotingRecoveryLog log;

    public RemotingRecoverableResource(String name, RemotingRecoveryLog log) {
        this.name = name;
        this.log = log;
    }

    public String getName() {
        return name;
    }

    public RemotingRecoveryLog getLog() {
        return log;
    }
}
