package com.obsavan.util;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.config.properties.PropertiesManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.obsavan.entity.ProjectMappings;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Utilities for properties of JQL Tricks
 *
 */
public class PropertyUtil {
    /**
     * These are the same literal and separator Helper keeps as its own copies to compare and split
     * getGroups(), so both pairs must stay equal.
     */
    private static final String allGroupsValue = "JQLT_ALL";
	// Properties
    private static PropertiesManager propertiesManager;

	private static final String defaultCacheDelay = "120";
	private static final String cacheDelayKey = "obsavan.jql.cache.delay";
	private static final String disableWarningsKey = "obsavan.jql.disable.warnings";
	private static final String groupsKey = "obsavan.jql.groups";
    private static final String groupSeparator = "#&&#";

    private static PropertySet getPropertySet() {
        // The manager is looked up on first use and kept in the static field for later calls.
        if (propertiesManager == null) {
            propertiesManager = ComponentManager.getComponent(PropertiesManager.class);
        }
        return propertiesManager.getPropertySet();
    }

	/**
	 * Get the cache delay property of JQL Tricks
	 * If the property is not set yet then the default value will be returned
	 */
	public static String getCacheDelay(){
        final PropertySet ps = getPropertySet();
        String cacheDelay = ps.getString(cacheDelayKey);
		// Both a missing and an empty value fall back to "120".
		if (StringUtils.isEmpty(cacheDelay)) cacheDelay = defaultCacheDelay;
		return cacheDelay;
	}

	/**
	 * Save the property to JIRA's PropertyManager
	 * @param value
	 */
	public static void setCacheDelay(final String value){
        final PropertySet ps = getPropertySet();
        // The value is stored unchecked; Helper.lookInCache treats a value that does not parse as
        // a number as caching enabled.
        ps.setString(cacheDelayKey, value);
	}

	/**
	 * Enabled or disable warnings
	 * @param value
	 */
	public static void setDisableWarnings(final String value){
        final PropertySet ps = getPropertySet();
        ps.setString(disableWarningsKey, value);
    }

    /**
	 * Get groups which are allowed to use JQL Tricks
     * @return
     */
    public static String getGroups(){
        final PropertySet ps = getPropertySet();
		// Only a missing value means all groups. A stored empty string stays empty and splits to
		// [""] in Helper, so it matches no user group.
		String allowedGroups = ps.getString(groupsKey);
		// If the groups property is not set, then return the value for all groups
		if (allowedGroups == null) allowedGroups = allGroupsValue;
		return allowedGroups;
	}

	/**
	 * Save groups which are allowed to use JQL Tricks
	 * @param value
	 */
	public static void setGroups(final String value) {
        final PropertySet ps = getPropertySet();
        ps.setString(groupsKey, value);
	}

    /**
	 * Return the list of groups allowed to use JQL Tricks
	 * @return
	 */
	public static List getMappedGroups() {
		final GroupManager groupManager = ComponentManager.getComponentInstanceOfType(GroupManager.class);
		final List mappedGroups = new ArrayList();
		String groups = getGroups();
		// An empty result here means no restriction, not that no group is allowed.
		if (!groups.equals(allGroupsValue)) {
			String[] groupNames = groups.split(groupSeparator);
			if (groupNames != null && groupNames.length > 0) {
				for (String gname : groupNames) {
					// Names that no longer resolve to a group are dropped silently.
					Group group = groupManager.getGroup(gname);
					if (group != null) mappedGroups.add(group);
				}
			}
		}
		return mappedGroups;
	}

    /**
	 * Get the ids of the projects mapped to the function
	 * @param fn - function name
	 * @return
	 */
	public static List getMappedProjectIds(String fn, ActiveObjects ao) {
		// Only the first row whose func equals fn is used. An empty list, from no row, null or
		// JQLT_ALL, means no project filter. Each part must parse as a long, or
		// NumberFormatException is thrown.
		final ProjectMappings[] projectMappings = ao.find(ProjectMappings.class);
		List projectIds = new ArrayList();
		if (projectMappings != null && projectMappings.length > 0) {
            for (ProjectMappings pm : projectMappings) {
				if(fn.equals(pm.getFunc())) {
					String projects = pm.getProjects();
					if (projects == null || projects.equals(allGroupsValue)) return projectIds;
					String[] projectArr = projects.split(groupSeparator);
					if (projectArr == null || projectArr.length <= 0) return projectIds;
					for (String project : projectArr) {
						projectIds.add(new Long(project));
					}
					return projectIds;
				}
			}
		}
		return projectIds;
	}

	/**
	 * Get the groups allowed for the function
	 * @param fn - function name
	 * @return
	 */
	public static List getFnGroups(String fn, ActiveObjects ao) {
		// An empty list makes Helper.isValidUser fall back to the global groups.
		final ProjectMappings[] projectMappings = ao.find(ProjectMappings.class);
		List groupNames = new ArrayList();
		if (projectMappings != null && projectMappings.length > 0) {
            for (ProjectMappings pm : projectMappings) {
				if(fn.equals(pm.getFunc())) {
					String groups = pm.getGroups();
					if (groups == null || groups.equals(allGroupsValue)) return groupNames;
					String[] gnames = groups.split(groupSeparator);
					if (gnames == null || gnames.length <= 0) return groupNames;
                    for (String gname : gnames) {
                        groupNames.add(gname);
                    }
					return groupNames;
				}
			}
		}
		return groupNames;
	}

	/**
	 * Get cache delay for the function
	 * @param fn
	 * @return
	 */
	public static Integer getFnDelay(String fn, ActiveObjects ao) {
		final ProjectMappings[] projectMappings = ao.find(ProjectMappings.class);
		if (projectMappings != null && projectMappings.length > 0) {
            for (ProjectMappings pm : projectMappings) {
				if(fn.equals(pm.getFunc())) {
					// No row and a null delay both give -1, which means the global delay.
					return pm.getDelay() == null ? -1 : pm.getDelay();
				}
			}
		} // Else the cache delay is the global one
		return -1;
	}

	/**
	 * Save or update project field configuration
	 * @param fn - function name
	 * @param projects - allowed projects(JQLT_ALL if no filter)
	 * @param groups - allowed groups(JQLT_ALL if no filter)
	 * @param cdelay - cache delay
	 */
	public static void saveFnConfig(String fn, String projects, String groups, Integer cdelay, ActiveObjects ao) {
		// At most one existing row for fn is deleted before the replacement is created.
		final ProjectMappings[] projectMappings = ao.find(ProjectMappings.class);
        for (ProjectMappings pm : projectMappings) {
            if (pm == null || !fn.equals(pm.getFunc())) continue;
			ao.delete(pm);
			break;
		}
		ProjectMappings projectMapping = ao.create(ProjectMappings.class);
		projectMapping.setFunc(fn);
		projectMapping.setProjects(projects);
		projectMapping.setGroups(groups);
		// A null cdelay reads back as -1 through getFnDelay, while 0 disables caching for the
		// function.
		projectMapping.setDelay(cdelay);
		projectMapping.save();
	}

	/**
	 * Return disable warnings property value
	 */
	public static String getDisableWarnings(){
        final PropertySet ps = getPropertySet();
        String disableWarnings = ps.getString(disableWarningsKey);
		// A missing or empty value falls back to "No".
		if (StringUtils.isEmpty(disableWarnings)) disableWarnings = "No";
		return disableWarnings;
	}
}
