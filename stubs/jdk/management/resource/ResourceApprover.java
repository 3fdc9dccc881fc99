/*
 * Stand-in for the approver of the JDK resource management API.
 */
package jdk.management.resource;

/** Asked before an amount is counted; returns the amount granted. */
public interface ResourceApprover {

    long request(ResourceMeter meter, long value, long amount, ResourceId id);
}
