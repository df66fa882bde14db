// Stand-in for the query framework's column: the SQL for a column, or for an aggregate of it.
package com.adventnet.ds.query;

public class Column {

    final String sql;

    public Column(String tableName, String columnName) {
        this((tableName == null ? "" : tableName + ".") + "\"" + columnName + "\"");
    }

    private Column(String sql) {
        this.sql = sql;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    public Column maximum() {
        return new Column("MAX(" + sql + ")");
    }

    public Column count() {
        return new Column("COUNT(" + sql + ")");
    }
}
