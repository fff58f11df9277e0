package com.pelralio.suite.store.migration;

import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.repositories.AbonnementRepository;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abonnement destination pour la migration, recherché par l'{@code apiObjetId} cible.
 * Si plusieurs lignes existent, prend la mise à jour la plus récente puis la création la plus récente
 * (ordre de {@code findAllByApiObjetIdOrderByUpdateAtDescCreateAtDesc}).
 */
public final class MigrationTargetAbonnement {

    private static final Logger log = LoggerFactory.getLogger(MigrationTargetAbonnement.class);

    private MigrationTargetAbonnement() {}

    public static Optional<Abonnement> find(AbonnementRepository abonnementRepository, MigrationProperties props) {
        String apiId = MigrationRunEffective.targetApiObjetId(props);
        // Without a target id there is nothing to look up, so empty is returned without querying.
        if (apiId.isBlank()) {
            return Optional.empty();
        }
        List<Abonnement> matches = abonnementRepository.findAllByApiObjetIdOrderByUpdateAtDescCreateAtDesc(apiId);
        if (matches.isEmpty()) {
            return Optional.empty();
        }
        // Duplicates are only logged; the first row of the repository ordering is kept.
        if (matches.size() > 1) {
            log.warn(
                    "{} abonnements existent déjà pour apiObjetId cible {}; utilisation du plus récent ({})",
                    matches.size(),
                    apiId,
                    matches.getFirst().getId());
        }
        return Optional.of(matches.getFirst());
    }

    /**
     * Returns the id of the same abonnement chosen by find, or null when none matches.
     */
    public static String idOrNull(AbonnementRepository abonnementRepository, MigrationProperties props) {
        return find(abonnementRepository, props).map(Abonnement::getId).orElse(null);
    }
}
