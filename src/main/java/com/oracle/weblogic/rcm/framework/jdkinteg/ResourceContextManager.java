package com.oracle.weblogic.rcm.framework.jdkinteg;

import com.oracle.weblogic.rcm.framework.spi.RCMResourceType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jdk.management.resource.ResourceApprover;
import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceId;
import jdk.management.resource.ResourceMeter;
import jdk.management.resource.ResourceType;

import weblogic.invocation.PartitionTable;

/**
 * Holds the cumulative resource context of each partition, and the approvers of each partition
 * and resource type.
 */
public class ResourceContextManager {

    private static final Map<String, ResourceContext> CONTEXTS = new ConcurrentHashMap<>();
    /**
     * Must stay below CONTEXTS: the constructor puts the global context into CONTEXTS, which would
     * still be null if declared later.
     */
    private static final ResourceContextManager INSTANCE = new ResourceContextManager();

    private final Map<String, Map<RCMResourceType, List<RCMResourceApprover>>> approvers = new ConcurrentHashMap<>();

    /** The global context is there as soon as the manager is. */
    private ResourceContextManager() {
        getGlobalJDKRMResourceContext();
    }

    public static ResourceContextManager getInstance() {
        return INSTANCE;
    }

    public static ResourceContext getCumulativeResourceContext(String partitionName) {
        // Null for a partition never created; unlike findOrCreate, this adds nothing.
        return CONTEXTS.get(partitionName);
    }

    public ResourceContext findOrCreateCumulativeResourceContext(String partitionName) {
        return CONTEXTS.computeIfAbsent(partitionName, name -> new ResourceContext());
    }

    public ResourceContext getGlobalJDKRMResourceContext() {
        return findOrCreateCumulativeResourceContext(PartitionTable.getInstance().getGlobalPartitionName());
    }

    /**
     * Returns the context's meter of the type, created where missing. A new meter asks the approver
     * given, or for null the partition's approvers of the type, or with asksApprover false none.
     */
    public ResourceMeter createAndRegisterResourceMeterIfNecessary(String partitionName, ResourceContext context,
            ResourceType type, ResourceApprover approver, boolean asksApprover) {
        // With null, requests go through this manager's approvers for the partition; the JDK type
        // must have an RCMResourceType of the same name.
        if (approver == null) {
            RCMResourceType rcmType = RCMResourceType.valueOf(type.name());
            approver = (meter, value, amount, id) -> request(partitionName, rcmType, meter, value, amount, id);
        }
        // If the context already has a meter of the type, the new one is dropped and the existing
        // one, with its own approver, is returned.
        return context.addResourceMeter(new ResourceMeter(type, asksApprover ? approver : null));
    }

    /**
     * Asks the approvers of the partition and type in turn, each for what the one before granted.
     */
    public long request(String partitionName, RCMResourceType type, ResourceMeter meter, long value, long limit,
            ResourceId resourceId) {
        // An empty list grants the full limit. For example, asked 100, a first approver granting
        // 80 means the second is asked 80, against the same value.
        for (RCMResourceApprover approver : getApprovers(partitionName, type))
            limit = approver.request(type, meter, value, limit, resourceId);
        return limit;
    }

    public List<RCMResourceApprover> getApprovers(String partitionName, RCMResourceType type) {
        // A lookup alone leaves an empty list behind. Copy-on-write lets request iterate while
        // listeners are added or removed.
        return approvers.computeIfAbsent(partitionName, name -> new ConcurrentHashMap<>())
                .computeIfAbsent(type, key -> new CopyOnWriteArrayList<>());
    }

    public void addListener(String partitionName, RCMResourceType type, RCMResourceApprover approver) {
        getApprovers(partitionName, type).add(approver);
    }

    public void removeListener(String partitionName, RCMResourceType type, RCMResourceApprover approver) {
        // Removes one occurrence; an approver that is not in the list is ignored.
        getApprovers(partitionName, type).remove(approver);
    }
}
