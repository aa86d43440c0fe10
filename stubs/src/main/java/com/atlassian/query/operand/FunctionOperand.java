/*
 * Stand-in for the host (Jira's query model): a function call in a JQL clause, its name and its
 * arguments. Two operands are equal when both are, which the plug-in's cache keys rest on.
 */
package com.atlassian.query.operand;

import java.util.List;

public class FunctionOperand {

    private final String name;
    private final List<String> args;

    public FunctionOperand(String name, List<String> args) {
        this.name = name;
        this.args = args;
    }

    public String getName() {
        return name;
    }

    public List<String> getArgs() {
        return args;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FunctionOperand && name.equals(((FunctionOperand) o).name) && args.equals(((FunctionOperand) o).args);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + args.hashCode();
    }

    @Override
    public String toString() {
        return name + args;
    }
}
