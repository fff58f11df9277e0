/*
 * Declares the support ticket operations: lookup of active tickets, creation, field updates,
 * assignment, status changes, messages, closure with a satisfaction rating, message and status
 * history listing, and ticket numbering. Each method that changes a ticket takes the acting userId
 * as its last argument.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.SupportTicket;
import com.pelralio.suite.store.models.TicketMessage;
import com.pelralio.suite.store.models.TicketStatusHistory;
import com.pelralio.suite.store.models.enums.TicketStatus;

import java.util.List;
import java.util.Optional;

/**
 * Service principal du module Support / SAV.
 */
public interface SupportTicketService {

    Optional<SupportTicket> findActiveById(String id);

    /** Création d'un ticket. */
    SupportTicket create(SupportTicket ticket, String userId);

    /** Mise à jour des champs d'un ticket. */
    SupportTicket updateFields(SupportTicket ticket, String userId);

    SupportTicket assign(String ticketId, String assignedToId, String userId);

    /**
     * The comment passed with a new status travels with the change.
     */
    SupportTicket changeStatus(String ticketId, TicketStatus newStatus, String comment, String userId);

    /**
     * The internal flag marks the message as internal rather than visible to all.
     */
    TicketMessage addMessage(String ticketId, String content, boolean internal, String userId);

    void closeWithSatisfaction(String ticketId, Integer rating, String satisfactionComment, String userId);

    List<TicketMessage> listMessages(String ticketId);

    List<TicketStatusHistory> listStatusHistory(String ticketId);

    String nextTicketNumber();
}
