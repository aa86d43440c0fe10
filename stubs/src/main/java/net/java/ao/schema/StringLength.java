/*
 * Stand-in for the host (Jira's Active Objects): the column length annotation that the served
 * activeobjects 0.8.2 lacks. The stand-in ActiveObjects reads it when it creates an entity's table.
 */
package net.java.ao.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StringLength {
    int UNLIMITED = -1;

    int value();
}
