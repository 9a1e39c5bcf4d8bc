package net.bsdlab.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the net.bsdlab database layer, which no registry serves: hands DBAccess its JDBC
 * connection.
 */
public interface ConnectionFactory {
    public Connection getConnection() throws SQLException;
}
