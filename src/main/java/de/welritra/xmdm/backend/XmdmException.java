/*
 * The backend's checked exception. It carries a cause, a message, or both; when both are given,
 * the cause is passed first.
 */
package de.welritra.xmdm.backend;

public class XmdmException extends Exception {
    private static final long serialVersionUID = 1L;

    public XmdmException(Exception ex) {
        super(ex);
    }
    
    public XmdmException(Exception ex, String msg) {
        super(msg, ex);
    }

    public XmdmException(String msg) {
        super(msg);
    }
}
