/*
 * Mutable Lombok data holder of report counts and amounts; when built through the builder, any
 * field left unset starts at zero, and the list starts empty rather than null.
 */
package com.pelralio.suite.store.models.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class StorefrontReportStats {
    @Builder.Default
    private long recues = 0;
    @Builder.Default
    private long payees = 0;
    @Builder.Default
    private long enAttente = 0;
    @Builder.Default
    private long echouees = 0;
    @Builder.Default
    private long terminees = 0;
    @Builder.Default
    private double caFacture = 0;
    @Builder.Default
    private double caPipelineNonFacture = 0;
    @Builder.Default
    private double panierMoyen = 0;
    /**
     * The builder default gives each built instance its own new ArrayList, so entries can be added
     * without a null check.
     */
    @Builder.Default
    private List<ReportNamedStat> parModePaiement = new ArrayList<>();
}
