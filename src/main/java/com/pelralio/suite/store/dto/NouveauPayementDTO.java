/*
 * Groups an invoice with its transactions, seller, client and equipment into one object, built
 * either through the Lombok builder or through a constructor.
 */
package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.Transaction;
import com.pelralio.suite.store.models.UserAccount;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The builder calls the all-args constructor, so that constructor must stay beside the no-args one
 * and takes the fields in declared order.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NouveauPayementDTO {

    private Facture facture;
    private List<Transaction> payementHistorie;
    private UserAccount vendeur;
    private Client client;
    private List<Equipement> equipements;
}
