package com.adventnet.servicedesk.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cached values, each registered against the tables it is read from. DataAccessUtil drops an
 * entry when one of its tables is added to or updated.
 */
public class CacheUtil {

    private static final Map<Object, Object> VALUES = new HashMap<>();
    private static final Map<Object, List<String>> TABLES = new HashMap<>();

    public static synchronized Object getFromCache(Object key) {
        return VALUES.get(key);
    }

    public static synchronized void addToCache(Object key, Object value, List<String> tableNames) {
        VALUES.put(key, value);
        TABLES.put(key, tableNames);
    }

    public static synchronized void removeForTable(String tableName) {
        for (Object key : new ArrayList<>(TABLES.keySet())) {
            if (TABLES.get(key).contains(tableName)) {
                TABLES.remove(key);
                VALUES.remove(key);
            }
        }
    }
}
