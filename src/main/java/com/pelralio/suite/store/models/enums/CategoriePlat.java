/*
 * Six plain constants with no fields, labels or conversion methods.
 */
package com.pelralio.suite.store.models.enums;

public enum CategoriePlat {
    ENTREE,
    PLAT,
    DESSERT,
    BOISSON,
    ACCOMPAGNEMENT,
    AUTRE
}
