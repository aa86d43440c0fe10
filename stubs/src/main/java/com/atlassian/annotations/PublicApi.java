/*
 * Stand-in for the host (Jira): marks a type as public API.
 */
package com.atlassian.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface PublicApi {
}
