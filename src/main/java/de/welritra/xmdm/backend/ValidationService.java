/*
 * Validates one app and returns the outcome as a string array.
 */
package de.welritra.xmdm.backend;

import de.welritra.xmdm.model.AppObj;

public interface ValidationService {
    public String[] validate(AppObj appObj) throws XmdmException;
}
