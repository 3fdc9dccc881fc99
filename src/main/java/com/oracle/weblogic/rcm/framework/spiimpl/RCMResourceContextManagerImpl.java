/*
 * HK2 singleton service that hands out RCMResourceContextImpl views over a partition's cumulative
 * JDK resource context or the global one, building a new wrapper on each call. The accountAsGlobal
 * variants set global accounting on the thread, run the action, and unset it in finally.
 * setAccountingContextAsGlobal instead leaves it set and returns a ManagedAccountingContext whose
 * close passes the captured partition id to ThreadContextBindingManager._managedPop.
 */
package com.oracle.weblogic.rcm.framework.spiimpl;

import com.oracle.weblogic.rcm.framework.base.RCMHelper;
import com.oracle.weblogic.rcm.framework.jdkinteg.ResourceContextManager;
import com.oracle.weblogic.rcm.framework.jdkinteg.ThreadContextBindingManager;
import com.oracle.weblogic.rcm.framework.spi.ManagedAccountingContext;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceContext;
import com.oracle.weblogic.rcm.framework.spi.RCMResourceContextManager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.inject.Singleton;

import jdk.management.resource.ResourceContext;

import org.jvnet.hk2.annotations.Service;

import weblogic.invocation.ComponentInvocationContextManager;
import weblogic.invocation.PartitionTable;
import weblogic.utils.annotation.Secure;

@Service
@Singleton
@Secure
public class RCMResourceContextManagerImpl implements RCMResourceContextManager {

    public boolean isRCMEnabled() {
        return RCMHelper.isRcmEnabled();
    }

    public boolean isHeapRetainedMetricAvailable() {
        return RCMHelper.isHeapRetainedMetricAvailable();
    }

    /**
     * Returns null when the partition has no cumulative context yet, unlike
     * findOrCreateRCMResourceContext.
     */
    public RCMResourceContext getRCMResourceContext(String partitionName) {
        // The returned instance is not used; the call only runs ahead of the static lookup below.
        ResourceContextManager.getInstance();
        ResourceContext resourceContext = ResourceContextManager.getCumulativeResourceContext(partitionName);
        if (resourceContext == null)
            return null;
        return new RCMResourceContextImpl(resourceContext, partitionName);
    }

    public RCMResourceContext findOrCreateRCMResourceContext(String partitionName) {
        ResourceContextManager resCtxMgr = ResourceContextManager.getInstance();
        ResourceContext resourceContext = resCtxMgr.findOrCreateCumulativeResourceContext(partitionName);
        return new RCMResourceContextImpl(resourceContext, partitionName);
    }

    public RCMResourceContext getGlobalRCMResourceContext() {
        ResourceContextManager resCtxMgr = ResourceContextManager.getInstance();
        ResourceContext resourceContext = resCtxMgr.getGlobalJDKRMResourceContext();
        // Named after PartitionTable's global partition name, which also keys this context's
        // entries in the listener registry.
        return new RCMResourceContextImpl(resourceContext, PartitionTable.getInstance().getGlobalPartitionName());
    }

    /**
     * Any exception from the action is wrapped in ExecutionException while Errors pass through
     * unwrapped; on every exit path global accounting is unset.
     */
    public <T> T accountAsGlobal(Callable<T> action) throws ExecutionException {
        ThreadContextBindingManager.setAccountAsGlobal();
        try {
            return action.call();
        } catch (Exception e) {
            throw new ExecutionException(e);
        } finally {
            ThreadContextBindingManager.unsetAccountAsGlobal();
        }
    }

    /**
     * Same bracketing for a Runnable: only unchecked exceptions can arise here, and they come back
     * wrapped in ExecutionException.
     */
    public void accountAsGlobal(Runnable action) throws ExecutionException {
        ThreadContextBindingManager.setAccountAsGlobal();
        try {
            action.run();
        } catch (Exception e) {
            throw new ExecutionException(e);
        } finally {
            ThreadContextBindingManager.unsetAccountAsGlobal();
        }
    }

    public ManagedAccountingContext setAccountingContextAsGlobal() {
        // The token is the caller's partition id, read before global accounting is switched on.
        Object token = ComponentInvocationContextManager.getInstance().getCurrentComponentInvocationContext()
                .getPartitionId();
        ThreadContextBindingManager.setAccountAsGlobal();
        return new ManagedAccountingContextImpl(token);
    }
}
