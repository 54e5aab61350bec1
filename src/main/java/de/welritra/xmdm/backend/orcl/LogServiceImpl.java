/*
 * Prints log messages and exceptions to standard output, filtered against a fixed application
 * level.
 */
package de.welritra.xmdm.backend.orcl;

import de.welritra.xmdm.backend.LogService;

public class LogServiceImpl implements LogService {
    
    /**
     * Fixed at MODE_INFO: a message prints when its mode is at most this value, so any mode
     * numerically above MODE_INFO is dropped.
     */
    private int modeApp = MODE_INFO;
    
    @Override
    public void printMessages(String message, int mode) {
        
        if (modeApp >= mode)
            System.out.println(message);        
    }
    
    @Override
    public void printMessages(Exception ex, int mode) {
        
        // Prints the exception and at most two nested causes, each with the class and line of its
        // topmost stack frame; deeper causes are not shown.
        if (modeApp >= mode) {
            System.out.println("Exception: " + ex.getMessage());
            System.out.println(ex.getStackTrace()[0].getClassName() + " " + ex.getStackTrace()[0].getLineNumber());
            if (ex.getCause() != null) {
                System.out.println("Cause 1: " + ex.getCause().getMessage());
                System.out.println(ex.getCause().getStackTrace()[0].getClassName() + " " + ex.getCause().getStackTrace()[0].getLineNumber());
                if (ex.getCause().getCause() != null) {
                    System.out.println("Cause 2: " + ex.getCause().getCause().getMessage());
                    System.out.println(ex.getCause().getCause().getStackTrace()[0].getClassName() + " " + ex.getCause().getCause().getStackTrace()[0].getLineNumber());
                }
            }
        }
    }
}
