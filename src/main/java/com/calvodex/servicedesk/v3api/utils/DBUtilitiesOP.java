package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

public class DBUtilitiesOP {

    private static final DBUtilitiesOP INSTANCE = new DBUtilitiesOP();

    public static DBUtilitiesOP getInstance() {
        return INSTANCE;
    }

    /**
     * The given column (from 1) of the query's first row as a long; 0 when there is no row or the
     * value is null.
     */
    public long executeAndGetCountFromDB(SelectQuery query, int column) throws DataAccessException {
        Row row = DataAccessUtil.getInstance().get(query).getRow(query.getTableName());
        Object value = row == null ? null : row.get(row.getColumns().get(column - 1));
        return value == null ? 0 : ((Number) value).longValue();
    }
}
