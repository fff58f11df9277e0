/*
 * Carries restock input: the employer and structure ids, detail lines, payment type and amounts,
 * due date and borderauxUrl. Lombok generates accessors, equals, hashCode, toString and both
 * constructors, and no field carries validation constraints.
 */
package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.HistoriqueApprovDetails;
import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.models.enums.TypePayment;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RestockageRequest {
    private String employerId;
    private String structureId;
    private String apiObjetId;
    /**
     * The list holds model entities directly rather than DTOs.
     */
    private List<HistoriqueApprovDetails> details;
    private TypePayment typePayment;
    private Double montantPaye;
    private Double montantAPaye;
    private Double resteApaye;
    private OffsetDateTime dateEcheance;
    private String borderauxUrl;
    private PayementType payementType;

}
