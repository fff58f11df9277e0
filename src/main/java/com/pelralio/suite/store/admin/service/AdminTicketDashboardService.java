/*
 * Computes the admin ticket dashboard figures in one call. It produces three counts over
 * non-deleted tickets in the open statuses: all of them, the unassigned ones, and those of high or
 * critical priority. It also gives the mean resolution time of tickets resolved in the last 30
 * days and the five most frequent categories among tickets created in that window. Each figure
 * comes from its own repository query, so the numbers are read separately rather than as one
 * snapshot.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.admin.dto.AdminTicketDashboardStats;
import com.pelralio.suite.store.models.SupportTicket;
import com.pelralio.suite.store.models.enums.TicketPriority;
import com.pelralio.suite.store.models.enums.TicketStatus;
import com.pelralio.suite.store.repositories.SupportTicketRepository;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class AdminTicketDashboardService {

    /**
     * Statuses that count as open for the three counts; tickets in any other status are left out
     * of them.
     */
    private static final List<TicketStatus> OPEN_STATUSES = List.of(
            TicketStatus.NOUVEAU,
            TicketStatus.ASSIGNE,
            TicketStatus.EN_COURS,
            TicketStatus.EN_ATTENTE_CLIENT);

    private final SupportTicketRepository supportTicketRepository;

    public AdminTicketDashboardService(SupportTicketRepository supportTicketRepository) {
        this.supportTicketRepository = supportTicketRepository;
    }

    public AdminTicketDashboardStats loadStats() {
        long open = supportTicketRepository.countByDeleteAtIsNullAndStatusIn(OPEN_STATUSES);
        long unassigned = supportTicketRepository.countByDeleteAtIsNullAndStatusInAndAssignedAdminIdIsNull(OPEN_STATUSES);

        Specification<SupportTicket> urgentSpec = (root, query, cb) -> cb.and(
                cb.isNull(root.get("deleteAt")),
                root.get("status").in(OPEN_STATUSES),
                root.get("priority").in(TicketPriority.CRITIQUE, TicketPriority.HAUTE));
        long urgent = supportTicketRepository.count(urgentSpec);

        // One cut-off, taken from the server clock, is shared by the resolution average and the
        // category ranking, so both cover the same 30-day window.
        OffsetDateTime since = OffsetDateTime.now().minusDays(30);
        List<SupportTicket> resolved = supportTicketRepository.findAll((root, query, cb) -> cb.and(
                cb.isNull(root.get("deleteAt")),
                root.get("status").in(TicketStatus.RESOLU, TicketStatus.FERME),
                cb.isNotNull(root.get("resolvedAt")),
                cb.greaterThanOrEqualTo(root.<OffsetDateTime>get("resolvedAt"), since)));

        // Null, not zero, when nothing was resolved in the window. Each ticket contributes whole
        // minutes divided by 60, so a ticket created at 10:00:00 and resolved at 12:30:59 counts
        // as 150 minutes, or 2.5 hours.
        Double avgHours = resolved.isEmpty()
                ? null
                : resolved.stream()
                        .mapToDouble(t -> Duration.between(t.getCreateAt(), t.getResolvedAt()).toMinutes() / 60.0)
                        .average()
                        .orElse(0);

        Map<String, Long> byCategory = supportTicketRepository.findAll((root, query, cb) -> cb.and(
                        cb.isNull(root.get("deleteAt")),
                        cb.greaterThanOrEqualTo(root.<OffsetDateTime>get("createAt"), since)))
                .stream()
                .collect(Collectors.groupingBy(t -> t.getCategory().name(), Collectors.counting()));
        // Ranks categories by count, highest first, and keeps five; categories with equal counts
        // come out in the grouping map's iteration order, which is not defined.
        List<AdminTicketDashboardStats.CategoryCount> top = byCategory.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(5)
                .map(e -> new AdminTicketDashboardStats.CategoryCount(e.getKey(), e.getValue()))
                .toList();

        return new AdminTicketDashboardStats(open, urgent, unassigned, avgHours, top);
    }
}
