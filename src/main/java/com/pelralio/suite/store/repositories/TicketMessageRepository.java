/*
 * Lists one ticket's messages in ascending createAt order, oldest first.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.TicketMessage;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TicketMessageRepository extends JpaRepository<TicketMessage, String> {

    List<TicketMessage> findByTicketIdOrderByCreateAtAsc(String ticketId);
}
