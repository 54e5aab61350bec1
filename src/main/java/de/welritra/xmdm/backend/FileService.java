package de.welritra.xmdm.backend;

import java.io.InputStream;

/**
 * Excel import and export of one app, each of its tables as a sheet named by the table.
 */
public interface FileService {
    public void loadFromExcel(String userName, String appName, InputStream in, String user) throws XmdmException;
    public String saveToExcel(String appName) throws XmdmException;
}
