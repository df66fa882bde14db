// Stand-in for the query framework's select query.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void setCriteria(Criteria criteria);

    void addSelectColumn(Column column);

    String getTableName();

    String getSQL();

    List<Object> getValues();
}
