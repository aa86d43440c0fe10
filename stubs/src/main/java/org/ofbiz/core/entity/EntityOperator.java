/*
 * Stand-in for the host (Jira's OfBiz entity engine): the operators of entity conditions.
 */
package org.ofbiz.core.entity;

public class EntityOperator {

    public static final EntityOperator IN = new EntityOperator("IN");
    public static final EntityOperator OR = new EntityOperator("OR");

    private final String code;

    private EntityOperator(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
