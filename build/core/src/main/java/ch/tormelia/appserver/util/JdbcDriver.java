/*
 * Wraps a Driver instance and forwards each of the seven Driver methods to it unchanged, adding no
 * state or checks of its own. JdbcProxy.initialize wraps the driver it loads through its own class
 * loader and registers the wrapper with DriverManager.
 */
package ch.tormelia.appserver.util;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

/**
 * A driver of this class loader that hands every call to a driver from another class loader, so
 * that DriverManager gives it out.
 */
public class JdbcDriver implements Driver {

    /**
     * Set once by the constructor; every method delegates to it, so it must not be null.
     */
    private Driver driver;

    public JdbcDriver(Driver driver) {
        this.driver = driver;
    }

    public Connection connect(String url, Properties info) throws SQLException {
        return driver.connect(url, info);
    }

    public boolean acceptsURL(String url) throws SQLException {
        return driver.acceptsURL(url);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return driver.getPropertyInfo(url, info);
    }

    public int getMajorVersion() {
        return driver.getMajorVersion();
    }

    public int getMinorVersion() {
        return driver.getMinorVersion();
    }

    public boolean jdbcCompliant() {
        return driver.jdbcCompliant();
    }

    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return driver.getParentLogger();
    }
}
