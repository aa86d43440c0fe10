/*
 * Returns the issues that carry any component of the project named by the single argument.
 * getValues checks the licence, then either reuses a cached literal list for the user and operand
 * or rebuilds it. To rebuild, it looks up the project, passes all its component names to
 * searchIssuesByComponents, turns each returned issue into a literal and caches the list. The
 * search runs through the search service as the querying user. validate checks the licence, the
 * permission, that there is exactly one argument, and that the project exists and is among the
 * mapped projects when any are set.
 */
package com.obsavan.function.issue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;
import com.obsavan.util.PropertyUtil;
import com.opensymphony.util.TextUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class ComponentsFromProjectFunction extends AbstractJqlFunction {
    private static final Logger LOG = Logger.getLogger(ComponentsFromProjectFunction.class);

    private final ProjectManager projectManager;

    private final SearchService searchService;

    private final JQLCacheManager cacheManager;

    private final ActiveObjects activeObjects;

    public ComponentsFromProjectFunction(ProjectManager projectManager, SearchService searchService, JQLCacheManager cacheManager,
                                         ActiveObjects activeObjects) {
        this.projectManager = projectManager;
        this.searchService = searchService;
        this.cacheManager = cacheManager;
        this.activeObjects = activeObjects;
    }

    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    @Override
    public List getValues(final QueryCreationContext queryCreationContext, final FunctionOperand operand, final TerminalClause terminalClause) {
        List queryLiterals = new LinkedList();
        if (LicenseUtils.isValid()) {
            // The key covers the user, the operand and the security-override flag, because search
            // results depend on who runs them.
            final JQLCacheKey jqlCacheKey = new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());
            final List cachedLiterals = (List) cacheManager.getElementFromCache(jqlCacheKey, getFunctionName(), activeObjects);

            // Cached literals are used only when caching is enabled for this function and an entry
            // exists.
            if (Helper.lookInCache(getFunctionName(), activeObjects) && cachedLiterals != null) {
                queryLiterals.addAll(cachedLiterals);
            } else {
                final List args = operand.getArgs();
                final User user = queryCreationContext.getUser();

                // The argument is read as a project key; the mapped-project check happens only in
                // validation, not here.
                final String projectKey = (String) args.get(0);
                final Project project = projectManager.getProjectObjByKey(projectKey);

                // An unknown key, or a project without components, leaves the list empty.
                if (project != null) {
                    final Collection components = project.getProjectComponents();

                    int size = components.size();

                    if (size > 0) {
                        try {
                            final List searchResults = searchIssuesByComponents(components, user);
                            for (Iterator iterator = searchResults.iterator(); iterator.hasNext();) {
                                final Issue issue = (Issue) iterator.next();
                                queryLiterals.add(new QueryLiteral(operand, issue.getId()));
                            }
                        } catch (SearchException e) {
                            // A failed search is passed on, so the cache call below is skipped.
                            LOG.error("Erro during search:" + e.getMessage(), e);
                            throw new RuntimeException(e);
                        }
                    }
                }
                // Empty results from an unknown project or a project with no components are cached
                // too.
                cacheManager.addToCache(jqlCacheKey, queryLiterals, getFunctionName(), activeObjects);

            }
        }
        return queryLiterals;
    }

    /**
     * Collects the names of all components into one array so that a single component clause
     * matches an issue holding any of them. The query has no project clause, so matching is by
     * component name alone.
     */
    private List searchIssuesByComponents(Collection components, User user) {
        JqlQueryBuilder builder;

        builder = JqlQueryBuilder.newBuilder();

        String[] componentNames = new String[components.size()];

        int index = 0;

        for (Iterator iterator = components.iterator(); iterator.hasNext();) {
            ProjectComponent component = (ProjectComponent) iterator.next();
            componentNames[index++] = component.getName();
        }

        builder.where().component(componentNames);

        final Query query = builder.buildQuery();

        // The unlimited pager filter returns every match rather than one page.
        return searchService.search(user, query, PagerFilter.getUnlimitedFilter()).getIssues();
    }

    @Override
    public MessageSet validate(final User user, final FunctionOperand operand, final TerminalClause terminalClause) {
        MessageSet messageSet = new MessageSetImpl();
        if (!LicenseUtils.isValid()) {
            messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else {
            if (!(Helper.isValidUser(user, getFunctionName(), activeObjects))) {
                messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
                return messageSet;
            }
            // validateNumberOfArgs returns a new message set that replaces the empty one and
            // requires exactly one argument; the project check runs only if the count is right.
            messageSet = validateNumberOfArgs(operand, 1);
            if (!messageSet.hasAnyErrors())
                validateProjectArgument(operand.getArgs().get(0), messageSet);

        }

        // Also reached when the licence is invalid, since this check sits outside the licence
        // branch; only the permission failure returns before it.
        if (PropertyUtil.getDisableWarnings().equals("No")) {
            List mappedProjectIds = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);

            if (mappedProjectIds.size() > 0)
                messageSet
                        .addWarningMessage("This function is restricted to selected projects. Please check with the administrators if you don't see the issues from desired projects");
        }

        return messageSet;
    }

    private void validateProjectArgument(String projectKey, MessageSet messageSet) {
        Project project = null;

        // A blank key skips the lookup and is reported the same way as an unknown project.
        if (TextUtils.stringSet(projectKey)) {
            project = projectManager.getProjectObjByKey(projectKey);
        }

        if (project == null) {
            messageSet.addErrorMessage("Invalid Project " + projectKey + " in " + getFunctionName());
        } else {
            List mappedProjectIds = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);

            // An empty mapped list allows every project; otherwise the project id must be in it.
            if (mappedProjectIds.size() > 0 && !(mappedProjectIds.contains(project.getId()))) {
                messageSet.addErrorMessage("The Project " + projectKey + " is not configured to use JQL Tricks Plugin");
            }
        }
    }
}
