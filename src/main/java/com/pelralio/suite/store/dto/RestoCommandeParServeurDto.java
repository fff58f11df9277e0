package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Number of orders of one server; serveurId and serveurNom are null for the unassigned bucket. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RestoCommandeParServeurDto {
    private String serveurId;
    private String serveurNom;
    /**
     * Primitive long, so an empty bucket reads 0 rather than null.
     */
    private long count;
    private String profileImage;
}
