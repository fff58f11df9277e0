/*
 * Unchecked exception for a locked table that carries a code together with lockedByServeurId and
 * lockedByServeurNom as given. The three-argument constructor uses CODE; EDIT_CODE is a second
 * value that callers may pass through the four-argument one.
 */
package com.pelralio.suite.store.exceptions;

/**
 * Exception levée quand une table est déjà prise en charge par un autre serveur.
 */
public class RestoTableLockedException extends RuntimeException {

    public static final String CODE = "TABLE_LOCKED_BY_SERVER";
    public static final String EDIT_CODE = "EDIT_LOCKED";

    private final String code;
    private final String lockedByServeurId;
    private final String lockedByServeurNom;

    public RestoTableLockedException(String message, String lockedByServeurId, String lockedByServeurNom) {
        this(message, CODE, lockedByServeurId, lockedByServeurNom);
    }

    public RestoTableLockedException(String message, String code, String lockedByServeurId, String lockedByServeurNom) {
        super(message);
        // A null code falls back to CODE, so getCode never returns null.
        this.code = code != null ? code : CODE;
        this.lockedByServeurId = lockedByServeurId;
        this.lockedByServeurNom = lockedByServeurNom;
    }

    public String getCode() {
        return code;
    }

    public String getLockedByServeurId() {
        return lockedByServeurId;
    }

    public String getLockedByServeurNom() {
        return lockedByServeurNom;
    }
}
