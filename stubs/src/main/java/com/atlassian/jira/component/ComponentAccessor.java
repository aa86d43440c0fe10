/*
 * Stand-in for the host (Jira): static access to the components of the registry.
 */
package com.atlassian.jira.component;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.CustomFieldManager;

public class ComponentAccessor {

    public static CustomFieldManager getCustomFieldManager() {
        return ComponentManager.getComponentInstanceOfType(CustomFieldManager.class);
    }
}
