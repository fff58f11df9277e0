/*
 * Unchecked exception signalling that a requested file is absent from storage, built from a
 * message and optionally the underlying cause.
 */
package com.pelralio.suite.store.exception;

/** Fichier demandé absent du stockage. */
public class MyFileNotFoundException extends RuntimeException {

    public MyFileNotFoundException(String message) {
        super(message);
    }

    public MyFileNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
