/*
 * Logs text or exceptions at one of three MODE levels.
 */
package de.welritra.xmdm.backend;

public interface LogService {
    public static int MODE_ERROR = 0, MODE_INFO = 1, MODE_DEBUG = 2;
    public void printMessages(String message, int mode);
    public void printMessages(Exception ex, int mode);
}
