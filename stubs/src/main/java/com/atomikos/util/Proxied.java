// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a DynamicProxySupport subclass that its proxy runs instead of the delegate's.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Proxied {
}
