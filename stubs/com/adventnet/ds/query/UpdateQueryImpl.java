// Stand-in for the query framework's update query: sets columns on one table's rows that match the
// criteria (all rows when there is none).
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class UpdateQueryImpl implements UpdateQuery {

    private final String tableName;
    private final Map<String, Object> updates = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public void setUpdateColumn(String columnName, Object value) {
        updates.put(columnName, value);
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public String getSQL() {
        StringJoiner set = new StringJoiner(", ");
        for (String columnName : updates.keySet()) {
            set.add(new Column(null, columnName).sql + " = ?");
        }
        return "UPDATE " + tableName + " SET " + set + Criteria.where(criteria);
    }

    @Override
    public List<Object> getValues() {
        List<Object> values = new ArrayList<>(updates.values());
        if (criteria != null) {
            values.addAll(criteria.values);
        }
        return values;
    }
}
