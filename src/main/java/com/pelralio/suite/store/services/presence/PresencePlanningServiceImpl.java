/*
 * Lists and replaces a structure's weekly working hours, one row per weekday, ordered by
 * jourSemaine. remplacer validates every incoming line before touching storage, so a refused
 * request leaves the schedule unchanged. It then soft-deletes all active rows with one shared
 * timestamp and inserts fresh rows, so a successful call fully replaces the schedule instead of
 * merging with it.
 */
package com.pelralio.suite.store.services.presence;

import com.pelralio.suite.store.models.presence.PresencePlanning;
import com.pelralio.suite.store.presence.PresenceJourAssembler;
import com.pelralio.suite.store.presence.PresenceRefusException;
import com.pelralio.suite.store.repositories.PresencePlanningRepository;

import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PresencePlanningServiceImpl implements PresencePlanningService {

    private final PresencePlanningRepository repository;

    public PresencePlanningServiceImpl(PresencePlanningRepository repository) {
        this.repository = repository;
    }

    @Override
    @Transactional(readOnly = true)
    public List<PresencePlanning> lister(String structureId) {
        exigerStructure(structureId);
        return repository.findByStructureIdAndDeleteAtIsNullOrderByJourSemaineAsc(structureId);
    }

    @Override
    @Transactional
    public List<PresencePlanning> remplacer(String structureId,
                                            List<LignePlanning> lignes) {
        exigerStructure(structureId);
        // A null list is treated as empty, which soft-deletes the whole schedule and inserts
        // nothing.
        List<LignePlanning> demande = lignes == null ? List.of() : lignes;
        // Shared across all lines so that valider can detect a weekday that appears twice.
        Set<Integer> jours = new HashSet<>();
        for (LignePlanning ligne : demande) {
            valider(ligne, jours);
        }

        // One timestamp is used for all rows deleted by this call.
        OffsetDateTime maintenant = OffsetDateTime.now();
        List<PresencePlanning> existants =
                repository.findByStructureIdAndDeleteAtIsNullOrderByJourSemaineAsc(structureId);
        for (PresencePlanning existant : existants) {
            existant.setDeleteAt(maintenant);
        }
        repository.saveAll(existants);
        // Flushing writes the deleteAt updates to the database before any new row for the same
        // weekday is inserted.
        repository.flush();

        for (LignePlanning ligne : demande) {
            PresencePlanning planning = new PresencePlanning();
            planning.setStructureId(structureId);
            planning.setJourSemaine(ligne.jourSemaine());
            planning.setHeureArrivee(ligne.heureArrivee());
            planning.setHeureDepart(ligne.heureDepart());
            // The break is stored only when PresenceJourAssembler.pauseComplete accepts the pair.
            // Otherwise both break fields stay unset on the new row.
            if (PresenceJourAssembler.pauseComplete(
                    ligne.pauseDebut(),
                    ligne.pauseFin())) {
                planning.setPauseDebut(ligne.pauseDebut());
                planning.setPauseFin(ligne.pauseFin());
            }
            repository.save(planning);
        }
        // Queried again so the caller receives the persisted rows in weekday order rather than
        // request order.
        return repository.findByStructureIdAndDeleteAtIsNullOrderByJourSemaineAsc(structureId);
    }

    private void valider(LignePlanning ligne, Set<Integer> jours) {
        // Weekdays must be 1 to 7, so 0 or 8 is refused. A null line is refused here too.
        if (ligne == null || ligne.jourSemaine() == null
                || ligne.jourSemaine() < 1 || ligne.jourSemaine() > 7) {
            throw new PresenceRefusException("HORAIRE_INVALIDE",
                    "Le jour de semaine doit être compris entre 1 et 7.");
        }
        // Set.add returns false on a repeat, so two lines for day 3 are refused.
        if (!jours.add(ligne.jourSemaine())) {
            throw new PresenceRefusException("HORAIRE_INVALIDE",
                    "Un seul horaire est autorisé par jour.");
        }
        if (ligne.heureArrivee() == null || ligne.heureDepart() == null) {
            throw new PresenceRefusException("HORAIRE_INVALIDE",
                    "L'heure d'arrivée et l'heure de départ sont requises.");
        }
        boolean debut = ligne.pauseDebut() != null;
        boolean fin = ligne.pauseFin() != null;
        // A break needs both ends or neither. A start time without an end time is refused.
        if (debut != fin) {
            throw new PresenceRefusException("HORAIRE_INVALIDE",
                    "La pause doit avoir une heure de début et une heure de fin, ou aucune des deux.");
        }
        // The order is strict, so a break from 12:00 to 12:00 is refused.
        if (debut && !ligne.pauseFin().isAfter(ligne.pauseDebut())) {
            throw new PresenceRefusException("HORAIRE_INVALIDE",
                    "La fin de pause doit être après le début de pause.");
        }
    }

    private void exigerStructure(String structureId) {
        if (structureId == null || structureId.isBlank()) {
            throw new PresenceRefusException("HORAIRE_INVALIDE",
                    "La structure est requise.");
        }
    }
}
