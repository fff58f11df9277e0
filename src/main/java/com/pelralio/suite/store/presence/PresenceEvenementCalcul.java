package com.pelralio.suite.store.presence;

import com.pelralio.suite.store.models.enums.PresenceTypeEvenement;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * Événement de pointage réduit à ce que la cascade de calcul lit (pur, pas d'I/O) ; construit par
 * {@link PresenceJourAssembler#depuis}. Un événement annulé reste dans les listes mais n'ouvre ni
 * ne ferme aucun service.
 */
@Getter
@Setter
public class PresenceEvenementCalcul {

    private String id;
    private String collaborateurId;
    private String deviceId;
    private PresenceTypeEvenement type;
    private LocalDateTime horodatage;
    /**
     * Primitive boolean, so a new event starts as not cancelled. Cancelled events stay in the
     * lists, so the calculation must test this flag.
     */
    private boolean annule;
}
