/*
 * Carries one entry line with date, reference, piece number, journal and debit or credit amounts;
 * Lombok generates accessors, equals/hashCode, a builder and constructors.
 */
package com.pelralio.suite.store.dto.compta;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GrandLivreLigneDto {
    private String ecritureId;
    private OffsetDateTime dateOperation;
    private String reference;
    private String numeroPiece;
    private String libele;
    private String typeJournal;
    private String codeJournal;
    private double debit;
    private double credit;
    /**
     * Stored as given: this class computes no running balance, so whoever builds the line supplies
     * it.
     */
    private double soldeCumule;
}
