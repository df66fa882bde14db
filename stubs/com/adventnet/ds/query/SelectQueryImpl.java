// Stand-in for the query framework's select query: the selected columns (all when none are added)
// of one table's rows that match the criteria.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private final List<String> columns = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public void addSelectColumn(Column column) {
        columns.add(column.sql);
    }

    @Override
    public String getTableName() {
        return table.getTableName();
    }

    @Override
    public String getSQL() {
        return "SELECT " + (columns.isEmpty() ? "*" : String.join(", ", columns)) + " FROM " + getTableName() + Criteria.where(criteria);
    }

    @Override
    public List<Object> getValues() {
        return criteria == null ? List.of() : criteria.values;
    }
}
