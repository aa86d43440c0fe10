/*
 * Stand-in for the host (Jira): marks a type as a public service provider interface.
 */
package com.atlassian.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface PublicSpi {
}
