// Stand-in for the query framework's update query.
package com.adventnet.ds.query;

import java.util.List;

public interface UpdateQuery {

    void setCriteria(Criteria criteria);

    void setUpdateColumn(String columnName, Object value);

    String getTableName();

    String getSQL();

    List<Object> getValues();
}
