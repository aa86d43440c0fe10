/*
 * Stand-in for the host (Jira's OfBiz entity engine): a condition of an entity query.
 */
package org.ofbiz.core.entity;

public abstract class EntityCondition {
}
