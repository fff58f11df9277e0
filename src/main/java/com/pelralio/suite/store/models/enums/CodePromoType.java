/*
 * Three plain promo code kinds with no fields or methods.
 */
package com.pelralio.suite.store.models.enums;

public enum CodePromoType {
    REDUCTION,
    ONE_TIME_REDUCTION,
    AFFILIATION
}
