/*
 * Caches JQL function results in Ehcache caches and creates each cache the first time something is
 * added to it. Every call first works out the function's delay through PropertyUtil. A null
 * function name or a delay of -1 selects one shared base cache; any other name gets its own cache.
 * The delay serves as both time-to-live and time-to-idle, and reCreateCache swaps a cache for a
 * new empty one.
 */
package com.obsavan.cache;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.obsavan.util.PropertyUtil;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.ObjectExistsException;

public class JQLCacheManagerImpl implements JQLCacheManager {
    /**
     * CacheManager.create() returns the process-wide singleton, so every instance of this class
     * shares the same named caches.
     */
    private CacheManager cacheManager = CacheManager.create();
    private static final String baseCacheName = "com.obsavan.jqlCache";

    private Cache findCache(String fnName, ActiveObjects ao) {
        long delay = resolveDelay(fnName, ao);
        // A null name or a delay of -1 selects the shared base cache; otherwise the name is
        // suffixed, e.g. "com.obsavan.jqlCache.foo" for function foo.
        String cacheName = fnName == null || delay == -1 ? baseCacheName : baseCacheName + "." + fnName;
        return cacheManager.getCache(cacheName);
    }

    private Cache createCache(String fnName, ActiveObjects ao) {
        long delay = resolveDelay(fnName, ao);
        String cacheName = fnName == null || delay == -1 ? baseCacheName : baseCacheName + "." + fnName;
        // A function delay of -1 falls back to the global delay, so the shared base cache always
        // expires by the global setting.
        if (delay == -1) {
            delay = new Long(PropertyUtil.getCacheDelay());
        }
        // Holds at most 5000 entries in memory with no disk overflow and no eternal flag; the
        // delay is used as both TTL and TTI in seconds.
        Cache cache = new Cache(cacheName, 5000, false, false, delay, delay);
        try {
            cacheManager.addCache(cache);
        } catch (ObjectExistsException e) {
            Cache existing = findCache(fnName, ao);
            if (existing != null) {
                return existing;
            }
        }
        return cache;
    }

    private long resolveDelay(String fnName, ActiveObjects ao) {
        // Falls back to 120 seconds when the stored setting is not a number.
        long delay = 120L;
        try {
            if (fnName == null) {
                delay = new Long(PropertyUtil.getCacheDelay());
            } else {
                delay = PropertyUtil.getFnDelay(fnName, ao).intValue();
            }
        } catch (NumberFormatException ne) {
            // keep the default delay
        }
        return delay;
    }

    @Override
    public void addToCache(Object key, Object value, String fnName, ActiveObjects ao) {
        Cache cache = findCache(fnName, ao);
        if (cache == null) {
            cache = createCache(fnName, ao);
        }
        Element el = new Element(key, value);
        cache.put(el);
    }

    @Override
    public Object getElementFromCache(Object key, String fnName, ActiveObjects ao) {
        Cache cache = findCache(fnName, ao);
        if (cache != null) {
            // Scans every key with equals instead of a direct lookup, so a null key throws once
            // the cache holds any entry. The element can expire between getKeys and get, which is
            // why the null check follows.
            for (Object thiskey : cache.getKeys()) {
                if (key.equals(thiskey)) {
                    Element el = cache.get(thiskey);
                    return el != null ? el.getObjectValue() : null;
                }
            }
        }
        return null;
    }

    @Override
    public Cache reCreateCache(String fnName, ActiveObjects ao) {
        // The old cache is removed by name before createCache runs, so createCache registers a new
        // empty cache instead of hitting the name clash.
        Cache cache = findCache(fnName, ao);
        if (cache != null) {
            cacheManager.removeCache(cache.getName());
        }
        return createCache(fnName, ao);
    }
}
