package com.atomikos.tcc;

import com.atomikos.icatch.HeurCommitException;
import com.atomikos.icatch.HeurRollbackException;

/**
 * The <i>Try-Confirm/Cancel</i> service offered by participants of TCC
 * transactions must implement this interface in order to be called back and
 * enforce the two phase commit protocol
 */

public interface TccService {
    /**
     * This method is called by TCC's transaction coordinator, when in the
     * prepare phase, all of depended participants have done their
     * <code>try</code> actions, The <i>try phase</i> is thus over and the
     * <i>confirm phase</i> can begin.
     *
     * @throws HeurRollbackException
     */
    public void confirm(String tid) throws HeurRollbackException, TccException;

    /**
     * This method is called by TCC's transaction coordinator, when in the
     * prepare phase, one of the depended participants had aborted its
     * <code>try</code> actions.
     *
     * @throws HeurCommitException
     */
    public void cancel(String tid) throws HeurCommitException, TccException;

    /**
     * This method is called by TCC's recovery service in order to recover
     * unfinished transactions after a crash. This method returns <code>true</code>
     * if this transaction was created by this service, <code>false</code>
     * otherwise
     */
    public boolean recover(String tid);
}
