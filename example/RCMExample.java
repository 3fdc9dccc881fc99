/*
 * The start: does the host server's part (looks the service up, sets the thread's invocation,
 * binds the thread to its partition's context, charges CPU time as the JVM would) and runs each job.
 */
import static com.oracle.weblogic.rcm.framework.spi.RCMResourceType.*;

import com.oracle.weblogic.rcm.framework.core.RCMResourceContextExtension;
import com.oracle.weblogic.rcm.framework.jdkinteg.ResourceContextManager;
import com.oracle.weblogic.rcm.framework.spi.*;

import java.util.concurrent.ExecutionException;

import jdk.management.resource.*;

import weblogic.invocation.*;
import weblogic.server.GlobalServiceLocator;

/**
 * Prints numbered steps; later steps rely on the partitions that the loop has created and bound,
 * and on the thread's last binding.
 */
public class RCMExample {

    /**
     * Index 0 names the global partition: the loop starts at 1 and so skips it, but charge and cpu
     * scan all three entries, index 0 included.
     */
    private static final String[] PARTITIONS = {"GLOBAL", "partitionA", "partitionB"};
    /**
     * Step 1 compares this lookup with a second one to show whether the locator returns one shared
     * instance.
     */
    private static final RCMResourceContextManager manager =
            GlobalServiceLocator.getServiceLocator().getService(RCMResourceContextManager.class);

    public static void main(String[] args) throws Exception {
        System.out.println("1. looked up " + manager + ", the same again: "
                + (manager == GlobalServiceLocator.getServiceLocator().getService(RCMResourceContextManager.class))
                + "\n2. RCM enabled: " + manager.isRCMEnabled() + ", heap retained metric: "
                + manager.isHeapRetainedMetricAvailable());
        // Without this meter, cpu("GLOBAL") stays 0 and ResourceContext.charge finds no meter
        // there, so charges to the global context in steps 10 and 11 would be reported as "none".
        manager.getGlobalRCMResourceContext().findOrCreateRCMMeter(THREAD_CPU);
        for (int i = 1; i < PARTITIONS.length; i++) {
            String partition = PARTITIONS[i];
            System.out.print("== " + partition + "\n3. context before creation: " + manager.getRCMResourceContext(partition));
            RCMResourceContext context = manager.findOrCreateRCMResourceContext(partition);
            System.out.println(", found after: " + (manager.getRCMResourceContext(partition) != null)
                    + "\n4. THREAD_CPU meter before creation: " + context.getRCMMeter(THREAD_CPU));
            RCMResourceMeter meter = context.findOrCreateRCMMeter(THREAD_CPU);
            // Must follow findOrCreateRCMResourceContext, because enter reads the cumulative
            // context with a plain map get and binds the thread to the result.
            enter(partition);
            // 1000 for partitionA, 2000 for partitionB; with no listener yet, the value is
            // expected to equal the amount allocated.
            charge(1000 * i, null);
            System.out.println("4. THREAD_CPU value " + meter.getValue() + ", allocated " + meter.getAllocated()
                    + "; CPU_UTILIZATION value " + context.findOrCreateRCMMeter(CPU_UTILIZATION).getValue());
            RCMResourceListener cpuListener = event -> System.out.println("5./6. event " + event.getMeter().getType()
                    + " value=" + event.getValue() + " limit=" + event.getLimit() + " accuracy=" + event.getAccuracy());
            context.addListener(THREAD_CPU, cpuListener);
            // The event carries the meter's value before the charge and the amount as limit: for
            // partitionA, value 1000, limit 300, accuracy HIGH.
            charge(300 * i, () -> ResourceAccuracy.HIGH);
            // Here value is 1300 and limit 400; a null id reports accuracy NOT_APPLICABLE.
            charge(400 * i, null);
            // Each misuse is expected to throw IllegalArgumentException: the same listener added
            // twice, HEAP_RETAINED, and removal where it was never added. The catch is inside the
            // loop, so every case runs.
            for (Runnable mistake : new Runnable[] {() -> context.addListener(THREAD_CPU, cpuListener),
                    () -> context.addListener(HEAP_RETAINED, cpuListener),
                    () -> context.removeListener(CPU_UTILIZATION, cpuListener)})
                try {
                    mistake.run();
                } catch (IllegalArgumentException e) {
                    System.out.println("refused: " + e.getMessage());
                }
            context.addListener(CPU_UTILIZATION, cpuListener);
            charge(50_000 * i, () -> ResourceAccuracy.MEDIUM);
            // (value + limit) * 100 is about 9.2e17, below Long.MAX_VALUE, so it does not
            // overflow; divided by the elapsed nanoseconds times the processors, it stays far
            // above 100 and is capped at 100.
            charge(Long.MAX_VALUE / 1000, null);
            context.removeListener(THREAD_CPU, cpuListener);
            System.out.println("7. THREAD_CPU listener removed, charging (only a CPU_UTILIZATION event follows):");
            charge(500, null);
            ((RCMResourceContextExtension) context).cleanupRegisteredListeners();
            System.out.println("8. listeners cleaned up, charging (no event follows):");
            charge(600, null);
            // The main thread is bound here, and bindThreadContext removed it from the previous
            // partition's set.
            System.out.println("9. threads bound: " + ((RCMResourceContextExtension) context).boundThreadsCount());
        }
        enter(PARTITIONS[1]);
        // Concatenation runs left to right, so the inner charge runs inside global accounting and
        // the second charge runs after the thread is rebound to partitionA.
        System.out.println("10. accountAsGlobal (Callable) charged to " + manager.accountAsGlobal(() -> charge(10, null))
                + ", after it to " + charge(10, null));
        manager.accountAsGlobal(() -> System.out.println("10. accountAsGlobal (Runnable) charged to " + charge(10, null)));
        try {
            manager.accountAsGlobal(() -> {
                throw new IllegalStateException("action failed");
            });
        } catch (ExecutionException e) {
            System.out.println("10. " + e + "; after it charged to " + charge(10, null));
        }
        enter(PARTITIONS[2]);
        // close ends the global accounting and declares no checked exception, so no catch is
        // needed.
        try (ManagedAccountingContext accounting = manager.setAccountingContextAsGlobal()) {
            System.out.println("11. setAccountingContextAsGlobal charged to " + charge(10, null));
        }
        System.out.println("11. after close charged to " + charge(10, null));
    }

    /** Sets the thread's invocation to the partition and binds the thread to its context. */
    private static void enter(String partition) {
        ComponentInvocationContextManager.getInstance()
                .setCurrentComponentInvocationContext(new ComponentInvocationContext(partition + "-id", partition));
        ResourceContextManager.getCumulativeResourceContext(partition).bindThreadContext();
    }

    /** Charges CPU time as the JVM would; returns the partition whose meter counted it. */
    private static String charge(long amount, ResourceId id) {
        // Snapshots every partition's THREAD_CPU value, charges, then returns the first partition
        // in PARTITIONS order whose value changed.
        long[] before = new long[PARTITIONS.length];
        for (int i = 0; i < before.length; i++)
            before[i] = cpu(PARTITIONS[i]);
        ResourceContext.charge(ResourceType.THREAD_CPU, amount, id);
        for (int i = 0; i < before.length; i++)
            if (cpu(PARTITIONS[i]) != before[i])
                return PARTITIONS[i];
        // Reached when the bound context has no THREAD_CPU meter or the amount granted is zero.
        return "none";
    }

    /**
     * A missing context or meter reads 0, the same as an empty meter.
     */
    private static long cpu(String partition) {
        RCMResourceContext context = manager.getRCMResourceContext(partition);
        RCMResourceMeter meter = context == null ? null : context.getRCMMeter(THREAD_CPU);
        return meter == null ? 0 : meter.getValue();
    }
}
