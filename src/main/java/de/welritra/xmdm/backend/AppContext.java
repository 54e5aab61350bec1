/*
 * Hands out one shared context that builds backend services and an Oracle UCP connection pool on
 * first use, configured from the de.welritra.xmdm.backend.conf resource bundle. Each service
 * getter reads an implementation class name from the bundle, creates it by reflection through its
 * public no-argument constructor and caches it in a field, so later calls return the same object.
 * Callers reach everything through getInstance. The static close helpers skip null arguments and
 * turn close failures into XmdmException.
 */
package de.welritra.xmdm.backend;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ResourceBundle;

import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

public class AppContext {
    /**
     * The bundle is loaded once when the class is initialized, so a missing bundle makes the class
     * unusable rather than failing a single call.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("de.welritra.xmdm.backend.conf");
    /**
     * Stays null until the first getPoolDataSource call succeeds.
     */
    private PoolDataSource pds = null;
    private LoginService loginService = null;
    private MetaDataService metaDataService = null;
    private DataService dataService = null;
    private LogService logService = null;
    private FileService fileService = null;
    private ValidationService validationService = null;
    private ReleaseService releaseService = null;
    private static AppContext instance;

    /**
     * The constructor is private, so getInstance is the only way to get a context.
     */
    private AppContext() {
    }

    /**
     * Configures the pool only on the first call and returns the same pool afterwards. A missing
     * key or a bad value surfaces here as an XmdmException.
     */
    public PoolDataSource getPoolDataSource() throws XmdmException {
        if (pds == null) {
            try {
                pds = PoolDataSourceFactory.getPoolDataSource();
                pds.setConnectionFactoryClassName(bundle.getString("db.driver"));
                pds.setURL(bundle.getString("db.conn"));
                pds.setUser(bundle.getString("db.user"));
                pds.setPassword(bundle.getString("db.password"));
                // The sizes are parsed from text: "5" gives 5, while "five" throws
                // NumberFormatException, which the catch below wraps.
                pds.setInitialPoolSize(Integer.parseInt(bundle.getString("db.initPoolSize")));
                pds.setMinPoolSize(Integer.parseInt(bundle.getString("db.minPoolSize")));
                pds.setMaxPoolSize(Integer.parseInt(bundle.getString("db.maxPoolSize")));
            } catch (Exception ex) {
                // a pool that is not fully set up is not kept, so the next call builds it again
                pds = null;
                throw new XmdmException(ex);
            }
        }
        return pds;
    }

    public static AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    /**
     * Closes a statement if it is not null and wraps any close failure. The result set and
     * connection helpers below follow the same pattern.
     */
    public static void closeStatement(Statement stmt) throws XmdmException {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception ex) {
            throw new XmdmException(ex);
        }
    }
    public static void closeresultSet(ResultSet rs) throws XmdmException {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception ex) {
            throw new XmdmException(ex);
        }
    }

    public static void closeConnection(Connection conn) throws XmdmException {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception ex) {
            throw new XmdmException(ex);
        }        
    }

    /**
     * The configured class must implement LoginService and have a public no-argument constructor.
     * Otherwise the cast or the lookup fails and the error is wrapped. On failure the field stays
     * null, so the next call tries again.
     */
    public LoginService getLoginService() throws XmdmException {
        if (loginService == null) {
            try {
                Class<?> clazz = Class.forName(bundle.getString("loginService"));
                loginService = (LoginService) clazz.getConstructor().newInstance();
            } catch (Exception ex) {
                throw new XmdmException(ex);
            }
        }
        return loginService;
    }

    public MetaDataService getMetaDataService() throws XmdmException {
        if (metaDataService == null) {
            try {
                Class<?> clazz = Class.forName(bundle.getString("metaDataService"));
                metaDataService = (MetaDataService) clazz.getConstructor().newInstance();
            } catch (Exception ex) {
                throw new XmdmException(ex);
            }
        }
        return metaDataService;
    }

    public DataService getDataService() throws XmdmException {
        if (dataService == null) {
            try {
                Class<?> clazz = Class.forName(bundle.getString("dataService"));
                dataService = (DataService) clazz.getConstructor().newInstance();
            } catch (Exception ex) {
                throw new XmdmException(ex);
            }
        }
        return dataService;
    }

    public FileService getFileService() throws XmdmException {
        if (fileService == null) {
            try {
                Class<?> clazz = Class.forName(bundle.getString("fileService"));
                fileService = (FileService) clazz.getConstructor().newInstance();
            } catch (Exception ex) {
                throw new XmdmException(ex);
            }
        }
        return fileService;
    }

    /**
     * Unlike the other getters, this one prints the stack trace and returns null when creation
     * fails, and it declares no XmdmException.
     */
    public LogService getLogService() {
        if (logService == null) {
            try {
                Class<?> clazz = Class.forName(bundle.getString("logService"));
                logService = (LogService) clazz.getConstructor().newInstance();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return logService;
    }

    /**
     * Reads the bundle on every call and is not cached. A missing key throws the unchecked
     * MissingResourceException, not XmdmException.
     */
    public String getFileOutputPath() {
        return bundle.getString("file.outputPath");
    }

    public String getFileInputPath() {
        return bundle.getString("file.inputPath");
    }

    /**
     * The LDAP server and domain values come straight from the bundle, with the same missing-key
     * behaviour as the file paths.
     */
    public String getLdapServer() {
        return bundle.getString("ldapServer");
    }

    public String getLdapDomain() {
        return bundle.getString("ldapDomain");
    }

    public ValidationService getValidationService() throws XmdmException {
        if (validationService == null) {
            try {
                Class<?> clazz = Class.forName(bundle.getString("validationService"));
                validationService = (ValidationService) clazz.getConstructor().newInstance();
            } catch (Exception ex) {
                throw new XmdmException(ex);
            }
        }
        return validationService;
    }

    public ReleaseService getReleaseService() throws XmdmException {
        if (releaseService == null) {
            try {
                Class<?> clazz = Class.forName(bundle.getString("releaseService"));
                releaseService = (ReleaseService) clazz.getConstructor().newInstance();
            } catch (Exception ex) {
                throw new XmdmException(ex);
            }
        }
        return releaseService;
    }
}
