/*
 * Stand-in for the host server's annotation that marks a service as secured.
 */
package weblogic.utils.annotation;

public @interface Secure {
}
