/*
 * Stand-in for the meter of the JDK resource management API.
 */
package jdk.management.resource;

/**
 * Counts one type of resource: allocated is all that was asked, value all that was granted.
 */
public class ResourceMeter {

    private final ResourceType type;
    private final ResourceApprover approver;
    private long value;
    private long allocated;

    public ResourceMeter(ResourceType type, ResourceApprover approver) {
        this.type = type;
        this.approver = approver;
    }

    synchronized void charge(long amount, ResourceId id) {
        allocated += amount;
        value += approver == null ? amount : approver.request(this, value, amount, id);
    }

    public ResourceType getType() {
        return type;
    }

    public synchronized long getValue() {
        return value;
    }

    public synchronized long getAllocated() {
        return allocated;
    }
}
