package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.BonCommande;
import com.pelralio.suite.store.models.BonCommandeEquipement;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.repositories.BonCommandeEquipementRepository;
import com.pelralio.suite.store.repositories.BonCommandeRepository;
import com.pelralio.suite.store.support.MigrationImportContext;

import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Alimente la table normalisee {@code bon_commande_equipement} pour les bons de
 * commande sans lignes normalisees, a partir de la colonne JSON
 * {@code equipements}.
 *
 * Idempotent : ne traite que les bons sans aucune ligne normalisee. Une fois
 * un bon traite, il ne remonte plus en requete. Si un bon garde zero ligne
 * (JSON absent ou illisible), il reste selectionnable : l'ensemble des bons
 * deja vus dans {@code executer} empeche alors de le traiter en boucle, et il
 * sera simplement retente au prochain demarrage.
 *
 * Desactivable via {@code bon-commande.equipements.backfill.enabled=false}.
 */
@Slf4j
@Component
@ConditionalOnProperty(
    name = "bon-commande.equipements.backfill.enabled",
    havingValue = "true",
    matchIfMissing = true
)
public class BonCommandeEquipementBackfill {

    /**
     * Number of bon ids fetched per query round, beyond those already tried.
     */
    private static final int TAILLE_LOT = 200;

    private final BonCommandeRepository bonCommandeRepository;
    private final BonCommandeEquipementRepository bonCommandeEquipementRepository;
    private final BonCommandeEquipementMapper equipementMapper;
    private final TransactionTemplate transactionTemplate;
    private final AtomicBoolean ran = new AtomicBoolean(false);

    public BonCommandeEquipementBackfill(
        BonCommandeRepository bonCommandeRepository,
        BonCommandeEquipementRepository bonCommandeEquipementRepository,
        BonCommandeEquipementMapper equipementMapper,
        PlatformTransactionManager transactionManager
    ) {
        this.bonCommandeRepository = bonCommandeRepository;
        this.bonCommandeEquipementRepository = bonCommandeEquipementRepository;
        this.equipementMapper = equipementMapper;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    @EventListener(ApplicationReadyEvent.class)
    public void onReady() {
        // The ready event can fire more than once, for instance with parent and child contexts;
        // the flag limits the backfill to one run per instance.
        if (!ran.compareAndSet(false, true)) {
            return;
        }
        try {
            executer();
        } catch (Exception e) {
            log.error("Backfill bon_commande_equipement interrompu : {}", e.getMessage(), e);
        }
    }

    private void executer() {
        Set<String> dejaVus = new HashSet<>();
        int bonsRepris = 0;
        int lignesCreees = 0;
        while (true) {
            // Bons already tried stay in the result, so the limit grows by their count to keep
            // reaching bons not yet seen.
            List<String> ids = bonCommandeRepository.findIdsSansLignesNormalisees(TAILLE_LOT + dejaVus.size());
            if (ids == null || ids.isEmpty()) {
                break;
            }
            // Keeps only ids not seen before in this run. Bons left with zero lines are still
            // returned by the query, and without this filter the loop would never end.
            List<String> aTraiter = ids.stream().filter(dejaVus::add).toList();
            // Every returned id was already tried, so the remaining bons cannot be filled; stop
            // rather than loop.
            if (aTraiter.isEmpty()) {
                log.warn(
                    "Backfill bon_commande_equipement : {} bon(s) sans lignes exploitables, arret",
                    ids.size()
                );
                break;
            }
            for (String id : aTraiter) {
                int lignes = reprendreBon(id);
                if (lignes > 0) {
                    bonsRepris++;
                    lignesCreees += lignes;
                }
            }
        }
        if (bonsRepris > 0) {
            log.info(
                "Backfill bon_commande_equipement : {} bon(s) repris, {} ligne(s) creee(s)",
                bonsRepris,
                lignesCreees
            );
        } else {
            log.debug("Backfill bon_commande_equipement : rien a reprendre");
        }
    }

    private int reprendreBon(String bonCommandeId) {
        // Each bon gets its own transaction, so one failing bon does not roll back the others
        // already written.
        Integer lignes = transactionTemplate.execute(status -> {
            Optional<BonCommande> bonOpt = bonCommandeRepository.findById(bonCommandeId);
            if (bonOpt.isEmpty()) {
                return 0;
            }
            BonCommande bon = bonOpt.get();
            List<Equipement> equipements = equipementMapper.readEquipements(bon.getEquipements());
            if (equipements.isEmpty()) {
                log.warn("Backfill bon_commande_equipement : equipements illisibles sur le bon {}", bonCommandeId);
                return 0;
            }
            List<BonCommandeEquipement> nouvelles = equipementMapper.toLignes(
                bonCommandeId,
                bon.getStructureId(),
                equipements
            );
            // On ne modifie rien sur le bon (ni datas ni audit) : la ligne est
            // esclave du bon, elle en copie simplement les horodatages.
            OffsetDateTime createAt = bon.getCreateAt() != null ? bon.getCreateAt() : OffsetDateTime.now();
            // A missing updateAt falls back to the createAt just chosen, so updateAt is never
            // earlier than createAt.
            OffsetDateTime updateAt = bon.getUpdateAt() != null ? bon.getUpdateAt() : createAt;
            for (BonCommandeEquipement ligne : nouvelles) {
                ligne.setCreateAt(createAt);
                ligne.setUpdateAt(updateAt);
                // Lines inherit the bon's soft-delete state, so a deleted bon yields deleted
                // lines.
                ligne.setDeleteAt(bon.getDeleteAt());
            }
            // The import context surrounds the save and is closed in finally so it cannot leak
            // onto later work on this thread.
            MigrationImportContext.begin();
            try {
                bonCommandeEquipementRepository.saveAll(nouvelles);
            } finally {
                MigrationImportContext.end();
            }
            return nouvelles.size();
        });
        // execute may return null; that is treated as zero lines created.
        return lignes != null ? lignes : 0;
    }
}
