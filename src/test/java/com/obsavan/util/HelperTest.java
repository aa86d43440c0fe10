/*
 * Exercises Helper's access, query and cache decisions over settings that PropertyUtil stores,
 * globally or per function through Active Objects. fred belongs to developers and mary to testers,
 * and a null user stands for an anonymous searcher. The results show that a function's own row,
 * when it has one, decides over the global setting.
 */
package com.obsavan.util;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.obsavan.TestHost;
import com.obsavan.entity.ProjectMappings;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HelperTest {

    private static final User FRED = new User("fred");
    private static final User MARY = new User("mary");
    private ActiveObjects ao;

    @Before
    public void start() throws Exception {
        TestHost.start("INSERT INTO cwd_user (user_name) VALUES ('fred'), ('mary')",
                "INSERT INTO cwd_group (group_name) VALUES ('developers'), ('testers')",
                "INSERT INTO cwd_membership (parent_name, child_name) VALUES ('developers', 'fred'), ('testers', 'mary')");
        ao = ComponentManager.getComponent(ActiveObjects.class);
    }

    @Test
    public void everyoneMayUseFunctionsWhenAllGroupsAreAllowed() {
        // With no groups configured, anyone may use a function, even without a user.
        assertTrue(Helper.isValidUser(FRED, "hasLinks", ao));
        assertTrue(Helper.isValidUser(null, "hasLinks", ao));
    }

    @Test
    public void globalGroupsAdmitTheirMembersOnly() {
        // #&&# separates group names; admins has no members here.
        PropertyUtil.setGroups("developers#&&#admins");

        assertTrue(Helper.isValidUser(FRED, "hasLinks", ao));
        assertFalse(Helper.isValidUser(MARY, "hasLinks", ao));
        assertFalse(Helper.isValidUser(null, "hasLinks", ao));
    }

    @Test
    public void functionGroupsTakePrecedenceOverGlobalGroups() {
        PropertyUtil.setGroups("developers");
        // JQLT_ALL as the projects means no restriction and -1 is the delay; only the testers
        // group may use hasLinks.
        PropertyUtil.saveFnConfig("hasLinks", "JQLT_ALL", "testers", -1, ao);

        assertTrue(Helper.isValidUser(MARY, "hasLinks", ao));
        assertFalse(Helper.isValidUser(FRED, "hasLinks", ao));
        assertFalse(Helper.isValidUser(null, "hasLinks", ao));
        // parent has no row, so the global developers setting still applies to it.
        assertTrue(Helper.isValidUser(FRED, "parent", ao));
    }

    @Test
    public void mappedProjectsAreAppendedToTheQuery() {
        PropertyUtil.saveFnConfig("parent", "10000#&&#10001", "JQLT_ALL", -1, ao);

        // Mapped project ids are joined with commas and ANDed onto the query; a function without a
        // mapping leaves it unchanged.
        assertEquals("type = Bug AND project in (10000,10001)", Helper.getModifiedQuery(new StringBuffer("type = Bug"), "parent", ao).toString());
        assertEquals("type = Bug", Helper.getModifiedQuery(new StringBuffer("type = Bug"), "subtask", ao).toString());
    }

    @Test
    public void lookInCacheFollowsFunctionThenGlobalDelay() {
        // A function delay of 0 turns the cache off, and 30 turns it on.
        PropertyUtil.saveFnConfig("parent", "JQLT_ALL", "JQLT_ALL", 0, ao);
        PropertyUtil.saveFnConfig("subtask", "JQLT_ALL", "JQLT_ALL", 30, ao);
        assertFalse(Helper.lookInCache("parent", ao));
        assertTrue(Helper.lookInCache("subtask", ao));

        // Without a row, hasLinks follows the global delay and caches by default. "0" turns the
        // cache off, and a value that is not a number turns it back on.
        assertTrue(Helper.lookInCache("hasLinks", ao));
        PropertyUtil.setCacheDelay("0");
        assertFalse(Helper.lookInCache("hasLinks", ao));
        PropertyUtil.setCacheDelay("soon");
        assertTrue(Helper.lookInCache("hasLinks", ao));
    }

    @Test
    public void savingFunctionConfigReplacesItsRow() {
        // Three saves for two functions leave two rows, because the second save for parent
        // replaces its first.
        PropertyUtil.saveFnConfig("parent", "10000", "developers", 30, ao);
        PropertyUtil.saveFnConfig("subtask", "JQLT_ALL", "JQLT_ALL", null, ao);
        PropertyUtil.saveFnConfig("parent", "10001", "JQLT_ALL", null, ao);

        assertEquals(2, ao.find(ProjectMappings.class).length);
        assertEquals(Arrays.asList(10001L), PropertyUtil.getMappedProjectIds("parent", ao));
        // JQLT_ALL groups read back as none, and a null delay reads back as -1.
        assertTrue(PropertyUtil.getFnGroups("parent", ao).isEmpty());
        assertEquals(Integer.valueOf(-1), PropertyUtil.getFnDelay("parent", ao));
    }
}
