/*
 * Stand-in for the host server's component invocation context manager: the current invocation of
 * each thread, which the host sets.
 */
package weblogic.invocation;

public class ComponentInvocationContextManager {

    private static final ComponentInvocationContextManager INSTANCE = new ComponentInvocationContextManager();

    /** A thread with no invocation set runs in the global partition. */
    private final ThreadLocal<ComponentInvocationContext> current = ThreadLocal.withInitial(
            () -> new ComponentInvocationContext("0", PartitionTable.getInstance().getGlobalPartitionName()));

    public static ComponentInvocationContextManager getInstance() {
        return INSTANCE;
    }

    public ComponentInvocationContext getCurrentComponentInvocationContext() {
        return current.get();
    }

    public void setCurrentComponentInvocationContext(ComponentInvocationContext context) {
        current.set(context);
    }
}
