/*
 * Stand-in for the host (Jira): a customfield-searcher module of a plug-in descriptor; it creates
 * a searcher for each field that uses it.
 */
package com.atlassian.jira.plugin.customfield;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;

public class CustomFieldSearcherModuleDescriptor {

    private final String completeKey;
    private final Class<? extends CustomFieldSearcher> moduleClass;

    public CustomFieldSearcherModuleDescriptor(String completeKey, Class<? extends CustomFieldSearcher> moduleClass) {
        this.completeKey = completeKey;
        this.moduleClass = moduleClass;
    }

    public String getCompleteKey() {
        return completeKey;
    }

    public CustomFieldSearcher getModule() {
        try {
            CustomFieldSearcher searcher = ComponentManager.create(moduleClass);
            searcher.init(this);
            return searcher;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
