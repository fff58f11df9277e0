package com.pelralio.suite.store.services.impl;
import com.pelralio.suite.store.models.RestoCommande;
import com.pelralio.suite.store.models.RestoLigneCommande;
import com.pelralio.suite.store.models.RestoTable;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.ModeServiceResto;
import com.pelralio.suite.store.models.enums.StatutCommandeResto;
import com.pelralio.suite.store.models.enums.StatutLivraison;
import com.pelralio.suite.store.models.enums.StatutTable;
import com.pelralio.suite.store.repositories.RestoCommandeRepository;
import com.pelralio.suite.store.repositories.RestoLigneCommandeRepository;
import com.pelralio.suite.store.repositories.RestoTableRepository;
import com.pelralio.suite.store.services.RestoCommandeService;
import com.pelralio.suite.store.services.RestoEditLockService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RestoCommandeServiceImpl implements RestoCommandeService {

    private final RestoCommandeRepository commandeRepository;
    private final RestoLigneCommandeRepository ligneRepository;
    private final RestoTableRepository tableRepository;
    private final RestoEditLockService editLockService;

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Construit la specification JPA des filtres de la liste des commandes. Aucun filtre ne passe par une requete
     * native :
     * <ul>
     *   <li><b>liste</b> (categorie metier) — {@code OUVERTES} (hors encaissees/cloturees),
     *       {@code TERMINEES} (= statut {@code ENCAISSEE}), {@code CLOTUREES} (= statut {@code CLOTUREE}).
     *       Prioritaire sur les statuts individuels.</li>
     *   <li><b>filter</b> (texte libre) — nom / telephone du client, note de la commande, nom de la table, OU un
     *       plat d'une ligne (libelle / options / note), OU le mode de service. Un nombre pur matche aussi le
     *       {@code numeroSequentiel}.</li>
     *   <li><b>statuts / modes</b> — ensembles en {@code IN} ({@code statuts} prime sur {@code statut},
     *       {@code modes} prime sur {@code modeService}).</li>
     *   <li><b>tableId</b> — exact.</li>
     *   <li><b>serveurId</b> — {@code serveurId} egal <b>ou</b> {@code vendeurId} egal.</li>
     *   <li><b>serveurNonAssigned</b> — {@code serveurId} NULL ou vide ; <b>prime sur les autres filtres serveur</b>.</li>
     *   <li><b>serveurProprietaireId</b> — {@code serveurId} exact ; prime sur {@code serveurId}.</li>
     *   <li><b>startAt/endAt</b> — plage {@code BETWEEN} sur {@code createAt}, ou borne seule.</li>
     *   <li><b>filter (dédup {@code distinct})</b> — {@code query.distinct(true)} quand le filtre texte est actif.</li>
     * </ul>
     * Le tenant ({@code structureId} / {@code apiObjetId}) et l'exclusion des supprimees sont toujours appliques.
     */
    private Specification<RestoCommande> buildFindAllSpec(
            String structureId,
            String apiObjetId,
            String tableId,
            StatutCommandeResto statut,
            ModeServiceResto modeService,
            List<StatutCommandeResto> statuts,
            List<ModeServiceResto> modes,
            String liste,
            String filter,
            String serveurId,
            Boolean serveurNonAssigned,
            String serveurProprietaireId,
            OffsetDateTime startAt,
            OffsetDateTime endAt) {
        // An empty statuts list falls back to the single statut; if statut is also null, the
        // result stays null or empty, and no status filter is added unless liste sets one.
        final List<StatutCommandeResto> effectiveStatuts = (statuts == null || statuts.isEmpty())
                ? (statut != null ? List.of(statut) : statuts)
                : statuts;
        // Same fallback for modes: an empty list defers to modeService, and with neither set, no
        // mode filter is added.
        final List<ModeServiceResto> effectiveModes = (modes == null || modes.isEmpty())
                ? (modeService != null ? List.of(modeService) : modes)
                : modes;
        // liste is trimmed and upper-cased with Locale.ROOT, so " ouvertes " matches OUVERTES. An
        // unknown value matches no category and falls through to the individual statuts.
        final String listeNorm = liste == null ? "" : liste.trim().toUpperCase(Locale.ROOT);
        // A blank serveurId is treated as absent, and the trimmed value is what gets compared in
        // SQL.
        final String serveurTrim = isBlank(serveurId) ? null : serveurId.trim();
        // A null serveurNonAssigned counts as false.
        final boolean nonAssigned = Boolean.TRUE.equals(serveurNonAssigned);
        final String proprietaireTrim = isBlank(serveurProprietaireId) ? null : serveurProprietaireId.trim();
        // Everything above is computed once, outside the lambda, so each query built from this
        // spec reuses the same normalized values.
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            // Tenant scoping and the soft-delete exclusion are added on every path, before any
            // optional filter.
            predicates.add(cb.equal(root.get("structureId"), structureId));
            predicates.add(cb.equal(root.get("apiObjetId"), apiObjetId));
            predicates.add(cb.isNull(root.get("deleteAt")));

            if (!isBlank(tableId)) {
                predicates.add(cb.equal(root.get("tableId"), tableId));
            }
            // serveur : non assigne (null ou vide) prime, puis proprietaire exact, puis serveurId OU vendeurId.
            if (nonAssigned) {
                // Trimming in SQL makes a serveurId of only spaces count as unassigned, along with
                // null.
                var trimmedServeurId = cb.trim(root.<String>get("serveurId"));
                predicates.add(cb.or(
                        cb.isNull(root.get("serveurId")),
                        cb.equal(trimmedServeurId, "")));
            } else if (proprietaireTrim != null) {
                // Proprietaire : serveurId exact, sans le OU par vendeurId.
                predicates.add(cb.equal(root.get("serveurId"), proprietaireTrim));
            } else if (serveurTrim != null) {
                // Either column may match, so an order sold by this user but served by someone
                // else is still returned.
                predicates.add(cb.or(
                        cb.equal(root.get("serveurId"), serveurTrim),
                        cb.equal(root.get("vendeurId"), serveurTrim)));
            }
            if (startAt != null && endAt != null) {
                // BETWEEN includes both bounds, matching the inclusive single-bound cases below.
                predicates.add(cb.between(root.<OffsetDateTime>get("createAt"), startAt, endAt));
            } else if (startAt != null) {
                predicates.add(cb.greaterThanOrEqualTo(root.<OffsetDateTime>get("createAt"), startAt));
            } else if (endAt != null) {
                predicates.add(cb.lessThanOrEqualTo(root.<OffsetDateTime>get("createAt"), endAt));
            }

            // Categorie metier (liste) — prioritaire sur les statuts individuels.
            if ("CLOTUREES".equals(listeNorm)) {
                // When a liste category is recognised, the statuts and statut arguments are
                // ignored completely.
                predicates.add(cb.equal(root.get("statut"), StatutCommandeResto.CLOTUREE));
            } else if ("TERMINEES".equals(listeNorm)) {
                predicates.add(cb.equal(root.get("statut"), StatutCommandeResto.ENCAISSEE));
            } else if ("OUVERTES".equals(listeNorm)) {
                // notEqual is false for a NULL statut in SQL, so orders with no statut are not
                // treated as open.
                predicates.add(cb.notEqual(root.get("statut"), StatutCommandeResto.ENCAISSEE));
                predicates.add(cb.notEqual(root.get("statut"), StatutCommandeResto.CLOTUREE));
            } else if (effectiveStatuts != null && !effectiveStatuts.isEmpty()) {
                // Reached only when liste is absent or unrecognised and at least one status is
                // known.
                predicates.add(root.get("statut").in(effectiveStatuts));
            }

            // Modes de service (ensemble IN).
            if (effectiveModes != null && !effectiveModes.isEmpty()) {
                predicates.add(root.get("modeService").in(effectiveModes));
            }

            // Texte libre : client / table / note commande, OU un plat d'une ligne, OU le mode de service.
            if (!isBlank(filter)) {
                // The trimmed text is used both for the LIKE pattern and for the numeric parse, so
                // " 42 " also matches numeroSequentiel 42.
                final String f = filter.trim();
                // Lower-case with wildcards on both sides gives a case-insensitive contains: "piz"
                // becomes "%piz%". Any % or _ the user types acts as a wildcard.
                final String pattern = "%" + f.toLowerCase(Locale.ROOT) + "%";
                final List<Predicate> orTerms = new ArrayList<>();
                // coalesce to "" keeps NULL columns from turning the LIKE into NULL, so one empty
                // field does not knock out the whole OR.
                orTerms.add(cb.like(cb.lower(cb.coalesce(root.<String>get("clientNom"), "")), pattern));
                orTerms.add(cb.like(cb.lower(cb.coalesce(root.<String>get("clientTelephone"), "")), pattern));
                orTerms.add(cb.like(cb.lower(cb.coalesce(root.<String>get("note"), "")), pattern));
                try {
                    // Integer.parseInt accepts a leading sign and rejects values above
                    // Integer.MAX_VALUE, so those inputs add no sequence-number term.
                    orTerms.add(cb.equal(root.get("numeroSequentiel"), Integer.parseInt(f)));
                } catch (NumberFormatException ignore) {
                    // filter non numerique : pas de match exact numeroSequentiel
                }

                // Tables non supprimees du tenant dont le nom correspond.
                Subquery<String> tableMatch = query.subquery(String.class);
                // This subquery is not correlated. It collects the ids of every live table of the
                // same tenant whose name matches.
                Root<RestoTable> rt = tableMatch.from(RestoTable.class);
                tableMatch.select(rt.<String>get("id"));
                tableMatch.where(cb.and(
                        cb.equal(rt.get("structureId"), structureId),
                        cb.equal(rt.get("apiObjetId"), apiObjetId),
                        cb.isNull(rt.get("deleteAt")),
                        cb.like(cb.lower(cb.coalesce(rt.<String>get("nom"), "")), pattern)));
                // A NULL tableId is never IN the set, so takeaway or delivery orders never match
                // on table name.
                orTerms.add(root.get("tableId").in(tableMatch));

                // Un plat d'une ligne : libelle / options / note, sous-requete correlee.
                Subquery<String> ligneMatch = query.subquery(String.class);
                // This subquery is correlated to the outer order through commandeId = root.id, and
                // it ignores soft-deleted lines.
                Root<RestoLigneCommande> rl = ligneMatch.from(RestoLigneCommande.class);
                ligneMatch.select(rl.<String>get("commandeId"));
                ligneMatch.where(cb.and(
                        cb.equal(rl.get("commandeId"), root.get("id")),
                        cb.equal(rl.get("structureId"), structureId),
                        cb.equal(rl.get("apiObjetId"), apiObjetId),
                        cb.isNull(rl.get("deleteAt")),
                        cb.or(
                                cb.like(cb.lower(cb.coalesce(rl.<String>get("libellePlat"), "")), pattern),
                                cb.like(cb.lower(cb.coalesce(rl.<String>get("optionsChoisies"), "")), pattern),
                                cb.like(cb.lower(cb.coalesce(rl.<String>get("note"), "")), pattern))));
                // IN over the correlated subquery is true when at least one live line matches. It
                // does not multiply the outer rows.
                orTerms.add(root.get("id").in(ligneMatch));

                // Mode de service saisi en texte.
                List<ModeServiceResto> modeMatches = modesMatchingFilter(f);
                // An empty match list is skipped, because IN () with no values is not valid for
                // every database.
                if (!modeMatches.isEmpty()) {
                    orTerms.add(root.get("modeService").in(modeMatches));
                }

                // Resultats dedoublonnes quand le filtre texte est actif.
                query.distinct(true);
                // All text terms are combined with OR into one predicate, and that predicate is
                // then ANDed with the other filters.
                predicates.add(cb.or(orTerms.toArray(new Predicate[0])));
            }

            // Every top-level predicate is combined with AND.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    @Override
    public RestoCommande getById(String id, String structureId, String apiObjetId, String acteurUserAccountId) {
        // Closed, OFFERT or DEGUSTATION orders are detached before hydration, so nothing done to
        // the entity afterwards is flushed back. Their stored total stays frozen.
        RestoCommande commande = findCommande(id, structureId, apiObjetId);
        if (isStatutClos(commande.getStatut())
                || commande.getFactureStatus() == FactureStatus.OFFERT
                || commande.getFactureStatus() == FactureStatus.DEGUSTATION) {
            entityManager.detach(commande);
        } else {
            // Open orders are recalculated while still managed, so a changed total is persisted
            // when the transaction commits.
            recalculateTotal(commande);
        }
        return hydrate(commande);
    }

    @Override
    public RestoCommande create(RestoCommande commande, String acteurUserAccountId) {
        if (commande == null) {
            throw new IllegalArgumentException("La commande est requise");
        }
        // The actor is checked before its trim() below, which would otherwise fail on a null
        // value.
        requireActor(acteurUserAccountId);
        validateTenant(commande.getStructureId(), commande.getApiObjetId());
        validateHeader(commande);

        String actorId = acteurUserAccountId.trim();
        // The creator always becomes the server, whatever serveurId the payload carried.
        commande.setServeurId(actorId);

        // sur place : verrou de creation sur la table ciblee
        if (commande.getModeService() == ModeServiceResto.SUR_PLACE && !isBlank(commande.getTableId())) {
            // The table lock is taken before any save, so a concurrent creation on the same table
            // fails before anything is written.
            editLockService.assertAndHoldTableCreateLock(
                    commande.getTableId(),
                    commande.getStructureId(),
                    commande.getApiObjetId(),
                    actorId);
        }

        if (commande.getKitchenRevision() == null) {
            commande.setKitchenRevision(0);
        }

        // The lines are copied before the save, because save may hand back another instance whose
        // collection differs.
        final List<RestoLigneCommande> pendingLignes =
                commande.getLignes() == null ? List.of() : new ArrayList<>(commande.getLignes());

        // The id is cleared so save always inserts. A client-supplied id can never overwrite an
        // existing order.
        commande.setId(null);
        // The next sequence number is scoped to the tenant.
        commande.setNumeroSequentiel(commandeRepository.nextNumeroSequentiel(
                commande.getStructureId(), commande.getApiObjetId()));
        commande.setStatut(StatutCommandeResto.OUVERTE);
        commande.setActif(true);
        commande.setDeleteAt(null);
        // A blank vendeurId is stored as null, so the isBlank checks in update treat it as unset.
        if (isBlank(commande.getVendeurId())) {
            commande.setVendeurId(null);
        }
        commande.setCurrentSessionId(null);
        // statut livraison initial
        if (commande.getModeService() == ModeServiceResto.LIVRAISON && commande.getStatutLivraison() == null) {
            commande.setStatutLivraison(StatutLivraison.EN_ATTENTE);
        }

        // The order is saved first so that saved has an id before its lines and packaging are
        // attached to it.
        RestoCommande saved = commandeRepository.save(commande);

        saveNewLines(saved, pendingLignes);
        saveEmballagesFromPayload(saved, commande.getEmballages());

        // The total is computed only after the lines and packaging exist.
        recalculateTotal(saved);

        // Historique : creation de la commande
        writeHistory(saved, null, saved.getStatut().name(), saved.getUserAccountId());

        if (saved.getModeService() == ModeServiceResto.SUR_PLACE) {
            // A SUR_PLACE order whose table is missing or deleted fails here, after the order and
            // lines were saved. The exception relies on the class-level @Transactional to roll
            // those writes back.
            RestoTable table = tableRepository
                    .findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                            saved.getTableId(), saved.getStructureId(), saved.getApiObjetId())
                    .orElseThrow(() -> new IllegalArgumentException("La table est introuvable pour ce tenant"));
            table.setStatut(StatutTable.OCCUPEE);
            tableRepository.save(table);
        }

        // The result is hydrated before publishing, so listeners never see a state that is still
        // being built.
        final RestoCommande result = hydrate(saved);
        publishChange(saved.getStructureId(), "create", saved.getId());
        return result;
    }

    @Override
    public RestoCommande update(RestoCommande commande, String acteurUserAccountId) {
        if (commande == null || isBlank(commande.getId())) {
            throw new IllegalArgumentException("L'identifiant de la commande est requis");
        }

        // lockCommande runs before any read of previous values, so the snapshots below cannot be
        // overwritten by a concurrent update.
        RestoCommande existing = lockCommande(commande.getId(), commande.getStructureId(), commande.getApiObjetId());
        assertCanModifyCommande(existing, acteurUserAccountId);

        // Valeurs d'origine, avant modification de la commande.
        String previousServeurIdSnapshot = existing.getServeurId();
        String previousTableIdSnapshot = existing.getTableId();
        // Transfert : interdit de se transferer a soi-meme une commande deja attribuee a un autre serveur.
        String requestedServeur = commande.getServeurId() == null ? "" : commande.getServeurId().trim();
        String currentServeur = previousServeurIdSnapshot == null ? "" : previousServeurIdSnapshot.trim();
        // This applies only when the order already has a server other than the one requested. A
        // user may not take over a colleague's order by naming themselves.
        if (!currentServeur.isEmpty() && !Objects.equals(currentServeur, requestedServeur)) {
            String acteur = acteurUserAccountId == null ? "" : acteurUserAccountId.trim();
            if (!acteur.isEmpty() && Objects.equals(requestedServeur, acteur)) {
                throw new IllegalArgumentException(
                        "Impossible de se transférer la commande à soi-même");
            }
        }

        // Verrou d'edition applicatif, comme dans addLignes / updateLignes.
        editLockService.assertAndHoldEditLock(existing, acteurUserAccountId);

        assertCommandeModifiable(existing);
        // The status and the net due are captured before any change, so conserverEncaissee can
        // compare against the amount that was paid.
        final boolean etaitEncaissee = existing.getStatut() == StatutCommandeResto.ENCAISSEE;
        final double netAvant = netDue(existing);
        validateHeader(commande);

        // Changement de serveur et/ou de table : la table cible est validee pour le serveur cible avant tout save.
        final String requestedTableId = commande.getTableId() == null ? "" : commande.getTableId().trim();
        final String currentTableId = previousTableIdSnapshot == null ? "" : previousTableIdSnapshot.trim();
        final boolean serveurImpliedChange = !Objects.equals(currentServeur, requestedServeur);
        final boolean tableImpliedChange = !Objects.equals(currentTableId, requestedTableId);
        // With no table requested, nothing is checked. Clearing the table is allowed.
        if ((serveurImpliedChange || tableImpliedChange) && !requestedTableId.isEmpty()) {
            // If no server is requested, the current server is checked against the target table.
            String cibleServeur = requestedServeur.isEmpty() ? currentServeur : requestedServeur;
            assertTableCiblePourServeur(requestedTableId, cibleServeur, existing.getId(),
                    existing.getStructureId(), existing.getApiObjetId());
        }

        existing.setTableId(commande.getTableId());
        existing.setModeService(commande.getModeService());
        existing.setNote(commande.getNote());
        // userAccountId : renseigne seulement s'il est encore vide
        if (!isBlank(commande.getUserAccountId()) && isBlank(existing.getUserAccountId())) {
            existing.setUserAccountId(commande.getUserAccountId());
        }
        // serveurId is copied as sent, even when null or blank. That can leave the order
        // unassigned.
        existing.setServeurId(commande.getServeurId());
        // vendeurId : renseigne seulement s'il est encore vide ; une valeur etablie n'est jamais ecrasee.
        if (isBlank(existing.getVendeurId()) && !isBlank(commande.getVendeurId())) {
            existing.setVendeurId(commande.getVendeurId());
        }
        existing.setClientId(commande.getClientId());
        existing.setClientNom(commande.getClientNom());
        existing.setClientTelephone(commande.getClientTelephone());
        existing.setAdresseLivraison(commande.getAdresseLivraison());
        existing.setFraisLivraison(commande.getFraisLivraison());
        // remise commerciale : bornee a >= 0 ; null = laisser inchange.
        if (commande.getRemise() != null) {
            // A negative discount is clamped to 0: a remise of -5 is stored as 0.
            existing.setRemise(Math.max(0d, commande.getRemise()));
        }
        existing.setStatutLivraison(commande.getStatutLivraison());
        existing.setSuiteDataVersion(commande.getSuiteDataVersion());
        // Null emballages leaves the packaging unchanged, while an empty list is still passed on.
        if (commande.getEmballages() != null) {
            saveEmballagesFromPayload(existing, commande.getEmballages());
        }

        // The order of the next steps matters. The total is recalculated first, then the ENCAISSEE
        // handling, then the kitchen-ticket quantity check, and only then the save.
        recalculateTotal(existing);
        conserverEncaissee(existing, etaitEncaissee, acteurUserAccountId, netAvant);
        assertQuantitesCoherentesAvecBons(existing.getId(), existing.getStructureId(), existing.getApiObjetId());

        final RestoCommande saved = commandeRepository.save(existing);
        // Historique : transfert de la commande vers un autre serveur.
        String nouveauServeur = saved.getServeurId() == null ? "" : saved.getServeurId().trim();
        String ancienServeur = previousServeurIdSnapshot == null ? "" : previousServeurIdSnapshot.trim();
        // Compared on trimmed values, so "a" and " a" do not count as a transfer.
        if (!Objects.equals(ancienServeur, nouveauServeur)) {
            // acteur du transfert : l'appelant, sinon le userAccountId du payload, sinon le nouveau serveur.
            String acteurTransfert = firstNonBlank(acteurUserAccountId, commande.getUserAccountId(), saved.getServeurId());
            writeHistory(saved, null, "TRANSFERT_SERVEUR", acteurTransfert);
        }

        // Changement de serveur ou de table : relacher le verrou de la table source.
        if (serveurImpliedChange || tableImpliedChange) {
            // This uses the server as it was before the update, which is the one who may have held
            // the source table.
            relacherVerrouSourceSiServeurParti(previousTableIdSnapshot,
                    saved.getStructureId(), saved.getApiObjetId(), ancienServeur);

            // Table changee et commande non encaissee : occuper la table cible.
            if (tableImpliedChange && saved.getStatut() != StatutCommandeResto.ENCAISSEE) {
                // An order that was already ENCAISSEE does not occupy the new table.
                occuperTableSiCommandeOuverte(saved);
            }
        }

        final RestoCommande result = hydrate(saved);
        publishChange(saved.getStructureId(), "update", saved.getId());
        return result;
    }

    @Override
    public RestoCommande addLignes(String id, String structureId, String apiObjetId, List<RestoLigneCommande> lignes, String acteurUserAccountId) {
        // Every line-edit path follows the same order: row lock, permission, edit lock, modifiable
        // check, and only then reading the fields.
        RestoCommande commande = lockCommande(id, structureId, apiObjetId);
        assertCanModifyCommande(commande, acteurUserAccountId);
        editLockService.assertAndHoldEditLock(commande, acteurUserAccountId);
        assertCommandeModifiable(commande);
        final boolean etaitEncaissee = commande.getStatut() == StatutCommandeResto.ENCAISSEE;
        final double netAvant = netDue(commande);
        // The empty-list check comes after the locks, so an empty call still needs the edit lock
        // in order to fail.
        if (lignes == null || lignes.isEmpty()) {
            throw new IllegalArgumentException("Au moins une ligne est requise");
        }
        saveNewLines(commande, lignes);
        // This runs after saveNewLines, so the lines have been persisted when the purchase price
        // is checked.
        assertPrixAchatSurLignes(commande, lignes);
        recalculateTotal(commande);
        conserverEncaissee(commande, etaitEncaissee, acteurUserAccountId, netAvant);
        assertQuantitesCoherentesAvecBons(id, structureId, apiObjetId);
        // The kitchen revision is bumped on every line change, so displays can tell a new version
        // of the order apart.
        bumpKitchenRevision(commande);
        final RestoCommande result = hydrate(commandeRepository.save(commande));
        publishChange(structureId, "lignes", id);
        return result;
    }

    @Override
    public RestoCommande updateLignes(String id, String structureId, String apiObjetId, List<RestoLigneCommande> lignes, String acteurUserAccountId) {
        RestoCommande commande = lockCommande(id, structureId, apiObjetId);
        assertCanModifyCommande(commande, acteurUserAccountId);
        editLockService.assertAndHoldEditLock(commande, acteurUserAccountId);
        assertCommandeModifiable(commande);
        final boolean etaitEncaissee = commande.getStatut() == StatutCommandeResto.ENCAISSEE;
        final double netAvant = netDue(commande);
        if (lignes == null || lignes.isEmpty()) {
            throw new IllegalArgumentException("Au moins une ligne est requise");
        }

        // lignes dont le prix unitaire change
        final List<RestoLigneCommande> prixModifies = new java.util.ArrayList<>();
        // recalcule quantiteEnvoyee depuis le ledger avant les controles de quantite minimale
        recalculateQuantiteEnvoyeeFromLedger(commande, loadLignes(id, structureId, apiObjetId));

        for (RestoLigneCommande patch : lignes) {
            if (isBlank(patch.getId())) {
                throw new IllegalArgumentException("L'identifiant de ligne est requis");
            }

            RestoLigneCommande existing = ligneRepository
                    .findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(patch.getId(), structureId, apiObjetId)
                    .orElseThrow(() -> new EntityNotFoundException("Ligne de commande non trouvée avec l'ID: " + patch.getId()));

            // This stops a line id from another order of the same tenant from being edited through
            // this order.
            if (!Objects.equals(existing.getCommandeId(), id)) {
                throw new IllegalArgumentException("La ligne n'appartient pas à cette commande");
            }
            if (patch.getQuantite() <= 0) {
                throw new IllegalArgumentException("La quantité doit être strictement positive");
            }

            // on ne descend jamais sous ce qui est deja servi ou envoye en cuisine.
            double minQty = minQuantiteProtegee(existing);
            // The 1e-09 tolerance absorbs floating-point noise: 2.9999999999 against a minimum of
            // 3 passes, while 2.5 fails.
            if (patch.getQuantite() + 1e-09 < minQty) {
                throw new IllegalArgumentException(
                        "Impossible de descendre sous la quantité déjà servie ou envoyée en cuisine ("
                                + minQty + ")");
            }
            existing.setQuantite(patch.getQuantite());

            // prix unitaire : refus des valeurs negatives
            if (patch.getPrixUnitaire() < 0) {
                throw new IllegalArgumentException("Le prix unitaire doit être positif ou nul");
            }
            // Prices within 1e-09 of each other count as equal, so resending the same price does
            // not trigger the purchase-price check.
            if (Math.abs(existing.getPrixUnitaire() - patch.getPrixUnitaire()) > 1e-09) {
                prixModifies.add(existing);
            }
            existing.setPrixUnitaire(patch.getPrixUnitaire());

            // snapshots ecrasables sur correction ; null sur le patch = inchange
            if (patch.getPrixAchat() != null) {
                existing.setPrixAchat(patch.getPrixAchat());
            }
            if (patch.getLibellePlat() != null) {
                existing.setLibellePlat(patch.getLibellePlat());
            }
            if (patch.getOptionsChoisies() != null) {
                existing.setOptionsChoisies(patch.getOptionsChoisies());
            }

            if (patch.getNote() != null) {
                existing.setNote(patch.getNote());
            }
            // null = inchange ; hold est toujours repris du patch.
            if (patch.getAllergiesJson() != null) {
                existing.setAllergiesJson(patch.getAllergiesJson());
            }
            if (patch.getInstructionsJson() != null) {
                existing.setInstructionsJson(patch.getInstructionsJson());
            }
            // hold has no null state, so an omitted flag clears it.
            existing.setHold(patch.isHold());

            // The line total is recomputed before the save, because recalculateTotal reads the
            // saved lines.
            lineTotal(existing);
            ligneRepository.save(existing);
        }

        // controle du prix d'achat sur les lignes dont le prix a change
        assertPrixAchatSurLignes(commande, prixModifies);

        recalculateTotal(commande);
        conserverEncaissee(commande, etaitEncaissee, acteurUserAccountId, netAvant);
        assertQuantitesCoherentesAvecBons(id, structureId, apiObjetId);
        bumpKitchenRevision(commande);
        final RestoCommande result = hydrate(commandeRepository.save(commande));
        publishChange(structureId, "lignes", id);
        return result;
    }

}
