/*
 * Builds kitchen tickets (bons) for a restaurant order, each made of a header row and one line per
 * order line and quantity. createBonFromPendingLines works out, for each order line still waiting,
 * the quantity ordered but not yet sent, then hands those deltas to createBonWithDeltas.
 * createAnnulationBon follows the same steps for cancellations. Each builder first saves the
 * header through saveBonHeader to get its id, then saves the lines that point to it. Results,
 * including the read methods, go through hydrate so each bon is returned with its lines. All
 * queries are scoped by structureId and apiObjetId and ignore soft-deleted rows.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.RestoBonCommande;
import com.pelralio.suite.store.models.RestoBonLigne;
import com.pelralio.suite.store.models.RestoCommande;
import com.pelralio.suite.store.models.RestoLigneCommande;
import com.pelralio.suite.store.models.enums.StatutLigneCommande;
import com.pelralio.suite.store.models.enums.TypeBonCommandeResto;
import com.pelralio.suite.store.models.enums.TypeBonLigneResto;
import com.pelralio.suite.store.repositories.RestoBonCommandeRepository;
import com.pelralio.suite.store.repositories.RestoBonLigneRepository;
import com.pelralio.suite.store.repositories.RestoCommandeRepository;
import com.pelralio.suite.store.repositories.RestoLigneCommandeRepository;
import com.pelralio.suite.store.services.RestoBonService;

import jakarta.persistence.EntityNotFoundException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RestoBonServiceImpl implements RestoBonService {

    /**
     * Tolerance for double rounding in quantities. For example, a quantity of 0.30000000000000004
     * against 0.3 sent gives a delta of about 5.5e-17, which is below 1e-9, so nothing is sent.
     */
    private static final double QTY_EPS = 1e-9;

    private final RestoBonCommandeRepository bonRepository;
    private final RestoBonLigneRepository bonLigneRepository;
    private final RestoCommandeRepository commandeRepository;
    private final RestoLigneCommandeRepository ligneRepository;

    public RestoBonServiceImpl(
            RestoBonCommandeRepository bonRepository,
            RestoBonLigneRepository bonLigneRepository,
            RestoCommandeRepository commandeRepository,
            RestoLigneCommandeRepository ligneRepository) {
        this.bonRepository = bonRepository;
        this.bonLigneRepository = bonLigneRepository;
        this.commandeRepository = commandeRepository;
        this.ligneRepository = ligneRepository;
    }

    @Override
    public RestoBonCommande createBonFromPendingLines(
            String commandeId,
            String structureId,
            String apiObjetId,
            String auteurUserAccountId) {
        validateTenant(structureId, apiObjetId);
        // Only checks that the order exists for this tenant, so an unknown order fails before any
        // line is read.
        findCommande(commandeId, structureId, apiObjetId);

        List<RestoLigneCommande> lignes = ligneRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commandeId, structureId, apiObjetId);

        // A LinkedHashMap keeps the lines in the createAt order of the query, so bon lines are
        // built in that order.
        Map<String, Double> deltas = new LinkedHashMap<>();
        for (RestoLigneCommande ligne : lignes) {
            if (!isPendingForSend(ligne)) {
                continue;
            }
            // Example: ordered 3, already sent 1, gives a delta of 2, so 2 units go on the ticket.
            // Lines that are cancelled or on hold are skipped by isPendingForSend.
            double delta = ligne.getQuantite() - ligne.getQuantiteEnvoyee();
            if (delta > QTY_EPS) {
                deltas.put(ligne.getId(), delta);
            }
        }

        if (deltas.isEmpty()) {
            throw new IllegalArgumentException("Aucune ligne en attente à envoyer en cuisine");
        }
        // No forced type or print config is passed, so the type is chosen from earlier bons and
        // printConfigId stays null.
        return createBonWithDeltas(commandeId, structureId, apiObjetId, auteurUserAccountId, deltas, null, null);
    }

    @Override
    public RestoBonCommande createBonWithDeltas(
            String commandeId,
            String structureId,
            String apiObjetId,
            String auteurUserAccountId,
            Map<String, Double> deltasByLigneId,
            TypeBonCommandeResto forcedType,
            String printConfigId) {
        validateTenant(structureId, apiObjetId);
        RestoCommande commande = findCommande(commandeId, structureId, apiObjetId);

        if (deltasByLigneId == null || deltasByLigneId.isEmpty()) {
            throw new IllegalArgumentException("Aucune quantité à envoyer en cuisine");
        }

        // Indexes the order's live lines by id. The merge function keeps the first line if an id
        // repeats, instead of letting toMap throw.
        Map<String, RestoLigneCommande> lignesById = ligneRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commandeId, structureId, apiObjetId)
                .stream()
                .collect(Collectors.toMap(RestoLigneCommande::getId, Function.identity(), (a, b) -> a));

        // When no type is forced, the first bon of an order is CREATION and any later one is
        // AJOUT. Only bons without deleteAt count.
        TypeBonCommandeResto type = forcedType;
        if (type == null) {
            boolean hasPrevious = bonRepository.existsByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                    commandeId, structureId, apiObjetId);
            type = hasPrevious ? TypeBonCommandeResto.AJOUT : TypeBonCommandeResto.CREATION;
        }

        // The header is saved before its lines because each line stores the saved bon's id.
        RestoBonCommande savedBon = saveBonHeader(commande, type, auteurUserAccountId, structureId, apiObjetId, printConfigId);

        List<RestoBonLigne> bonLignes = new ArrayList<>();
        for (Map.Entry<String, Double> entry : deltasByLigneId.entrySet()) {
            // A null or non-positive quantity, e.g. 0 or -1, is skipped silently. An id that is
            // not a live line of this order throws EntityNotFoundException.
            double qty = entry.getValue() == null ? 0d : entry.getValue();
            if (qty <= QTY_EPS) {
                continue;
            }
            RestoLigneCommande ligne = lignesById.get(entry.getKey());
            if (ligne == null) {
                throw new EntityNotFoundException("Ligne de commande non trouvée: " + entry.getKey());
            }
            bonLignes.add(buildBonLigne(
                    savedBon.getId(), ligne, qty, TypeBonLigneResto.NORMAL, structureId, apiObjetId));
        }

        // All these checks throw unchecked exceptions, so the surrounding transaction rolls back
        // the header that was already saved.
        if (bonLignes.isEmpty()) {
            throw new IllegalArgumentException("Aucune quantité à envoyer en cuisine");
        }
        bonLigneRepository.saveAll(bonLignes);

        return hydrate(savedBon);
    }

    @Override
    public RestoBonCommande createAnnulationBon(
            String commandeId,
            String structureId,
            String apiObjetId,
            String auteurUserAccountId,
            Map<String, Double> cancelByLigneId,
            String printConfigId) {
        validateTenant(structureId, apiObjetId);
        RestoCommande commande = findCommande(commandeId, structureId, apiObjetId);

        if (cancelByLigneId == null || cancelByLigneId.isEmpty()) {
            throw new IllegalArgumentException("Aucune quantité à annuler en cuisine");
        }

        Map<String, RestoLigneCommande> lignesById = ligneRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commandeId, structureId, apiObjetId)
                .stream()
                .collect(Collectors.toMap(RestoLigneCommande::getId, Function.identity(), (a, b) -> a));

        // The type is always ANNULATION here, whatever bons came before.
        RestoBonCommande savedBon = saveBonHeader(
                commande, TypeBonCommandeResto.ANNULATION, auteurUserAccountId, structureId, apiObjetId, printConfigId);

        List<RestoBonLigne> bonLignes = new ArrayList<>();
        // Each positive entry becomes an ANNULATION line with the quantity as given. Missing ids
        // and an all-zero map fail as in createBonWithDeltas.
        for (Map.Entry<String, Double> entry : cancelByLigneId.entrySet()) {
            double qty = entry.getValue() == null ? 0d : entry.getValue();
            if (qty <= QTY_EPS) {
                continue;
            }
            RestoLigneCommande ligne = lignesById.get(entry.getKey());
            if (ligne == null) {
                throw new EntityNotFoundException("Ligne de commande non trouvée: " + entry.getKey());
            }
            bonLignes.add(buildBonLigne(
                    savedBon.getId(), ligne, qty, TypeBonLigneResto.ANNULATION, structureId, apiObjetId));
        }

        if (bonLignes.isEmpty()) {
            throw new IllegalArgumentException("Aucune quantité à annuler en cuisine");
        }
        bonLigneRepository.saveAll(bonLignes);

        return hydrate(savedBon);
    }

    @Override
    public boolean isPendingForSend(RestoLigneCommande ligne) {
        // Returns false for null, cancelled or held lines. Otherwise a line is pending only when
        // the ordered quantity exceeds the sent quantity by more than QTY_EPS.
        if (ligne == null) {
            return false;
        }
        if (ligne.getStatutLigne() == StatutLigneCommande.ANNULEE) {
            return false;
        }
        if (ligne.isHold()) {
            return false;
        }
        return ligne.getQuantite() > ligne.getQuantiteEnvoyee() + QTY_EPS;
    }

    @Override
    @Transactional(readOnly = true)
    public List<RestoBonCommande> findByCommandeId(String commandeId, String structureId, String apiObjetId) {
        validateTenant(structureId, apiObjetId);
        // Does not check that the order exists, so an unknown commandeId returns an empty list.
        // Each bon costs one extra query to load its lines.
        return bonRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commandeId, structureId, apiObjetId)
                .stream()
                .map(this::hydrate)
                .toList();
    }

    @Override
    @Transactional(readOnly = true)
    public RestoBonCommande getById(String id, String structureId, String apiObjetId) {
        validateTenant(structureId, apiObjetId);
        return hydrate(findBon(id, structureId, apiObjetId));
    }

    private RestoBonCommande saveBonHeader(
            RestoCommande commande,
            TypeBonCommandeResto type,
            String auteurUserAccountId,
            String structureId,
            String apiObjetId,
            String printConfigId) {
        RestoBonCommande bon = new RestoBonCommande();
        bon.setCommandeId(commande.getId());
        bon.setType(type);
        bon.setAuteurUserAccountId(auteurUserAccountId);
        bon.setImprime(false);
        bon.setEnvoyeKds(false);
        // A blank printConfigId is stored as null and any other value is trimmed. New headers
        // always start not printed and not sent to the KDS.
        bon.setPrintConfigId(isBlank(printConfigId) ? null : printConfigId.trim());
        bon.setStructureId(structureId);
        bon.setApiObjetId(apiObjetId);
        bon.setActif(true);
        bon.setDeleteAt(null);
        return bonRepository.save(bon);
    }

    private RestoBonLigne buildBonLigne(
            String bonId,
            RestoLigneCommande ligne,
            double quantite,
            TypeBonLigneResto type,
            String structureId,
            String apiObjetId) {
        // Copies the dish id, label, options, note and allergies from the order line, so the
        // ticket keeps these values even if the order line changes later.
        RestoBonLigne bonLigne = new RestoBonLigne();
        bonLigne.setBonId(bonId);
        bonLigne.setLigneCommandeId(ligne.getId());
        bonLigne.setPlatId(ligne.getPlatId());
        bonLigne.setLibellePlat(ligne.getLibellePlat());
        bonLigne.setQuantite(quantite);
        bonLigne.setOptionsChoisies(ligne.getOptionsChoisies());
        bonLigne.setNote(ligne.getNote());
        bonLigne.setAllergiesJson(ligne.getAllergiesJson());
        bonLigne.setType(type);
        bonLigne.setStructureId(structureId);
        bonLigne.setApiObjetId(apiObjetId);
        bonLigne.setActif(true);
        bonLigne.setDeleteAt(null);
        return bonLigne;
    }

    private RestoBonCommande hydrate(RestoBonCommande bon) {
        // Replaces the bon's lines with its live lines for the same tenant, sorted by creation
        // time, and returns the same instance.
        bon.setLignes(
                bonLigneRepository.findByBonIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        bon.getId(), bon.getStructureId(), bon.getApiObjetId()));
        return bon;
    }

    private RestoCommande findCommande(String id, String structureId, String apiObjetId) {
        return commandeRepository
                .findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(id, structureId, apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException("Commande non trouvée avec l'ID: " + id));
    }

    private RestoBonCommande findBon(String id, String structureId, String apiObjetId) {
        return bonRepository
                .findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(id, structureId, apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException("Bon de commande non trouvé avec l'ID: " + id));
    }

    private void validateTenant(String structureId, String apiObjetId) {
        if (isBlank(structureId)) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (isBlank(apiObjetId)) {
            throw new IllegalArgumentException("L'identifiant API objet est requis");
        }
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
