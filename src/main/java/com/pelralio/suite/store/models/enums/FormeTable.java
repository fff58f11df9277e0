/*
 * Three table shapes, round, square and rectangular, with no attached data.
 */
package com.pelralio.suite.store.models.enums;

public enum FormeTable {
    RONDE,
    CARREE,
    RECTANGULAIRE
}
