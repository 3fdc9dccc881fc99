/*
 * Stand-in for the resource context of the JDK resource management API and, in charge, for the
 * JVM's own metering.
 */
package jdk.management.resource;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * The meters, one per type, of what the threads bound to this context consume.
 */
public class ResourceContext {

    private static final ThreadLocal<ResourceContext> BOUND = new ThreadLocal<>();

    private final Map<ResourceType, ResourceMeter> meters = new ConcurrentHashMap<>();
    private final Set<Thread> threads = ConcurrentHashMap.newKeySet();

    /**
     * Charges the amount, as the JVM does, to the meter of the type, if any, in the context that
     * the current thread is bound to.
     */
    public static void charge(ResourceType type, long amount, ResourceId id) {
        ResourceContext context = BOUND.get();
        ResourceMeter meter = context == null ? null : context.getMeter(type);
        if (meter != null)
            meter.charge(amount, id);
    }

    /** Binds the current thread to this context instead of the one it was bound to. */
    public void bindThreadContext() {
        ResourceContext previous = BOUND.get();
        if (previous != null)
            previous.threads.remove(Thread.currentThread());
        threads.add(Thread.currentThread());
        BOUND.set(this);
    }

    /** The live threads bound to this context. */
    public Stream<Thread> boundThreads() {
        return threads.stream().filter(Thread::isAlive);
    }

    public ResourceMeter getMeter(ResourceType type) {
        return meters.get(type);
    }

    /** Adds the meter unless one of its type is there; returns the one that stays. */
    public ResourceMeter addResourceMeter(ResourceMeter meter) {
        ResourceMeter present = meters.putIfAbsent(meter.getType(), meter);
        return present == null ? meter : present;
    }

    public void removeResourceMeter(ResourceMeter meter) {
        meters.remove(meter.getType(), meter);
    }

    public Stream<ResourceMeter> meters() {
        return meters.values().stream();
    }
}
