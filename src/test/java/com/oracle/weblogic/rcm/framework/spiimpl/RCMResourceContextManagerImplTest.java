/*
 * JUnit tests of the looked-up manager that do the host's part: enter sets the invocation and
 * binds the thread, and charge meters CPU as the JVM would. Contexts live in static maps and the
 * thread binding is a ThreadLocal, so each test uses its own partition name and enters it before
 * charging. The global context is shared by all tests, so assertions on it compare against a value
 * read at the start. The listener records each event as a string in events for exact comparison.
 */
package com.oracle.weblogic.rcm.framework.spiimpl;

import static com.oracle.weblogic.rcm.framework.spi.RCMResourceType.*;
import static org.junit.Assert.*;

import com.oracle.weblogic.rcm.framework.core.RCMResourceContextExtension;
import com.oracle.weblogic.rcm.framework.jdkinteg.ResourceContextManager;
import com.oracle.weblogic.rcm.framework.spi.*;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import jdk.management.resource.*;

import org.junit.Test;

import weblogic.invocation.*;
import weblogic.server.GlobalServiceLocator;

public class RCMResourceContextManagerImplTest {

    /**
     * JUnit makes a new instance for each test, so events and listener start fresh while manager
     * stays the one singleton.
     */
    private final RCMResourceContextManager manager =
            GlobalServiceLocator.getServiceLocator().getService(RCMResourceContextManager.class);
    private final RCMResourceContext global = manager.getGlobalRCMResourceContext();
    private final List<String> events = new ArrayList<>();
    /**
     * Formats "type value limit accuracy", e.g. "THREAD_CPU 0 5 HIGH".
     */
    private final RCMResourceListener listener = event -> events.add(event.getMeter().getType() + " "
            + event.getValue() + " " + event.getLimit() + " " + event.getAccuracy());

    /** Does the host's part: sets the thread's invocation to the partition and binds it there. */
    private RCMResourceContext enter(String partition) {
        RCMResourceContext context = manager.findOrCreateRCMResourceContext(partition);
        // ResourceContext.charge counts nothing in a context with no meter of the type.
        context.findOrCreateRCMMeter(THREAD_CPU);
        ComponentInvocationContextManager.getInstance()
                .setCurrentComponentInvocationContext(new ComponentInvocationContext(partition + "-id", partition));
        ResourceContextManager.getCumulativeResourceContext(partition).bindThreadContext();
        return context;
    }

    private static void charge(long amount, ResourceId id) {
        ResourceContext.charge(ResourceType.THREAD_CPU, amount, id);
    }

    /**
     * findOrCreate rather than get, so a context without a meter reads 0 instead of failing on
     * null.
     */
    private static long cpu(RCMResourceContext context) {
        return context.findOrCreateRCMMeter(THREAD_CPU).getValue();
    }

    @Test
    public void hostLooksUpTheSingletonImpl() {
        assertTrue(manager instanceof RCMResourceContextManagerImpl);
        assertSame(manager, GlobalServiceLocator.getServiceLocator().getService(RCMResourceContextManager.class));
    }

    @Test
    public void flagsReportTheJvmState() {
        assertFalse(manager.isRCMEnabled() || manager.isHeapRetainedMetricAvailable());
        System.setProperty("ResourceManagement", "true");
        assertTrue(manager.isRCMEnabled());
        assertEquals(ManagementFactory.getGarbageCollectorMXBeans().stream()
                .anyMatch(collector -> collector.getName().startsWith("G1")), manager.isHeapRetainedMetricAvailable());
        System.clearProperty("ResourceManagement");
    }

    @Test
    public void partitionContextsAreCreatedAndFound() {
        // "contexts" must not be created by any other test.
        assertNull(manager.getRCMResourceContext("contexts"));
        manager.findOrCreateRCMResourceContext("contexts");
        assertNotNull(manager.getRCMResourceContext("contexts"));
        // The global context is expected without ever being created here.
        assertNotNull(manager.getRCMResourceContext("GLOBAL"));
    }

    @Test
    public void metersReadWhatBoundThreadsConsumed() {
        assertNull(manager.findOrCreateRCMResourceContext("meters").getRCMMeter(THREAD_CPU));
        RCMResourceContext context = enter("meters");
        charge(5, null);
        charge(7, null);
        // With no listener the request passes the amount through: 5 + 7 = 12 granted, and 12
        // allocated.
        assertEquals(12, context.getRCMMeter(THREAD_CPU).getValue());
        assertEquals(12, context.getRCMMeter(THREAD_CPU).getAllocated());
        // CPU_UTILIZATION has no JDK meter behind it; its meter is expected to read -1.
        assertEquals(-1, context.getRCMMeter(CPU_UTILIZATION).getValue());
    }

    @Test
    public void threadCpuListenerGetsEachCharge() {
        enter("events").addListener(THREAD_CPU, listener);
        charge(5, () -> ResourceAccuracy.HIGH);
        charge(7, null);
        // The value is the meter's value before each charge (0, then 5); the limit is the amount;
        // a null id gives NOT_APPLICABLE.
        assertEquals("[THREAD_CPU 0 5 HIGH, THREAD_CPU 5 7 NOT_APPLICABLE]", events.toString());
    }

    @Test
    public void cpuUtilizationListenerGetsPercentages() {
        enter("utilization").addListener(CPU_UTILIZATION, listener);
        // The domain starts from the fresh partition's CPU value of 0, so (0 + 0 - 0) * 100 /
        // (elapsed * processors) = 0. The event carries the utilization as value and 100 as limit.
        charge(0, null);
        // About 9.2e15 * 100 stays below Long.MAX_VALUE, and the quotient far exceeds 100, so it
        // is capped at 100.
        charge(Long.MAX_VALUE / 1000, null);
        assertEquals("[CPU_UTILIZATION 0 100 NOT_APPLICABLE, CPU_UTILIZATION 100 100 NOT_APPLICABLE]",
                events.toString());
    }

    @Test
    public void removedListenersGetNoEventsAndTheDomainGoesWithTheLast() {
        RCMResourceContext context = enter("remove");
        RCMResourceListener other = event -> { };
        context.addListener(THREAD_CPU, listener);
        context.addListener(CPU_UTILIZATION, listener);
        context.addListener(CPU_UTILIZATION, other);
        context.removeListener(THREAD_CPU, listener);
        context.removeListener(CPU_UTILIZATION, listener);
        charge(5, null);
        // The other CPU_UTILIZATION listener is still registered, but it records nothing.
        assertEquals(0, events.size());
        List<?> domains = ResourceContextManager.getInstance().getApprovers("remove", THREAD_CPU);
        assertEquals(1, domains.size());
        context.removeListener(CPU_UTILIZATION, other);
        assertEquals(0, domains.size());
    }

    @Test
    public void cleanupRemovesAllListenersOfThePartition() {
        RCMResourceContext context = enter("cleanup");
        context.addListener(THREAD_CPU, listener);
        context.addListener(CPU_UTILIZATION, listener);
        ((RCMResourceContextExtension) context).cleanupRegisteredListeners();
        charge(5, null);
        assertEquals(0, events.size());
    }

    @Test
    public void boundThreadsAreCounted() {
        RCMResourceContextExtension first = (RCMResourceContextExtension) enter("bound1");
        // Only live threads bound to the context are counted.
        assertEquals(1, first.boundThreadsCount());
        RCMResourceContextExtension second = (RCMResourceContextExtension) enter("bound2");
        // bindThreadContext took the thread out of bound1's set.
        assertEquals(0, first.boundThreadsCount());
        assertEquals(1, second.boundThreadsCount());
    }

    @Test
    public void accountAsGlobalChargesTheGlobalContextInsideTheActionAndRestoresTheThreadOnFailure() throws Exception {
        RCMResourceContext context = enter("global");
        long globalBefore = cpu(global);
        // The Callable overload returns the action's result unwrapped.
        assertEquals(5L, (long) manager.accountAsGlobal(() -> {
            charge(5, null);
            return 5L;
        }));
        manager.accountAsGlobal(() -> charge(6, null));
        charge(7, null);
        // 5 + 6 = 11 charged inside the actions; only the 7 reached the partition.
        assertEquals(globalBefore + 11, cpu(global));
        assertEquals(7, cpu(context));
        IllegalStateException failure = new IllegalStateException();
        // The same exception instance is expected as the cause.
        assertSame(failure, assertThrows(ExecutionException.class, () -> manager.accountAsGlobal(() -> {
            throw failure;
        })).getCause());
        charge(8, null);
        // 7 + 8 = 15 shows that the failed action still rebound the thread to its partition.
        assertEquals(15, cpu(context));
    }

    @Test
    public void managedAccountingIsGlobalUntilClosedThenBackToItsPartition() throws Exception {
        RCMResourceContext context = enter("managed");
        long globalBefore = cpu(global);
        try (ManagedAccountingContext accounting = manager.setAccountingContextAsGlobal()) {
            // Nested global accounting must not end the outer one on return, or the charge below
            // would miss the global meter.
            manager.accountAsGlobal(() -> { });
            charge(5, null);
            // Switches the invocation and binding before close; close is still expected to return
            // to "managed", the partition current when global accounting began.
            enter("managed-other");
        }
        charge(7, null);
        // Only the 5 charged before close reached the global meter.
        assertEquals(globalBefore + 5, cpu(global));
        assertEquals(7, cpu(context));
    }

    @Test
    public void listenerMistakesAreRefused() {
        RCMResourceContext context = enter("mistakes");
        context.addListener(THREAD_CPU, listener);
        // A null listener is refused as well.
        assertThrows(IllegalArgumentException.class, () -> context.addListener(THREAD_CPU, null));
        assertThrows(IllegalArgumentException.class, () -> context.addListener(THREAD_CPU, listener));
        assertThrows(IllegalArgumentException.class, () -> context.addListener(HEAP_RETAINED, listener));
        assertThrows(IllegalArgumentException.class, () -> context.removeListener(CPU_UTILIZATION, listener));
    }
}
