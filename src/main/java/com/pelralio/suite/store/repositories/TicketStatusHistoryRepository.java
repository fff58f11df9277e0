/*
 * Returns one ticket's status history in ascending createAt order, so the earliest change comes
 * first.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.TicketStatusHistory;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TicketStatusHistoryRepository extends JpaRepository<TicketStatusHistory, String> {

    List<TicketStatusHistory> findByTicketIdOrderByCreateAtAsc(String ticketId);
}
