package net.bsdlab.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the net.bsdlab database layer, which no registry serves: opens a plain JDBC
 * connection through DriverManager.
 */
public class RawConnectionFactory implements ConnectionFactory {
    private String url;
    private String user;
    private String pass;

    public RawConnectionFactory(String url, String user, String pass) {
        this.url = url;
        this.user = user;
        this.pass = pass;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, user, pass);
    }
}
