/*
 * Describes one entry line in a listing: its identifiers, operation date, debit and credit
 * amounts, and an accumulated balance, with Lombok-generated accessors, builder and constructors.
 */
package com.pelralio.suite.store.dto.compta.analyse;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LettrageEcritureLigneDto {
    private String ecritureId;
    private OffsetDateTime dateOperation;
    private String reference;
    private String numeroPiece;
    private String libele;
    private double debit;
    private double credit;
    /**
     * Stored as given; nothing here recomputes it from debit and credit or from earlier lines.
     */
    private double soldeAccumule;
}
