package com.atomikos.tcc;

/**
 * This Interface is used by the TCC's participants to get connected to TCC TM
 */

public interface TccServiceManager {

    /**
     * After a crash, recover(tid) tells whether the transaction was created by this service.
     */
    public void registerForRecovery(TccService tccService);

    public void deregisterForRecovery(TccService tccService);

    public String register(TccService tccService, long timeout);

    public void completed(String tid);

    public void failed(String tid);

    public void suspend(String tid);

    public void resume(String tid);

}
