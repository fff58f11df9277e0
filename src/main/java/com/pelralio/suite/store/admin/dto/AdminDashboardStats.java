package com.pelralio.suite.store.admin.dto;

import java.time.OffsetDateTime;

/**
 * Agrégats affichés sur le tableau de bord admin (état de la base + période sélectionnée).
 *
 * @param abonnementsActive abonnements actifs
 */
public record AdminDashboardStats(
        long userAccountsActive,
        long structuresActive,
        long abonnementsActive,
        long newAbonnementsInPeriod,
        long newStructuresInPeriod,
        long newUsersInPeriod,
        long facturesInPeriod,
        double facturesMontantTotalInPeriod,
        long abonnementsExpiringNext7Days,
        String databaseStatus,
        OffsetDateTime generatedAt) {
}
