// Stand-in for the persistence framework's row: column values of one table row, by column name.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Row {

    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public long getLong(String columnName) {
        return ((Number) values.get(columnName)).longValue();
    }
}
