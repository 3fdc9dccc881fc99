/*
 * Stand-in for the host server's partition table.
 */
package weblogic.invocation;

public class PartitionTable {

    private static final PartitionTable INSTANCE = new PartitionTable();

    public static PartitionTable getInstance() {
        return INSTANCE;
    }

    public String getGlobalPartitionName() {
        return "GLOBAL";
    }
}
