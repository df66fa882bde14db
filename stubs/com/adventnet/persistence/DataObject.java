// Stand-in for the persistence framework's data object: rows grouped by table.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataObject {

    private final Map<String, List<Row>> rows = new LinkedHashMap<>();

    public void addRow(Row row) throws DataAccessException {
        rows.computeIfAbsent(row.getTableName(), tableName -> new ArrayList<>()).add(row);
    }

    public Set<String> getTableNames() {
        return rows.keySet();
    }

    public Iterator<Row> getRows(String tableName) {
        return rows.getOrDefault(tableName, List.of()).iterator();
    }

    public Row getRow(String tableName) {
        Iterator<Row> tableRows = getRows(tableName);
        return tableRows.hasNext() ? tableRows.next() : null;
    }

    public int size(String tableName) {
        return rows.getOrDefault(tableName, List.of()).size();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }
}
