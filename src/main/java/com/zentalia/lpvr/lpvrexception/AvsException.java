/*
 * Checked exception type that carries an optional message and cause; each constructor only
 * forwards its arguments to the matching Exception constructor.
 */
package com.zentalia.lpvr.lpvrexception;

@SuppressWarnings("unused")
public class AvsException extends Exception {

    public AvsException() {
        super();
    }


    public AvsException(String message) {
        super(message);
    }

    public AvsException(Throwable cause) {
        super(cause);
    }


    public AvsException(String message, Throwable cause) {
        super(message, cause);
    }

}
