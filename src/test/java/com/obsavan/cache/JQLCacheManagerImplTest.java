/*
 * Checks the function-result cache through the manager the host provides, and looks into Ehcache's
 * singleton CacheManager to see which named cache holds each entry and with what time to live. A
 * function with its own saved delay gets a cache of its own, while the rest share
 * com.obsavan.jqlCache.
 */
package com.obsavan.cache;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.TestHost;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.util.PropertyUtil;

import java.util.Arrays;

import net.sf.ehcache.CacheManager;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class JQLCacheManagerImplTest {

    private JQLCacheManager cacheManager;
    private ActiveObjects ao;

    @Before
    public void start() throws Exception {
        TestHost.start();
        cacheManager = ComponentManager.getComponent(JQLCacheManager.class);
        ao = ComponentManager.getComponent(ActiveObjects.class);
    }

    /**
     * A null user gives an anonymous key; the function name is fixed, so keys differ only in user
     * and arguments.
     */
    private static JQLCacheKey key(String user, String... args) {
        return new JQLCacheKey(user == null ? null : new User(user), new FunctionOperand("hasLinks", Arrays.asList(args)), false);
    }

    @Test
    public void valueAddedComesBackForAnEqualKeyOnly() {
        cacheManager.addToCache(key("fred", "2"), "fred's links", "hasLinks", ao);
        cacheManager.addToCache(key(null, "2"), "anonymous links", "hasLinks", ao);

        assertEquals("fred's links", cacheManager.getElementFromCache(key("fred", "2"), "hasLinks", ao));
        assertEquals("anonymous links", cacheManager.getElementFromCache(key(null, "2"), "hasLinks", ao));
        // mary's key differs from fred's only in its user, and the last key only in its argument,
        // so both miss.
        assertNull(cacheManager.getElementFromCache(key("mary", "2"), "hasLinks", ao));
        assertNull(cacheManager.getElementFromCache(key("fred", "3"), "hasLinks", ao));
    }

    @Test
    public void anEqualKeyReplacesTheValueCachedUnderIt() {
        cacheManager.addToCache(key("fred", "2"), "old links", "hasLinks", ao);
        cacheManager.addToCache(key("fred", "2"), "new links", "hasLinks", ao);

        assertEquals("new links", cacheManager.getElementFromCache(key("fred", "2"), "hasLinks", ao));
        // Replacing the value leaves one entry, not two.
        assertEquals(1, CacheManager.create().getCache("com.obsavan.jqlCache").getSize());
    }

    @Test
    public void functionDelayPicksItsCache() {
        // Saving a 30-second delay for hasLinks gives it a cache of its own; parent has no saved
        // settings and falls back to the shared cache with the default 120 seconds.
        PropertyUtil.saveFnConfig("hasLinks", "JQLT_ALL", "JQLT_ALL", 30, ao);
        cacheManager.addToCache(key("fred"), "own", "hasLinks", ao);
        cacheManager.addToCache(key("fred"), "global", "parent", ao);

        CacheManager ehcache = CacheManager.create();
        assertEquals(30, ehcache.getCache("com.obsavan.jqlCache.hasLinks").getCacheConfiguration().getTimeToLiveSeconds());
        assertEquals(1, ehcache.getCache("com.obsavan.jqlCache.hasLinks").getSize());
        assertEquals(120, ehcache.getCache("com.obsavan.jqlCache").getCacheConfiguration().getTimeToLiveSeconds());
        assertEquals(1, ehcache.getCache("com.obsavan.jqlCache").getSize());
    }

    @Test
    public void reCreateCacheEmptiesIt() {
        cacheManager.addToCache(key("fred"), "value", "hasLinks", ao);
        PropertyUtil.setCacheDelay("60");

        // A null function name rebuilds the shared cache with the 60 seconds just saved; hasLinks
        // has no settings in this test, so its entry was in that cache and is gone.
        cacheManager.reCreateCache(null, null);

        assertNull(cacheManager.getElementFromCache(key("fred"), "hasLinks", ao));
        assertEquals(60, CacheManager.create().getCache("com.obsavan.jqlCache").getCacheConfiguration().getTimeToLiveSeconds());
    }
}
