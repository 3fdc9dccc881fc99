/*
 * Holds a token captured when accounting is switched to global, and on close passes that same
 * token to ThreadContextBindingManager._managedPop.
 */
package com.oracle.weblogic.rcm.framework.spiimpl;

import com.oracle.weblogic.rcm.framework.jdkinteg.ThreadContextBindingManager;
import com.oracle.weblogic.rcm.framework.spi.ManagedAccountingContext;

/**
 * ManagedAccountingContextImpl implements the ManagedAccountingContext
 *
 */
public class ManagedAccountingContextImpl implements ManagedAccountingContext {

    /**
     * Set once by the constructor; RCMResourceContextManagerImpl supplies the caller's partition
     * id here.
     */
    private final Object token;

    public ManagedAccountingContextImpl(Object token) {
        this.token = token;
    }

    public void close() {
        ThreadContextBindingManager._managedPop(token);
    }

    @Override
    public String toString() {
        return "ManagedAccountingContext [token=" + token + "]";
    }
}
