/*
 * Stand-in for the resource id of the JDK resource management API.
 */
package jdk.management.resource;

public interface ResourceId {

    ResourceAccuracy getAccuracy();
}
