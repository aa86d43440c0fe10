/*
 * Saves the project, group and delay settings for the function named by functionNames, then
 * rebuilds that function's cache. The project and group selections are joined with a separator
 * into strings, and an empty selection becomes "JQLT_ALL". PropertyUtil stores them with the
 * parsed delay through ActiveObjects. The getters give the page its choices and each function's
 * stored settings.
 */
package com.obsavan.action;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.util.JQLConstants;
import com.obsavan.util.PropertyUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class JQLTricksFnConfig extends JiraWebActionSupport
{

    private final GroupManager   groupManager;

    private final ActiveObjects  activeObjects;

    private final JQLCacheManager cacheManager;
    
    private final ProjectManager projectManager;

    /**
     * Same separator that JQLTricksConfig uses for the global group mapping.
     */
    private final static String  groupDelimiter = "#&&#";

    /**
     * Names the function being configured; it is passed both to the save and to the cache rebuild.
     */
    private String               functionNames;

   
    private String [] functionProjects;
    
    private String [] functionGroups;
    
    /**
     * Raw form text; blank becomes -1 before parsing.
     */
    private String functionDelay;
    
    private boolean              configSaved;

    public JQLTricksFnConfig(GroupManager groupManager, ActiveObjects activeObjects, ProjectManager projectManager, JQLCacheManager cacheManager)
    {
        super();
        this.groupManager = groupManager;
        this.activeObjects = activeObjects;
        this.projectManager = projectManager;
        this.cacheManager = cacheManager;
       

    }

    public String doSaveFnConfig()
    {
        
        try{
        // Null, empty or whitespace-only input becomes "-1", so only text such as "5m" or " 5"
        // reaches the NumberFormatException path.
        if (StringUtils.isBlank(functionDelay))
            functionDelay="-1";
        Integer delay = new Integer(functionDelay);
        // Both selections go through the same joiner, so an empty one is stored as "JQLT_ALL".
        String projectsJoined = joinWithDelimiter(functionProjects);
        String groupsJoined = joinWithDelimiter(functionGroups);
        PropertyUtil.saveFnConfig(getFunctionNames(), projectsJoined, groupsJoined, delay, activeObjects);
        // Runs only after the save, and only for this function's name.
        cacheManager.reCreateCache( getFunctionNames(),activeObjects);
        configSaved = true;
        return "success";
        }
        catch(NumberFormatException ne){
            // Nothing has been stored at this point, and configSaved stays false.
            addErrorMessage("Ivalid function delay specified ");
            return "error";
        }

    }

    /**
     * Null or empty input gives "JQLT_ALL". Otherwise the values are joined with no trailing
     * separator, e.g. {"10000","10001"} gives "10000#&&#10001". A value that itself contains the
     * separator cannot be told apart after joining.
     */
    private String joinWithDelimiter(String [] values){
        String joined = "JQLT_ALL";
        if ((values != null) && (values.length > 0))
        {
            StringBuffer buff = new StringBuffer("");
            int cntr = 0;
            for (String value : values)
            {
                buff.append(value);
                if (cntr < values.length - 1)
                    buff.append(groupDelimiter);
                cntr++;
            }
            joined = buff.toString();
        }
        return joined;
        
    }
    
    public Collection getGroups()
    {
        return groupManager.getAllGroups();
    }

    public List getProjects()
    {
        return projectManager.getProjectObjects();
    }

    public String[] getFunctions()
    {
        String[] funcs = JQLConstants.FUNCTIONS;
        // The constant array itself is sorted in place and returned.
        Arrays.sort(funcs);
        return funcs;
    }
    
    public List getMappedProjectIds(String functionName)
    {
        return PropertyUtil.getMappedProjectIds(functionName, activeObjects);
    }
    
    public List getFnGroups(String functionName)
    {
        return PropertyUtil.getFnGroups(functionName, activeObjects);
    }
    
    public String getFnDelay(String functionName){
        return PropertyUtil.getFnDelay(functionName, activeObjects).toString();
    }

    public String getFunctionNames()
    {
        return functionNames;
    }

    public void setFunctionNames(String functionNames)
    {
        this.functionNames = functionNames;
    }

    public String[] getFunctionProjects()
    {
        return functionProjects;
    }

    public void setFunctionProjects(String[] functionProjects)
    {
        this.functionProjects = functionProjects;
    }

    public String[] getFunctionGroups()
    {
        return functionGroups;
    }

    public void setFunctionGroups(String[] functionGroups)
    {
        this.functionGroups = functionGroups;
    }

    public String getFunctionDelay()
    {
        return functionDelay;
    }

    public void setFunctionDelay(String functionDelay)
    {
        this.functionDelay = functionDelay;
    }

    public boolean isConfigSaved()
    {
        return configSaved;
    }

    public void setConfigSaved(boolean configSaved)
    {
        this.configSaved = configSaved;
    }
    
}
