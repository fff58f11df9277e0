package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.RestoCommande;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Open orders of a table; empty with the lock holder when another user edits the table. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RestoOpenCommandesResponse {
    private boolean locked;
    /**
     * Lock holder fields are filled only when locked is true; commandes is then empty.
     */
    private String lockedByServeurId;
    private String lockedByServeurNom;
    private List<RestoCommande> commandes;
}
