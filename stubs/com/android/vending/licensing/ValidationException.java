/*
 * An exception that carries only a message.
 */
package com.android.vending.licensing;

/**
 * Stand-in for ValidationException of the old Android Market licensing library (LVL r1): an
 * obfuscated text could not be read.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
