package de.welritra.xmdm.backend;

import java.io.InputStream;

/**
 * Excel import and export of one table, named by tab name.
 */
public interface FileService {
    public void loadFromExcel(String filename, String tabname, InputStream data, String userName) throws XmdmException;
    public String saveToExcel(String tabName) throws XmdmException;
}
