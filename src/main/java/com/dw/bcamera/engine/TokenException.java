/*
 * Checked exception with an optional message and no extra state.
 */
package com.dw.bcamera.engine;

public class TokenException extends Exception {
    private static final long serialVersionUID = 1234L;

    public TokenException() {
        super();
    }
    
    public TokenException(String msg) {
        super(msg);
    }

}
