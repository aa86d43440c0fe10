/*
 * Supplies a JQL function that takes one regular-expression argument and returns the ids of
 * project components whose names match it. Only components in projects the querying user may
 * browse are kept. getValues first tries a cached list keyed by user, operand and the
 * security-override flag. If none is used, it scans the components of the projects mapped to this
 * function name, or of every project when none are mapped, and caches the result even when it is
 * empty. validate checks the license, the user's right to run the function, the argument count and
 * the pattern, and stops at the first failure.
 */
package com.obsavan.function.component;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;
import com.obsavan.util.PropertyUtil;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ComponentMatchesFunction extends AbstractJqlFunction
{
    private final ProjectComponentManager componentManager;
    private final ProjectManager projectManager;

    private final PermissionManager permissionManager;
    private final JQLCacheManager cacheManager;
    private final ActiveObjects activeObjects;

    /**
     * Nothing is null-checked here, so a null dependency fails only when getValues or validate
     * reaches it.
     */
    public ComponentMatchesFunction(ProjectComponentManager componentManager, JQLCacheManager cacheManager, final ActiveObjects activeObjects, ProjectManager projectManager, PermissionManager permissionManager)
    {
        this.componentManager = componentManager;
        this.cacheManager = cacheManager;
        this.activeObjects = activeObjects;
        this.projectManager = projectManager;
        this.permissionManager = permissionManager;
    }

    @Override
    public JiraDataType getDataType()
    {
        return JiraDataTypes.COMPONENT;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments()
    {
        // validate demands exactly one argument, so one is the only count that passes.
        return 1;
    }

    @Override
    public List<QueryLiteral> getValues(QueryCreationContext context, FunctionOperand operand, TerminalClause clause)
    {
        // Stays empty and is returned as is when the license check fails, so an unlicensed query
        // yields no components rather than an error.
        List<QueryLiteral> components = new LinkedList<QueryLiteral>();
        if (LicenseUtils.isValid())
        {
            User user = context.getUser();


            // The key includes the user because results are filtered by that user's browse
            // permission, so two users with the same pattern do not share a list.
            JQLCacheKey key = new JQLCacheKey(user, operand, context.isSecurityOverriden());
            List<QueryLiteral> literals = (List<QueryLiteral>) cacheManager.getElementFromCache(key, getFunctionName(), activeObjects);
            // The cached list is used only when caching is enabled for this function name and an
            // entry exists. A null entry or disabled caching falls through to a fresh scan.
            if (Helper.lookInCache(getFunctionName(), activeObjects) && literals != null)
            {
                components.addAll(literals);
            }
            else
            {

                List<String> argVals = operand.getArgs();

                // Any argument count other than one leaves the list empty, and that empty list is
                // still cached below.
                if (argVals.size() == 1)
                {
                    String pattern = argVals.get(0);
                    if (TextUtils.stringSet(pattern))
                    {
                        // An empty mapping means no project limit, so every component is scanned.
                        // Otherwise only mapped projects count: ids [10000, 10001] give the union
                        // of those two projects' components.
                        List<Long> projectIds = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
                        List<ProjectComponent> allComponents = new ArrayList<ProjectComponent>();
                        if (projectIds.size() == 0)
                        {
                            allComponents.addAll(componentManager.findAll());
                        }
                        else
                        {
                            for (Long projectId : projectIds)
                            {
                                allComponents.addAll(componentManager.findAllForProject(projectId));
                            }
                        }


                        for (ProjectComponent component : allComponents)
                        {
                            // String.matches needs the whole name to match, so the pattern
                            // "Back.*" accepts "Backend" but not "Old Backend".
                            if (component.getName().matches(pattern))
                            {
                                // Browse permission is checked per component against its own
                                // project, for the user taken from the query context.
                                Project project = projectManager.getProjectObj(component.getProjectId());
                                if (permissionManager.hasPermission(Permissions.BROWSE, project, user))
                                {
                                    // The literal holds the component's Long id, not its name.
                                    components.add(new QueryLiteral(operand, component.getId()));
                                }
                            }
                        }
                    }
                }
                // Runs on every uncached path, including empty results, so a repeated query with
                // an unusable argument is also answered from the cache.
                cacheManager.addToCache(key, components, getFunctionName(), activeObjects);
            }
        }
        return components;
    }

    @Override
    public MessageSet validate(User user, FunctionOperand operand, TerminalClause clause)
    {
        // Each check returns early, so an unlicensed call reports only that message and the later
        // checks are skipped.
        if (!LicenseUtils.isValid())
        {
            MessageSet messages = new MessageSetImpl();
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
            return messages;
        }
        if (!Helper.isValidUser(user, getFunctionName(), activeObjects))
        {
            MessageSet messages = new MessageSetImpl();
            messages.addErrorMessage("You do not have the permission to execute this function. " +
                    "Please contact the Administrator for details");
            return messages;
        }

        // From here the MessageSet returned by the argument-count check is reused, so pattern
        // errors are added to it.
        MessageSet messages = validateNumberOfArgs(operand, 1);

        if (!messages.hasAnyErrors())
        {
            String pattern = operand.getArgs().get(0);

            if (!TextUtils.stringSet(pattern))
            {
                messages.addErrorMessage("The pattern in " + getFunctionName() + " cannot be empty");
            }
            else if (pattern.startsWith("*"))
            {
                // A leading '*' is caught before the general regex check, so the user gets the
                // '.*' hint instead of the generic invalid-regex message.
                messages.addErrorMessage("The regex pattern in " + getFunctionName() + " cannot start with '*'. Use '.*' instead.");
            }
            else if (!Helper.isValidRegex(pattern))
            {
                messages.addErrorMessage("The regex pattern in " + getFunctionName() + " is not a valid regular expression.");
            }
        }
        return messages;
    }


}
