/*
 * Flattens a Spring Data page of accounting entries into plain serializable fields and adds debit
 * and credit totals that the caller supplies.
 */
package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.compta.ComptaEcriture;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.domain.Page;

/**
 * Réponse paginée du grand livre contenant les écritures et les totaux globaux.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class JournalPageResponse {
    /**
     * Lombok's all-args constructor takes its parameters in field declaration order, so the
     * positional call in of depends on this order; reordering fields silently shifts the
     * arguments.
     */
    private List<ComptaEcriture> content;
    private long totalElements;
    private int totalPages;
    private int size;
    private int number;
    private boolean first;
    private boolean last;
    private boolean empty;

    /** Somme globale des débits */
    private double totalDebit;
    /** Somme globale des crédits */
    private double totalCredit;

    /**
     * The totals are not summed from page.getContent(), so they can cover more entries than this
     * page holds.
     */
    public static JournalPageResponse of(Page<ComptaEcriture> page, double totalDebit, double totalCredit) {
        return new JournalPageResponse(
                page.getContent(),
                page.getTotalElements(),
                page.getTotalPages(),
                page.getSize(),
                page.getNumber(),
                page.isFirst(),
                page.isLast(),
                page.isEmpty(),
                totalDebit,
                totalCredit);
    }
}
