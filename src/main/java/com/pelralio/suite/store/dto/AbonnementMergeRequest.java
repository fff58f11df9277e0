/*
 * Request body holding a subscription's identifiers and current usage counters; Lombok's @Data
 * generates accessors, equals, hashCode and toString.
 */
package com.pelralio.suite.store.dto;

import lombok.Data;

@Data
public class AbonnementMergeRequest {
    private String abonnementId;
    private String licenceKey;
    private String apiObjetId;
    private Double factureAmountThisMonth;
    private Integer nbrInventaireThisMonth;
    private Integer nbrRapportThisMonth;
    private Integer nbrUser;
    private Integer nbrFacture;
}
