/*
 * Lists one ticket's attachments ordered by sortIndex and counts them per ticket.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.SupportTicketAttachment;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SupportTicketAttachmentRepository extends JpaRepository<SupportTicketAttachment, String> {

    /**
     * createdAt breaks ties between attachments that share a sortIndex.
     */
    List<SupportTicketAttachment> findByTicketIdOrderBySortIndexAscCreatedAtAsc(
            String ticketId);

    int countByTicketId(String ticketId);
}
