package com.oracle.weblogic.rcm.framework.jdkinteg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weblogic.invocation.ComponentInvocationContext;
import weblogic.invocation.ComponentInvocationContextManager;

/**
 * Binds the current thread to the global context for global accounting, which nests, and back to
 * a partition's context when the outermost global accounting ends.
 */
public class ThreadContextBindingManager {

    /**
     * Per thread, so global accounting on one thread does not change another thread's depth.
     */
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    /** Partition names by the ids that were current when global accounting was set. */
    private static final Map<Object, String> PARTITION_NAMES = new ConcurrentHashMap<>();

    public static void setAccountAsGlobal() {
        ComponentInvocationContext invocation =
                ComponentInvocationContextManager.getInstance().getCurrentComponentInvocationContext();
        // The same id overwrites its entry, so a token finds the partition current at set time
        // even if the invocation has changed since.
        PARTITION_NAMES.put(invocation.getPartitionId(), invocation.getPartitionName());
        DEPTH.set(DEPTH.get() + 1);
        ResourceContextManager.getInstance().getGlobalJDKRMResourceContext().bindThreadContext();
    }

    /** Back to the partition of the current invocation. */
    public static void unsetAccountAsGlobal() {
        // Uses the invocation current now, which may differ from the one at set time.
        pop(ComponentInvocationContextManager.getInstance().getCurrentComponentInvocationContext()
                .getPartitionName());
    }

    /** Back to the partition whose id the token is. */
    public static void _managedPop(Object token) {
        pop(PARTITION_NAMES.get(token));
    }

    private static void pop(String partitionName) {
        DEPTH.set(DEPTH.get() - 1);
        // Only the outermost end rebinds. An unknown token gives a null name, which the map
        // rejects with NullPointerException.
        if (DEPTH.get() == 0)
            ResourceContextManager.getInstance().findOrCreateCumulativeResourceContext(partitionName)
                    .bindThreadContext();
    }
}
