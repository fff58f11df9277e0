/*
 * Enumerates three delivery states, NON_LIVRE, LIVRE and NE_RIEN_FAIRE, with no attached data.
 */
package com.pelralio.suite.store.models.enums;

public enum DeliveryStatus {
    NON_LIVRE,
    LIVRE,
    NE_RIEN_FAIRE
}
