/*
 * Maps each key to a list of values and keeps keys in insertion order. put appends to the key's
 * list, and get returns that same stored list rather than a copy, so callers can change it in
 * place. The raw inner map means the K and V types are not checked on insert.
 */
package org.geometerplus.android.fbreader.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MultiValueMap<K,V>
{
    private Map map;

    public MultiValueMap()
    {
        map = new LinkedHashMap();
    }

    public void put(Object key, Object value)
    {
        List valueList = getOrCreateList(key);
        valueList.add(value);
    }

    public List<V> get(Object key)
    {
        return getOrCreateList(key);
    }

    public Set<K> keys()
    {
        return map.keySet();
    }

    /**
     * Creating the list on first access means even a get on an unseen key adds that key to keys().
     */
    private List getOrCreateList(Object key)
    {
        if (!map.containsKey(key))
        {
            List valueList = new ArrayList();
            map.put(key, valueList);
        }
        return (List)map.get(key);
    }
}
