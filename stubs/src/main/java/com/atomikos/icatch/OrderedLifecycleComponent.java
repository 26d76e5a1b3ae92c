// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.icatch;

public interface OrderedLifecycleComponent {

    void init() throws Exception;

    void close() throws Exception;
}
