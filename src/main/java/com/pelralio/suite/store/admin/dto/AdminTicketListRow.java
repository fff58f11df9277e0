/*
 * Ticket list row: the ticket plus its client label and the username of the assigned admin.
 */
package com.pelralio.suite.store.admin.dto;

import com.pelralio.suite.store.models.SupportTicket;

public record AdminTicketListRow(
        SupportTicket ticket,
        String clientLabel,
        String assignedAdminUsername) {
}
