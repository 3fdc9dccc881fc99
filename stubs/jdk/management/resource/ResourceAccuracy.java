/*
 * Stand-in for the accuracy levels of the JDK resource management API.
 */
package jdk.management.resource;

public enum ResourceAccuracy {
    LOW, MEDIUM, HIGH, HIGHEST
}
