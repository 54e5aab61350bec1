/*
 * Checks a user name and password and returns a string array.
 */
package de.welritra.xmdm.backend;

public interface LoginService {
    public String[] login(String userName, String userPassword) throws XmdmException;
}
