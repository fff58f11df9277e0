package com.pelralio.suite.store.exception;

/** Échec d'écriture ou de lecture dans le stockage de fichiers. */
public class FileStorageException extends RuntimeException {

    public FileStorageException(String message) {
        super(message);
    }

    public FileStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
