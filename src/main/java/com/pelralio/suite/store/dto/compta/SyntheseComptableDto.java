/*
 * Holds an accounting summary for one structure and exercice, with Lombok generating the
 * accessors, builder and both constructors.
 */
package com.pelralio.suite.store.dto.compta;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SyntheseComptableDto {
    private String structureId;
    private String exerciceId;
    private OffsetDateTime dateEdition;

    // Champs avec évolution
    private VariationDto chiffreAffaires;
    private VariationDto totalCharges;
    private VariationDto resultatNet;

    private double soldeBanque;
    private double soldeCaisse;
    private double totalDisponibilites;

    private double totalCreancesClients;
    /**
     * Boxed Double, unlike the primitive totals, so it can stay null when unset, whereas the
     * primitives default to 0.0.
     */
    private Double pourcentageCollecte; // ex : 43.48%

    private double totalDetteFournisseurs;
    private Double pourcentagePaiement; // ex : 61.54%
}
