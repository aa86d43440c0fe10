/*
 * Stand-in for the host (Jira's OfBiz entity engine): describes the stand-in's H2 database.
 */
package org.ofbiz.core.entity.config;

public class DatasourceInfo {

    public String getFieldTypeName() {
        return "h2";
    }

    public String getSchemaName() {
        return "PUBLIC";
    }
}
