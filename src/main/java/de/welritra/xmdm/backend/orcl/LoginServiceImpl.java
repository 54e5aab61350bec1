/*
 * Checks a user name and password against a properties resource bundle and, on success, returns
 * the apps assigned to that user, read from the database with the SQL from SqlGenerator.
 * getAppForUser is public and static so that LdapLoginServiceImpl can share the lookup after its
 * own check.
 */
package de.welritra.xmdm.backend.orcl;

import de.welritra.xmdm.backend.AppContext;
import de.welritra.xmdm.backend.LoginService;
import de.welritra.xmdm.backend.XmdmException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class LoginServiceImpl implements LoginService {
    
    /**
     * Loaded once when the class is initialised and kept for all later logins; each key is a user
     * name, and its value is that user's password.
     */
    private static ResourceBundle userProps = ResourceBundle.getBundle("de.welritra.xmdm.backend.orcl.user");
    
    @Override
    public String[] login(String userName, String password) throws XmdmException {
        
        //users not listed in the bundle have no password
        String pwd = null;
        if (userProps.containsKey(userName)) {
            pwd = userProps.getString(userName);
        }
        
        // A missing password and an unknown user give the same message; the password comparison is
        // exact and case-sensitive.
        if (password == null || pwd == null) {
            throw new XmdmException("User or Password is not defined!");
        }
        else if (! password.equals(pwd)) {
            throw new XmdmException("User Name/Password pair is not correct!");
        }
        else {
            List<String> apps = getAppForUser(userName);                
            return apps.toArray(new String[apps.size()]);            
        }
    }
    
    public static List<String> getAppForUser(String userName) throws XmdmException {
                  
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<String> apps = new ArrayList<String>();
        
        try {
            conn = AppContext.getInstance().getPoolDataSource().getConnection();
            stmt = conn.prepareStatement(SqlGenerator.getUserSql());
            
            // The user name fills the query's first parameter, and each result row contributes its
            // APP_NAME, duplicates included, in the order returned.
            stmt.setString(1, userName);
            rs = stmt.executeQuery();
            
            while (rs.next()) 
            {
                apps.add(rs.getString("APP_NAME"));
            }            
        } 
        catch (Exception ex) {
            
            // An XmdmException yields the names collected so far instead of an error, while any
            // other exception is wrapped. Either way the finally block closes the result set,
            // statement and connection, in that order.
            if (ex instanceof XmdmException)
                return apps;
            else
                throw new XmdmException(ex);
        }
        finally {
            AppContext.closeresultSet(rs);
            AppContext.closeStatement(stmt);
            AppContext.closeConnection(conn);            
        }
                        
        return apps;
    }
}
