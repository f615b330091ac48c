/*
 * Checked exception with an optional message and no state beyond Exception.
 */
package com.dw.bcamera.engine;

public class OutOfMemoryException extends Exception {
    private static final long serialVersionUID = 1L;

    public OutOfMemoryException() {
        super();
    }
    
    public OutOfMemoryException(String msg) {
        super(msg);
    }


}
