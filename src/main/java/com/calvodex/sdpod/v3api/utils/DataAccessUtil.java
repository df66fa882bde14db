/*
 * Runs the module's table reads and writes as JDBC statements on the database that the db.url
 * setting names, and maps result sets to Row and DataObject values. One shared connection is
 * reused until the setting changes; a change opens a new connection and runs au-schema.sql on it.
 * Each add or update then drops the CacheUtil entries registered against the affected table, so
 * cached values do not outlive a write.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Reads and writes the module's tables on the H2 database that the db.url setting names. The
 * tables are created from au-schema.sql on the first connection to that database.
 */
public class DataAccessUtil {

    private static final DataAccessUtil INSTANCE = new DataAccessUtil();
    /**
     * connectedUrl records which db.url the current connection belongs to; prepare compares the
     * two on each statement.
     */
    private Connection connection;
    private String connectedUrl;

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    public DataObject constructDataObject() {
        return new DataObject();
    }

    /**
     * Rows are inserted one statement at a time, with only the columns each Row has set.
     */
    public void add(DataObject dataObject) throws DataAccessException {
        for (String tableName : dataObject.getTableNames()) {
            Iterator<Row> rows = dataObject.getRows(tableName);
            while (rows.hasNext()) {
                Row row = rows.next();
                List<String> columns = row.getColumns();
                List<Object> values = new ArrayList<>();
                for (String column : columns) {
                    values.add(row.get(column));
                }
                // For columns TO, STATUSID and UPDATED_ON this builds INSERT INTO UpgradeHistory
                // ("TO", "STATUSID", "UPDATED_ON") VALUES (?, ?, ?). The quotes keep each name
                // exactly as the Row holds it.
                execute("INSERT INTO " + tableName + " (\"" + String.join("\", \"", columns) + "\") VALUES ("
                        + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values);
            }
            // The cache is cleared once per table, after all its rows are written; if an insert
            // throws, this line is not reached.
            CacheUtil.removeForTable(tableName);
        }
    }

    /**
     * The cache is cleared after the statement succeeds, and the count of rows it changed is
     * returned.
     */
    public int update(UpdateQuery query) throws DataAccessException {
        int count = execute(query.getSQL(), query.getValues());
        CacheUtil.removeForTable(query.getTableName());
        return count;
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.setCriteria(criteria);
        return get(query);
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        DataObject dataObject = constructDataObject();
        try (PreparedStatement statement = prepare(query.getSQL(), query.getValues());
             ResultSet result = statement.executeQuery()) {
            ResultSetMetaData meta = result.getMetaData();
            while (result.next()) {
                // Each row is tagged with the queried table's name, and columns are keyed by the
                // labels the database reports.
                Row row = new Row(query.getTableName());
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.set(meta.getColumnLabel(i), result.getObject(i));
                }
                dataObject.addRow(row);
            }
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
        return dataObject;
    }

    private int execute(String sql, List<Object> values) throws DataAccessException {
        try (PreparedStatement statement = prepare(sql, values)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }

    /**
     * Synchronized so the connection and connectedUrl are switched together.
     */
    private synchronized PreparedStatement prepare(String sql, List<Object> values) throws SQLException {
        String url = SDDataManager.getInstance().getSetting("db.url");
        // The URL is read on every statement, so a test that sets a new db.url gets a fresh
        // database on its next call.
        if (!url.equals(connectedUrl)) {
            connection = DriverManager.getConnection(url);
            // RUNSCRIPT is H2's command to execute a SQL script, here loaded from the classpath;
            // it runs only when a new connection is opened.
            connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/au-schema.sql'");
            connectedUrl = url;
        }
        PreparedStatement statement = connection.prepareStatement(sql);
        // JDBC parameter indexes start at 1, hence i + 1.
        for (int i = 0; i < values.size(); i++) {
            statement.setObject(i + 1, values.get(i));
        }
        return statement;
    }
}
