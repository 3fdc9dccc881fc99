/*
 * Stand-in for the resource types of the JDK resource management API.
 */
package jdk.management.resource;

public enum ResourceType {
    THREAD_CPU, HEAP_RETAINED
}
