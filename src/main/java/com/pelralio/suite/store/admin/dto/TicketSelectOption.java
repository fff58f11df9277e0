/*
 * Immutable value and display-label pair for a ticket selection option.
 */
package com.pelralio.suite.store.admin.dto;

public record TicketSelectOption(String value, String label) {
}
