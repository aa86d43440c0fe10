/*
 * Stand-in for the host (Jira): shows numbers of number fields, without a needless ".0".
 */
package com.atlassian.jira.issue.customfields.converters;

import java.math.BigDecimal;

public class DoubleConverter {

    public String getString(Double value) {
        return value == null ? "" : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
