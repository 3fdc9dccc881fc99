/*
 * Stand-in for the host server's component invocation context: the partition that an invocation
 * runs in.
 */
package weblogic.invocation;

public class ComponentInvocationContext {

    private final String partitionId;
    private final String partitionName;

    public ComponentInvocationContext(String partitionId, String partitionName) {
        this.partitionId = partitionId;
        this.partitionName = partitionName;
    }

    public String getPartitionId() {
        return partitionId;
    }

    public String getPartitionName() {
        return partitionName;
    }
}
