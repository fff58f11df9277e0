/*
 * Lombok data holder, also buildable, that pairs each maximum with its current count for users,
 * factures, the monthly facture amount, monthly rapports and monthly inventaires, plus a freeMode
 * flag.
 */
package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class SubscriptionLimitsDTO {
    private boolean freeMode;
    private int maxUser;
    private int currentUser;
    private int maxFacture;
    private int currentFacture;
    private double maxFactureAmountPerMonth;
    private double currentFactureAmountThisMonth;
    private int maxRapportPerMonth;
    private int currentRapportThisMonth;
    private int maxInventairePerMonth;
    private int currentInventaireThisMonth;
}
