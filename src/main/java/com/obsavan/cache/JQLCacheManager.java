package com.obsavan.cache;

import com.atlassian.activeobjects.external.ActiveObjects;

import net.sf.ehcache.Cache;

/**
 * Caches the results of the JQL Tricks functions, one cache per function name.
 */
public interface JQLCacheManager {

    void addToCache(Object key, Object value, String fnName, ActiveObjects ao);

    Object getElementFromCache(Object key, String fnName, ActiveObjects ao);

    Cache reCreateCache(String fnName, ActiveObjects ao);
}
