/*
 * Four restaurant service modes: on site, takeaway, delivery and quick service.
 */
package com.pelralio.suite.store.models.enums;

public enum ModeServiceResto {
    SUR_PLACE, A_EMPORTER, LIVRAISON, RAPIDE
}
