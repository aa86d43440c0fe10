/*
 * Stand-in for the host (Jira): the application property set, one for the whole host, held by the
 * served propertyset's memory implementation.
 */
package com.atlassian.jira.config.properties;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

public class PropertiesManager {

    private static final PropertySet propertySet = new MemoryPropertySet();

    static {
        propertySet.init(null, null);
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }
}
