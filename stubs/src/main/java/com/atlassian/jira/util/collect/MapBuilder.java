/*
 * Stand-in for the host (Jira): builds maps.
 */
package com.atlassian.jira.util.collect;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    public static <K, V> Map<K, V> build(K key, V value) {
        Map<K, V> map = new HashMap<K, V>();
        map.put(key, value);
        return map;
    }
}
