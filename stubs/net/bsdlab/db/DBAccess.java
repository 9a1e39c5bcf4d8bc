package net.bsdlab.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.bsdlab.util.MapEx;

/**
 * Stand-in for the net.bsdlab database layer, which no registry serves: one connection with one
 * transaction from begin to end, and statements with values bound by PreparedStatement.
 */
public class DBAccess {
    private ConnectionFactory factory;
    private Connection con;

    private DBAccess(ConnectionFactory factory) {
        this.factory = factory;
    }

    public static DBAccess getInstance(ConnectionFactory factory) {
        return new DBAccess(factory);
    }

    public void begin() throws SQLException {
        con = factory.getConnection();
        con.setAutoCommit(false);
    }

    public void end() throws SQLException {
        try {
            con.commit();
        } finally {
            con.close();
        }
    }

    /**
     * @return one map a row, keyed by the column labels
     */
    public List<MapEx<String, Object>> executeQuery(String sql, Object[] params) throws SQLException {
        try (PreparedStatement st = prepare(sql, params); ResultSet rs = st.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<MapEx<String, Object>> rows = new ArrayList<MapEx<String, Object>>();
            while (rs.next()) {
                MapEx<String, Object> row = new MapEx<String, Object>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    // Dates stay as the database writes them: YYYY-MM-DD HH:MM:SS.
                    if (value instanceof Temporal || value instanceof Date) {
                        value = rs.getString(i);
                    }
                    row.put(meta.getColumnLabel(i), value);
                }
                rows.add(row);
            }
            return rows;
        }
    }

    public MapEx<String, Object> executeQueryPick(String sql) throws SQLException {
        return executeQueryPick(sql, new Object[0]);
    }

    /**
     * @return the first row, or null when there is none
     */
    public MapEx<String, Object> executeQueryPick(String sql, Object[] params) throws SQLException {
        List<MapEx<String, Object>> rows = executeQuery(sql, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int executeUpdate(String sql, Object[] params) throws SQLException {
        try (PreparedStatement st = prepare(sql, params)) {
            return st.executeUpdate();
        }
    }

    private PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement st = con.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            st.setObject(i + 1, params[i]);
        }
        return st;
    }
}
