/*
 * Authenticates a user by a simple bind against the configured LDAP server and, on success,
 * returns the names of the apps assigned to that user, using the same database lookup as
 * LoginServiceImpl. No directory data is read: a successful bind alone counts as a valid login,
 * and the context is closed at once.
 */
package de.welritra.xmdm.backend.orcl;

import de.welritra.xmdm.backend.AppContext;
import de.welritra.xmdm.backend.LoginService;
import de.welritra.xmdm.backend.XmdmException;

import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class LdapLoginServiceImpl implements LoginService {
    
    @Override
    public String[] login(String userName, String password) throws XmdmException {
        
        //LDAP: a simple bind with an empty password is an unauthenticated bind
        if (password == null || password.isEmpty()) {
            throw new XmdmException("User or Password is not defined!");
        }
        // authUsingLdap returns normally only when the bind succeeded; any failure has already
        // thrown.
        authUsingLdap(userName, password);
                
        List<String> apps = LoginServiceImpl.getAppForUser(userName);                
        return apps.toArray(new String[apps.size()]);
    }
    
    
    
    protected void authUsingLdap(String user, String password)  throws XmdmException {
        
        DirContext ctx = null;
        
        try {
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, AppContext.getInstance().getLdapServer());
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            
            String domain = AppContext.getInstance().getLdapDomain();
            // A non-empty domain gets a trailing backslash unless it already has one, so domain
            // 'DOM' and user 'jdoe' bind as 'DOM\jdoe'; an empty domain binds with the bare user
            // name.
            if (domain != null && (!domain.equals("")) && (!domain.endsWith("\\"))) {
                domain += "\\";
            }
            
            env.put(Context.SECURITY_PRINCIPAL, domain + user);
            env.put(Context.SECURITY_CREDENTIALS, password);
            
            // Creating the context performs the bind, so wrong credentials or an unreachable
            // server surface here and are reported as an incorrect name/password pair with the
            // underlying message.
            ctx = new InitialDirContext(env);
        }
        catch (Exception ex) {
            throw new XmdmException("User Name/Password pair is not correct: " + ex.getMessage());
        }
        finally {
            if (ctx != null) {
                try { ctx.close(); }
                catch (NamingException ex) { }
            }
        }
    }
}
