/*
 * Flat view of a local partner for admin screens, built from the entity with its status reduced to
 * the enum constant's name.
 */
package com.pelralio.suite.store.admin.dto;

import com.pelralio.suite.store.models.LocalPartner;

public record AdminLocalPartnerSummary(
        String id,
        String code,
        String raisonSociale,
        String nomCommercial,
        String pays,
        String ville,
        String statut) {

    /**
     * Uses a non-blank trade name first, then the legal name even if it is blank, then the code.
     * For example, nomCommercial "  " with a null raisonSociale gives code.
     */
    public String displayName() {
        if (nomCommercial != null && !nomCommercial.isBlank()) {
            return nomCommercial;
        }
        return raisonSociale != null ? raisonSociale : code;
    }

    /**
     * A null partner gives null, and a null status stays null.
     */
    public static AdminLocalPartnerSummary from(LocalPartner p) {
        if (p == null) {
            return null;
        }
        return new AdminLocalPartnerSummary(
                p.getId(),
                p.getCode(),
                p.getRaisonSociale(),
                p.getNomCommercial(),
                p.getPays(),
                p.getVille(),
                p.getStatut() != null ? p.getStatut().name() : null);
    }
}
