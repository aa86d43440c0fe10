/*
 * Stand-in for the host (Jira): the base of custom field searchers, which keeps the searcher's
 * module.
 */
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

public abstract class AbstractInitializationCustomFieldSearcher implements CustomFieldSearcher {

    private CustomFieldSearcherModuleDescriptor descriptor;

    public void init(CustomFieldSearcherModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public CustomFieldSearcherModuleDescriptor getDescriptor() {
        return descriptor;
    }
}
