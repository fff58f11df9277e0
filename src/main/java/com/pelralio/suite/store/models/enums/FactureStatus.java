package com.pelralio.suite.store.models.enums;

public enum FactureStatus {
    PAYE, // entierement paye
    NON_PAYE, // non paye
    OFFERT, // offerte
    DEGUSTATION, // en prestation
    AVANCES, // avance sur facturation
    EN_ATTENTE, // de reception ou livraison
    /**
     * Facture sent on to another table.
     */
    FOR_ADDITION // facture envoyee dans une autre table

}
