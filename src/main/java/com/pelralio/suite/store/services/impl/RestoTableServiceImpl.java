/*
 * Manages restaurant tables scoped to a tenant pair (structureId and apiObjetId). Writes cover
 * creation with zone and name checks, updates, moves, soft deletion, merging tables into a group
 * through tableParenteId, and splitting a group again. Every repository lookup filters on a null
 * deleteAt, so archived tables never come back. The list and plan reads pass each loaded table
 * through hydrateResume. That method fills the live fields (order count, amount, opening time,
 * server, status) from the table's open RestoCommande rows, then hands the table to the edit-lock
 * service. QR payloads are built from the structure's catalogue slug when one exists.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.catalogue.web.StorefrontHosts;
import com.pelralio.suite.store.dto.RestoOpenCommandesResponse;
import com.pelralio.suite.store.models.RestoCommande;
import com.pelralio.suite.store.models.RestoTable;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.FormeTable;
import com.pelralio.suite.store.models.enums.StatutCommandeResto;
import com.pelralio.suite.store.models.enums.StatutTable;
import com.pelralio.suite.store.repositories.RestoCommandeRepository;
import com.pelralio.suite.store.repositories.RestoTableRepository;
import com.pelralio.suite.store.repositories.RestoZoneRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.RestoCommandeService;
import com.pelralio.suite.store.services.RestoEditLockService;
import com.pelralio.suite.store.services.RestoTableService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.criteria.Predicate;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a Spring transaction, and getOpenCommandes narrows it to read-only.
 * A RuntimeException such as IllegalArgumentException rolls back changes already made to loaded
 * entities, for example the partial updates in fusionner.
 */
@Service
@Transactional
public class RestoTableServiceImpl implements RestoTableService {

    @Autowired
    private RestoTableRepository tableRepository;

    @Autowired
    private RestoZoneRepository zoneRepository;

    @Autowired
    private RestoCommandeRepository commandeRepository;

    @Autowired
    private UserAccountRepository userAccountRepository;

    @Autowired
    private RestoCommandeService commandeService;

    /**
     * Called at the end of both branches of hydrateResume to fill the table's edit-lock fields
     * after the status has been recomputed.
     */
    @Autowired
    private RestoEditLockService editLockService;

    /**
     * Read only by buildQrPayload, to fetch the structure's catalogue slug.
     */
    @Autowired
    private StructureRepository structureRepository;

    /**
     * Turns a catalogue slug into the public storefront URL that prefixes the QR payload.
     */
    @Autowired
    private StorefrontHosts storefrontHosts;

    @Override
    public RestoTable createTable(RestoTable table) {
        // The checks run in a fixed order: tenant, zone, capacity, name, uniqueness. Whichever
        // fails first decides the error message.
        validateTenant(table.getStructureId(), table.getApiObjetId());
        if (table.getZoneId() == null || table.getZoneId().trim().isEmpty())
            throw new IllegalArgumentException("La zone de la table est requise");
        // The zone must exist, be undeleted and belong to the same tenant. A zone id from another
        // structure is rejected here even when it exists.
        zoneRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                        table.getZoneId(), table.getStructureId(), table.getApiObjetId())
                .orElseThrow(() -> new IllegalArgumentException("La zone indiquée est introuvable pour ce tenant"));
        // Zero and negative values are rejected. A capacity of 1 is the smallest accepted.
        if (table.getCapacite() <= 0)
            throw new IllegalArgumentException("La capacité doit être un entier strictement positif");
        if (table.getNom() == null || table.getNom().trim().isEmpty())
            throw new IllegalArgumentException("Le nom de la table est requis");
        // The name match ignores case and uses trimmed values, so "Terrasse 1" collides with an
        // existing " terrasse 1" in the same zone. The same name in another zone is allowed.
        Optional<RestoTable> existing = tableRepository
                .findByNomIgnoreCaseAndZoneIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                        table.getNom().trim(), table.getZoneId().trim(),
                        table.getStructureId(), table.getApiObjetId());
        if (existing.isPresent())
            throw new IllegalArgumentException("Une table portant ce nom existe déjà dans cette zone");
        // The name is stored trimmed, so later uniqueness checks compare like with like.
        table.setNom(table.getNom().trim());
        // A caller-supplied status is kept. Only a missing one defaults to LIBRE.
        if (table.getStatut() == null) table.setStatut(StatutTable.LIBRE);
        table.setActif(true);
        table.setCreateAt(OffsetDateTime.now());
        table.setUpdateAt(OffsetDateTime.now());
        // Le QR est basé sur l'id : on l'assigne après une première sauvegarde pour disposer de
        // l'id généré, puis on persiste la table avec son QR.
        RestoTable saved = tableRepository.save(table);
        // The second save stores the QR payload, which can only be built once the first save has
        // produced the id.
        saved.setQrCode(buildQrPayload(saved.getStructureId(), saved.getId()));
        return tableRepository.save(saved);
    }

    @Override
    public RestoTable updateTable(RestoTable table) {
        // Unlike createTable, this method does not call validateTenant. A null tenant id simply
        // finds no table and ends in EntityNotFoundException.
        if (table.getId() == null || table.getId().trim().isEmpty())
            throw new IllegalArgumentException("L'identifiant de la table est requis pour la mise à jour");
        RestoTable existing = tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                        table.getId(), table.getStructureId(), table.getApiObjetId())
                .orElseThrow(() -> new EntityNotFoundException("Table non trouvée avec l'ID: " + table.getId()));
        if (table.getCapacite() <= 0)
            throw new IllegalArgumentException("La capacité doit être un entier strictement positif");
        if (table.getNom() == null || table.getNom().trim().isEmpty())
            throw new IllegalArgumentException("Le nom de la table est requis");
        // A null or blank zone id keeps the table in its current zone. For example, zoneId "  "
        // with a stored "Z1" gives targetZoneId "Z1".
        String targetZoneId = (table.getZoneId() != null && !table.getZoneId().isBlank())
                ? table.getZoneId().trim()
                : existing.getZoneId();
        // Unicité du nom dans la zone (exclut la table courante)
        Optional<RestoTable> withSameNom = tableRepository
                .findByNomIgnoreCaseAndZoneIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                        table.getNom().trim(), targetZoneId,
                        table.getStructureId(), table.getApiObjetId());
        // The match is ignored when it is the table being updated, so renaming "bar 2" to "Bar 2"
        // passes. Any other table with that name in the target zone is rejected.
        if (withSameNom.isPresent() && !withSameNom.get().getId().equals(existing.getId()))
            throw new IllegalArgumentException("Une autre table porte déjà ce nom dans cette zone");
        // A blank zone id resolves to the current zone above, so it never enters this branch.
        if (!Objects.equals(targetZoneId, existing.getZoneId())) {
            // The new zone is checked against the tenant only when it differs from the stored one.
            zoneRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                            targetZoneId, table.getStructureId(), table.getApiObjetId())
                    .orElseThrow(() -> new IllegalArgumentException("La zone indiquée est introuvable pour ce tenant"));
            existing.setZoneId(targetZoneId);
        }
        existing.setNom(table.getNom().trim());
        existing.setCapacite(table.getCapacite());
        // Status and shape keep their stored values when the payload leaves them null. Position,
        // size and rotation below are copied unconditionally.
        if (table.getStatut() != null) existing.setStatut(table.getStatut());
        if (table.getForme() != null) existing.setForme(table.getForme());
        existing.setPosX(table.getPosX());
        existing.setPosY(table.getPosY());
        existing.setLargeur(table.getLargeur());
        existing.setHauteur(table.getHauteur());
        existing.setRotation(table.getRotation());
        existing.setUpdateAt(OffsetDateTime.now());
        return tableRepository.save(existing);
    }

    /**
     * Only coordinates and rotation change. There is no range check on the values and no tenant
     * validation beyond the lookup itself.
     */
    @Override
    public RestoTable updatePosition(String id, String structureId, String apiObjetId,
                                     double posX, double posY, double rotation) {
        RestoTable existing = tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                        id, structureId, apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException("Table non trouvée avec l'ID: " + id));
        existing.setPosX(posX);
        existing.setPosY(posY);
        existing.setRotation(rotation);
        existing.setUpdateAt(OffsetDateTime.now());
        return tableRepository.save(existing);
    }

    @Override
    public RestoTable regenererQrCode(String id, String structureId, String apiObjetId) {
        RestoTable existing = tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                        id, structureId, apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException("Table non trouvée avec l'ID: " + id));
        // The payload is rebuilt from the structure's catalogue slug at call time, so the result
        // follows the current slug or the fallback path.
        existing.setQrCode(buildQrPayload(structureId, id));
        existing.setUpdateAt(OffsetDateTime.now());
        return tableRepository.save(existing);
    }

    @Override
    public void deleteTable(String id, String structureId, String apiObjetId) {
        RestoTable existing = tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                        id, structureId, apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException("Table non trouvée avec l'ID: " + id));
        // This is a soft delete. Setting deleteAt hides the table from every DeleteAtIsNull lookup
        // in this service, while the row stays in the database.
        existing.setActif(false);
        existing.setDeleteAt(OffsetDateTime.now());
        tableRepository.save(existing);
    }

    @Override
    public List<RestoTable> fusionner(String principalId, List<String> tableIds, String structureId, String apiObjetId) {
        validateTenant(structureId, apiObjetId);
        // Null and empty lists are rejected up front. Ids that match no undeleted table of this
        // tenant are dropped by findByIdIn without an error.
        if (tableIds == null || tableIds.isEmpty())
            throw new IllegalArgumentException("Sélectionnez au moins une table à fusionner");

        RestoTable principal = tableRepository
                .findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(principalId, structureId, apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException("Table principale introuvable"));
        // The principal may already lead a group, and new tables are then added to it. It must not
        // itself be a child of another table.
        if (principal.getTableParenteId() != null && !principal.getTableParenteId().isEmpty())
            throw new IllegalArgumentException("La table principale est déjà rattachée à un groupe");

        List<RestoTable> aFusionner = tableRepository
                .findByIdInAndStructureIdAndApiObjetIdAndDeleteAtIsNull(tableIds, structureId, apiObjetId);
        for (RestoTable t : aFusionner) {
            // The principal may appear in tableIds. It is skipped, so it never gets itself as
            // parent.
            if (t.getId().equals(principal.getId())) continue;
            if (!Objects.equals(t.getZoneId(), principal.getZoneId()))
                throw new IllegalArgumentException("Toutes les tables doivent appartenir à la même zone");
            // This also rejects a table that is already a child of this same principal, so
            // re-merging an existing member fails.
            if (t.getTableParenteId() != null && !t.getTableParenteId().isEmpty())
                throw new IllegalArgumentException("La table " + t.getNom() + " est déjà fusionnée");
            // une table déjà principale d'un autre groupe ne peut pas devenir une fille
            boolean estPrincipale = !tableRepository.findByTableParenteIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                    t.getId(), structureId, apiObjetId).isEmpty();
            if (estPrincipale)
                throw new IllegalArgumentException("La table " + t.getNom() + " est déjà la principale d'un groupe");
            t.setTableParenteId(principal.getId());
            t.setUpdateAt(OffsetDateTime.now());
        }
        tableRepository.saveAll(aFusionner);
        // Returns the whole group, not just the merged ids. For principal A with existing child D
        // and tableIds [A, B, C], the result is [A, D, B, C] in repository order for the children.
        return groupe(principal.getId(), structureId, apiObjetId);
    }

    @Override
    public List<RestoTable> diviser(String tableId, String structureId, String apiObjetId) {
        validateTenant(structureId, apiObjetId);
        RestoTable table = tableRepository
                .findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(tableId, structureId, apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException("Table introuvable"));
        // A child resolves to its parent, and a standalone or principal table resolves to itself.
        // Calling this with any member therefore splits the whole group.
        String principalId = (table.getTableParenteId() != null && !table.getTableParenteId().isEmpty())
                ? table.getTableParenteId() : table.getId();
        // Détacher les filles du groupe.
        List<RestoTable> filles = tableRepository.findByTableParenteIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                principalId, structureId, apiObjetId);
        for (RestoTable f : filles) {
            f.setTableParenteId(null);
            f.setUpdateAt(OffsetDateTime.now());
        }
        tableRepository.saveAll(filles);
        // Returns only the detached children and never the principal. A table with no group gives
        // an empty list.
        return filles;
    }

    /**
     * The principal comes first, followed by its children. If the principal is no longer found,
     * only the children are returned.
     */
    private List<RestoTable> groupe(String principalId, String structureId, String apiObjetId) {
        List<RestoTable> result = new ArrayList<>();
        tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(principalId, structureId, apiObjetId)
                .ifPresent(result::add);
        result.addAll(tableRepository.findByTableParenteIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                principalId, structureId, apiObjetId));
        return result;
    }

    @Override
    public Optional<RestoTable> getTableById(String id, String structureId, String apiObjetId) {
        // Unlike the list methods, no hydrateResume runs here, so the live fields are not
        // recomputed.
        return tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                id, structureId, apiObjetId);
    }

    @Override
    public List<RestoTable> findTablesByZone(String zoneId, String structureId, String apiObjetId) {
        // This path skips validateTenant. Each table then costs an order query, a possible user
        // lookup and an edit-lock call in hydrateResume.
        List<RestoTable> tables = tableRepository.findByZoneIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                zoneId, structureId, apiObjetId);
        for (RestoTable t : tables) hydrateResume(t, structureId, apiObjetId);
        return tables;
    }

    /**
     * Recalcul des champs live de la fiche table uniquement via {@code RestoCommande}, sur le champ
     * {@code tableId} : commandes ouvertes = non ENCAISSEE/CLOTUREE/ANNULEE.
     *
     * Le statut calculé tient compte des commandes EN_PREPARATION (ENVOYEE/EN_PREPARATION) et PRETE_A_PAYER (PRETE/SERVIE).
     *
     * <ul>
     *   <li>{@code nbCommandes} : compte des commandes ouvertes (tableId, non ENCAISSEE/CLOTUREE/ANNULEE).</li>
     *   <li>{@code montantEnCours} : somme {@code total} des mêmes commandes.</li>
     *   <li>{@code ouvertDepuis} : createAt le plus ancien parmi ces commandes.</li>
     *   <li>{@code serveurLockId} : premier serveurId renseigné sur ces commandes (null si aucun).</li>
     *   <li>{@code statut} enrichi : EN_PREPARATION si ≥1 ENVOYEE/EN_PREPARATION ; sinon PRETE_A_PAYER si
     *       toutes PRETE/SERVIE ; sinon OCCUPEE.</li>
     *   <li>Aucune commande ouverte : serveur et verrou d'édition effacés, statut → LIBRE si OCCUPEE/EN_PREPARATION/PRETE_A_PAYER.</li>
     * </ul>
     */
    private void hydrateResume(RestoTable table, String structureId, String apiObjetId) {
        // A table without an id has no orders to match, so its live fields are left untouched.
        if (table.getId() == null) return;
        // RestoCommande.tableId == RestoTable.id
        List<RestoCommande> commandes = commandeRepository
                .findByTableIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                        table.getId(), structureId, apiObjetId);

        // For example, orders in ENCAISSEE, ENVOYEE and PRETE leave two open orders, so
        // nbCommandes is 2 and montantEnCours is the sum of their two totals.
        List<RestoCommande> ouvertes = commandes.stream()
                .filter(c -> c.getStatut() != StatutCommandeResto.ENCAISSEE
                        && c.getStatut() != StatutCommandeResto.CLOTUREE
                        && c.getStatut() != StatutCommandeResto.ANNULEE)
                .toList();

        table.setNbCommandes(ouvertes.size());
        double total = ouvertes.stream().mapToDouble(RestoCommande::getTotal).sum();
        table.setMontantEnCours(total);

        // Date de création de la plus ancienne commande ouverte.
        OffsetDateTime anciennete = ouvertes.stream()
                .map(RestoCommande::getCreateAt)
                .filter(d -> d != null)
                .min(OffsetDateTime::compareTo)
                .orElse(null);
        table.setOuvertDepuis(anciennete);

        // The first non-blank serveurId depends on the order in which the repository returns the
        // orders.
        String lockServeurId = ouvertes.stream()
                .map(RestoCommande::getServeurId)
                .filter(s -> s != null && !s.isBlank())
                .findFirst()
                .orElse(null);
        table.setServeurLockId(lockServeurId);
        // With no open orders lockServeurId is null, so resolveUserDisplayName returns early
        // without a query.
        table.setServeurLockNom(resolveUserDisplayName(lockServeurId));

        if (ouvertes.isEmpty()) {
            table.setServeurLockId(null);
            table.setServeurLockNom(null);
            // Only the three live statuses fall back to LIBRE. Any other stored status is left as
            // it is.
            if (table.getStatut() == StatutTable.OCCUPEE
                    || table.getStatut() == StatutTable.EN_PREPARATION
                    || table.getStatut() == StatutTable.PRETE_A_PAYER) {
                table.setStatut(StatutTable.LIBRE);
            }
            String lockCommandeId = table.getEditLockCommandeId();
            // Edit-lock fields are cleared only when the lock names a commande. A lock without a
            // commande id survives, for the edit-lock service to handle.
            if (lockCommandeId != null && !lockCommandeId.isBlank()) {
                table.setEditLockUserId(null);
                table.setEditLockExpiresAt(null);
                table.setEditLockCommandeId(null);
            }
            editLockService.hydrateTableEditLock(table);
            return;
        }

        // au moins une commande envoyée en cuisine (ENVOYEE/EN_PREPARATION)
        boolean enPrep = ouvertes.stream().anyMatch(c ->
                c.getStatut() == StatutCommandeResto.ENVOYEE
                        || c.getStatut() == StatutCommandeResto.EN_PREPARATION);

        // tout préparé/servi mais encore ouvert → PRETE_A_PAYER
        boolean allReadyOrServed = ouvertes.stream().allMatch(c ->
                c.getStatut() == StatutCommandeResto.PRETE
                        || c.getStatut() == StatutCommandeResto.SERVIE);

        // EN_PREPARATION takes precedence. [ENVOYEE, SERVIE] gives EN_PREPARATION, [PRETE, SERVIE]
        // gives PRETE_A_PAYER, and any open order in another status with none sent gives OCCUPEE.
        if (enPrep) {
            table.setStatut(StatutTable.EN_PREPARATION);
        } else if (allReadyOrServed) {
            table.setStatut(StatutTable.PRETE_A_PAYER);
        } else {
            table.setStatut(StatutTable.OCCUPEE);
        }
        editLockService.hydrateTableEditLock(table);
    }

    @Override
    public Page<RestoTable> findAllTables(String structureId, String apiObjetId, Pageable pageable,
                                          String zoneId, String filter, List<StatutTable> statuts,
                                          List<FormeTable> formes, Boolean principalOnly) {
        validateTenant(structureId, apiObjetId);
        // The statut filter matches the stored column, and hydrateResume then recomputes the
        // status of each returned table. The statuses on the page are therefore the recomputed
        // ones.
        Specification<RestoTable> spec = buildTableSpec(structureId, apiObjetId, zoneId, filter, statuts, formes, principalOnly);
        Page<RestoTable> page = tableRepository.findAll(spec, pageable);
        // Hydration runs only on the rows of the current page, after paging has happened in the
        // database.
        page.forEach(t -> hydrateResume(t, structureId, apiObjetId));
        return page;
    }

    @Override
    public List<RestoTable> findTablesForPlan(String zoneId, String structureId, String apiObjetId,
                                              String filter, List<StatutTable> statuts, List<FormeTable> formes,
                                              String sortBy, Boolean isAscending) {
        validateTenant(structureId, apiObjetId);
        if (zoneId == null || zoneId.trim().isEmpty())
            throw new IllegalArgumentException("La zone est requise");
        // The zone is mandatory, and principalOnly is fixed to false, so the plan shows children
        // of merged groups alongside their principals.
        Specification<RestoTable> spec = buildTableSpec(structureId, apiObjetId, zoneId, filter, statuts, formes, false);
        List<RestoTable> tables = tableRepository.findAll(spec);
        for (RestoTable t : tables) hydrateResume(t, structureId, apiObjetId);
        // Sorting happens in memory after hydration, so sorting by nbCommandes uses the freshly
        // computed counts.
        Comparator<RestoTable> comparator = tableComparator(sortBy, isAscending);
        if (comparator != null) tables.sort(comparator);
        return tables;
    }

    /**
     * Prédicats partagés entre la liste paginée et les vues Plan. Le scope tenant reste obligatoire et
     * le soft-delete exclut systématiquement les tables archivées.
     */
    private Specification<RestoTable> buildTableSpec(String structureId, String apiObjetId, String zoneId,
                                                     String filter, List<StatutTable> statuts,
                                                     List<FormeTable> formes, Boolean principalOnly) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            // These three predicates are always added, whatever filters are given.
            predicates.add(cb.equal(root.get("structureId"), structureId));
            predicates.add(cb.equal(root.get("apiObjetId"), apiObjetId));
            predicates.add(cb.isNull(root.get("deleteAt")));
            if (zoneId != null && !zoneId.trim().isEmpty())
                predicates.add(cb.equal(root.get("zoneId"), zoneId));
            if (statuts != null && !statuts.isEmpty())
                predicates.add(root.get("statut").in(statuts));
            if (formes != null && !formes.isEmpty())
                predicates.add(root.get("forme").in(formes));
            // A null parent and an empty-string parent both mean the table is a principal or
            // standalone, matching the checks in fusionner and diviser.
            if (Boolean.TRUE.equals(principalOnly))
                predicates.add(cb.or(cb.isNull(root.get("tableParenteId")),
                        cb.equal(root.get("tableParenteId"), "")));
            if (filter != null && !filter.trim().isEmpty()) {
                // The search is case-insensitive and matches anywhere in the name. " Ter " becomes
                // "%ter%", which matches "Terrasse 2". A % or _ typed by the user acts as a
                // wildcard.
                String pattern = "%" + filter.trim().toLowerCase(Locale.ROOT) + "%";
                predicates.add(cb.like(cb.lower(root.get("nom")), pattern));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    private Comparator<RestoTable> tableComparator(String sortBy, Boolean isAscending) {
        // With no sort key the order is name ascending, and isAscending is not applied.
        if (sortBy == null || sortBy.trim().isEmpty()) return Comparator.comparing(RestoTable::getNom, String.CASE_INSENSITIVE_ORDER);
        Comparator<RestoTable> cmp = switch (sortBy.trim()) {
            // A null zone sorts as the empty string, so it comes first in ascending order.
            case "zone", "zoneId" -> Comparator.comparing((RestoTable t) -> t.getZoneId() == null ? "" : t.getZoneId(), String.CASE_INSENSITIVE_ORDER);
            // Statuses are compared by enum name alphabetically, not by declaration order.
            case "statut" -> Comparator.comparing(t -> t.getStatut() == null ? "" : t.getStatut().name());
            case "capacite" -> Comparator.comparingInt(RestoTable::getCapacite);
            // A null count sorts as 0.
            case "commandes", "nbCommandes" -> Comparator.comparingInt(t -> t.getNbCommandes() == null ? 0 : t.getNbCommandes());
            // Unknown keys, including "nom", fall back to the name.
            default -> Comparator.comparing(t -> t.getNom() == null ? "" : t.getNom(), String.CASE_INSENSITIVE_ORDER);
        };
        // Only an explicit false reverses the order. Null means ascending.
        if (isAscending != null && !isAscending) cmp = cmp.reversed();
        return cmp;
    }

    @Override
    @Transactional(readOnly = true)
    public RestoOpenCommandesResponse getOpenCommandes(String tableId, String structureId, String apiObjetId,
                                                       String acteurUserAccountId) {
        // The table is checked first, so an unknown, deleted or other-tenant id raises
        // EntityNotFoundException before the commande service is called.
        tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(tableId, structureId, apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException("Table non trouvée avec l'ID: " + tableId));
        return commandeService.getOpenCommandesForTable(tableId, structureId, apiObjetId, acteurUserAccountId);
    }

    private String resolveUserDisplayName(String userAccountId) {
        if (userAccountId == null || userAccountId.isBlank()) return null;
        // The id is trimmed before the lookup. An unknown or deleted account gives a null name.
        return userAccountRepository.findByIdAndDeleteAtIsNull(userAccountId.trim())
                .map(RestoTableServiceImpl::formatUserName)
                .orElse(null);
    }

    private static String formatUserName(UserAccount u) {
        // For example, first " Ana " and last null give "Ana". Blank names fall back to the
        // trimmed phone, and then to the account id.
        String first = u.getFirstName() == null ? "" : u.getFirstName().trim();
        String last = u.getLastName() == null ? "" : u.getLastName().trim();
        String full = (first + " " + last).trim();
        if (!full.isEmpty()) return full;
        if (u.getPhone() != null && !u.getPhone().isBlank()) return u.getPhone().trim();
        return u.getId();
    }

    private void validateTenant(String structureId, String apiObjetId) {
        // Whitespace-only ids are rejected the same way as null ones.
        if (structureId == null || structureId.trim().isEmpty())
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        if (apiObjetId == null || apiObjetId.trim().isEmpty())
            throw new IllegalArgumentException("L'identifiant API objet est requis");
    }

    private String buildQrPayload(String structureId, String tableId) {
        // A missing structure and a blank slug both lead to the relative /boutique fallback.
        String slug = structureRepository.findById(structureId)
                .map(Structure::getCatalogueSlug)
                .orElse(null);
        String base;
        if (slug != null && !slug.isBlank()) {
            base = storefrontHosts.publicUrl(slug);
        } else {
            base = "/boutique/" + structureId;
        }
        // URLEncoder applies form encoding, so an id "t 1" ends as "?table=t+1". The structureId
        // in the fallback path is not encoded.
        return base + "?table=" + URLEncoder.encode(tableId, StandardCharsets.UTF_8);
    }
}
