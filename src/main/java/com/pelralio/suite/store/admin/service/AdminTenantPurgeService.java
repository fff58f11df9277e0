/*
 * Deletes a structure or an abonnement, together with the rows that reference them across many
 * tables, once a typed confirmation text matches. Each public purge method first loads the entity
 * through its Spring Data repository and checks the confirmation against the normalized name or
 * licence key, falling back to the id. Only after that check does it issue raw SQL through
 * JdbcTemplate, always deleting child rows before the rows they point to. A structure purge clears
 * satellite, billing, report, accounting, supplier, catalogue, client, role and sync rows, then
 * user accounts, then unlinks the structure from its abonnement and deletes it. An abonnement
 * purge is refused while any structure still points to it; otherwise it clears payment history,
 * promo-code links, sync context and, when an api objet id is set, the tenant's residual billing
 * rows and user accounts.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.repositories.AbonnementPromoCodeRepository;
import com.pelralio.suite.store.repositories.AbonnementRepository;
import com.pelralio.suite.store.repositories.PaymentHistoryRepository;
import com.pelralio.suite.store.repositories.StructureRepository;

import jakarta.persistence.EntityNotFoundException;

import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Suppression en cascade : le texte de confirmation doit correspondre exactement au libellé affiché
 * (trim, espaces insécables et espaces internes compactés en un seul espace) ou, à défaut de libellé, à l’identifiant.
 */
@Service
public class AdminTenantPurgeService {

    /**
     * JdbcTemplate runs every bulk SQL statement issued by this service; the repositories handle
     * the abonnement, structure, payment-history and promo-code entities.
     */
    private final JdbcTemplate jdbcTemplate;
    private final StructureRepository structureRepository;
    private final AbonnementRepository abonnementRepository;
    private final PaymentHistoryRepository paymentHistoryRepository;
    private final AbonnementPromoCodeRepository abonnementPromoCodeRepository;

    /**
     * Spring injects all five collaborators through this single constructor.
     */
    public AdminTenantPurgeService(
            JdbcTemplate jdbcTemplate,
            StructureRepository structureRepository,
            AbonnementRepository abonnementRepository,
            PaymentHistoryRepository paymentHistoryRepository,
            AbonnementPromoCodeRepository abonnementPromoCodeRepository) {
        this.jdbcTemplate = jdbcTemplate;
        this.structureRepository = structureRepository;
        this.abonnementRepository = abonnementRepository;
        this.paymentHistoryRepository = paymentHistoryRepository;
        this.abonnementPromoCodeRepository = abonnementPromoCodeRepository;
    }

    /**
     * Produces the canonical form used on both sides of each name or key comparison: null becomes
     * the empty string, surrounding ASCII whitespace is trimmed, non-breaking spaces become plain
     * spaces and each whitespace run shrinks to one space. Example: two spaces, then "Bar", two
     * non-breaking spaces, "du", two spaces, "Port" and a trailing space gives "Bar du Port".
     */
    public static String normalizeConfirmationText(String value) {
        if (value == null) {
            // An empty result makes both match methods below reject the input, because they
            // require text after normalization.
            return "";
        }
        // The non-breaking space is replaced before the regex because Java's \s matches only ASCII
        // whitespace by default and would not compact U+00A0. trim() runs first, so a non-breaking
        // space at either end is not trimmed and survives as one plain space.
        return value.trim().replace('\u00A0', ' ').replaceAll("\\s+", " ");
    }

    /**
     * Returns true only when the normalized entry equals the normalized structure name, or, if the
     * name is blank, equals the structure id. A null structure, a null entry or an entry that is
     * blank after normalization all return false, so an empty confirmation never authorizes a
     * purge.
     */
    public static boolean matchesStructureConfirmation(Structure s, String entered) {
        if (s == null || entered == null) {
            return false;
        }
        String e = normalizeConfirmationText(entered);
        if (!StringUtils.hasText(e)) {
            return false;
        }
        String name = s.getName();
        // A name with text takes precedence even if the user typed the id: for name "Boutique A"
        // and id "s-1", entering "s-1" returns false.
        if (StringUtils.hasText(name)) {
            return e.equals(normalizeConfirmationText(name));
        }
        // The id side is not normalized, so it must equal the entered text after trimming and
        // space compaction, character for character.
        return e.equals(s.getId());
    }

    /**
     * Same rules as the structure check, with the licence key in place of the name and the
     * abonnement id as the fallback.
     */
    public static boolean matchesAbonnementConfirmation(Abonnement a, String entered) {
        if (a == null || entered == null) {
            return false;
        }
        String e = normalizeConfirmationText(entered);
        if (!StringUtils.hasText(e)) {
            return false;
        }
        String key = a.getLicenceKey();
        if (StringUtils.hasText(key)) {
            return e.equals(normalizeConfirmationText(key));
        }
        // Reached only when the licence key is null or blank; the id is compared without
        // normalization.
        return e.equals(a.getId());
    }

    /**
     * Runs as one transaction: an exception from the lookup, the confirmation check or any SQL
     * statement rolls back every delete already issued, since Spring rolls back on unchecked
     * exceptions by default.
     */
    @Transactional
    public void purgeStructureCascade(String structureId, String confirmation) {
        // An unknown id throws EntityNotFoundException before any check or delete runs.
        Structure s = structureRepository.findById(structureId)
                .orElseThrow(() -> new EntityNotFoundException("Structure introuvable."));
        // The confirmation is checked before deleteAllRowsForStructure, so a mismatch throws
        // IllegalArgumentException with no row touched.
        if (!matchesStructureConfirmation(s, confirmation)) {
            throw new IllegalArgumentException(
                    "Le texte saisi ne correspond pas au nom de la structure. La suppression est annulée.");
        }
        // Dependent rows are removed before the structure row, which is deleted at the end of this
        // method, following the child-before-parent order used throughout.
        deleteAllRowsForStructure(structureId);
        // The owning abonnement keeps a list of structure ids; the purged id is removed from it
        // and the abonnement saved. A blank abonnement id, a missing abonnement or a null list all
        // skip this step without error.
        String aoId = s.getAbonnementId();
        if (StringUtils.hasText(aoId)) {
            abonnementRepository.findById(aoId).ifPresent(a -> {
                if (a.getStructureIds() != null) {
                    a.getStructureIds().remove(structureId);
                    abonnementRepository.save(a);
                }
            });
        }
        // Deleted last, after its dependent rows are gone and its abonnement no longer lists it.
        structureRepository.deleteById(structureId);
    }

    /**
     * Transactional like the structure purge; it deletes nothing while any structure row still
     * carries this abonnement id, so those structures must be purged one by one beforehand.
     */
    @Transactional
    public void purgeAbonnementCascade(String abonnementId, String confirmation) {
        // An unknown id throws EntityNotFoundException before the confirmation is checked.
        Abonnement ao = abonnementRepository.findById(abonnementId)
                .orElseThrow(() -> new EntityNotFoundException("Abonnement introuvable."));
        if (!matchesAbonnementConfirmation(ao, confirmation)) {
            throw new IllegalArgumentException(
                    "Le texte saisi ne correspond pas à la clé de licence (ou à l’identifiant si aucune licence). La suppression est annulée.");
        }
        // This guard runs after the confirmation check: with two attached structures the call
        // throws IllegalStateException and no row is deleted.
        if (!structureRepository.findByAbonnementId(abonnementId).isEmpty()) {
            throw new IllegalStateException(
                    "Impossible de supprimer cet abonnement : des lignes structure sont encore rattachées. Supprimez d’abord toutes les structures.");
        }
        // Payment history rows are loaded as entities and removed with deleteAll; an empty list
        // deletes nothing.
        paymentHistoryRepository.deleteAll(paymentHistoryRepository.findByAbonnementId(abonnementId));
        // Promo-code links, looked up by idAbonnement, are removed the same way.
        abonnementPromoCodeRepository.deleteAll(abonnementPromoCodeRepository.findByIdAbonnement(abonnementId));
        // The api objet id ties the abonnement to tenant-wide rows and user accounts; it is
        // trimmed before use, so " T42 " matches rows stored as "T42".
        String aio = ao.getApiObjetId();
        if (StringUtils.hasText(aio)) {
            // Contexte sync de l’abonnement : supprimé avant les comptes user_account du tenant.
            jdbcTemplate.update("DELETE FROM sync_local_context WHERE abonnement_id = ?", abonnementId);
            // Documents résiduels du tenant supprimés avant les comptes qui y sont référencés.
            purgeTenantResidualBillingRowsBeforeDeletingUsers(aio.trim());
            // User accounts of the tenant go last in this branch, after the sync context and the
            // residual billing rows that point at them.
            jdbcTemplate.update("DELETE FROM user_account WHERE api_objet_id = ?", aio.trim());
        } else {
            // Without an api objet id only the sync context is removed; no user_account rows are
            // deleted for this abonnement.
            jdbcTemplate.update("DELETE FROM sync_local_context WHERE abonnement_id = ?", abonnementId);
        }
        // The abonnement row is removed once its payment history, promo links and tenant rows are
        // gone.
        abonnementRepository.deleteById(abonnementId);
    }

    /**
     * Supprime les documents tenant résiduels liés à un user ou à un {@code api_objet_id} du tenant
     * (facture, transaction, bon_payment, paniers, additions…) avant la suppression des {@code user_account}.
     */
    private void purgeTenantResidualBillingRowsBeforeDeletingUsers(String aio) {
        // Subquery with four placeholders selecting every facture of the tenant, either by its own
        // api_objet_id or through a seller, provider or depositary account of the tenant; every
        // statement embedding it binds aio four times, in order.
        String factureIdsTenant =
                "SELECT id FROM facture WHERE api_objet_id = ? OR vendeur_id IN (SELECT id FROM user_account WHERE api_objet_id = ?)"
                        + " OR prestataire_id IN (SELECT id FROM user_account WHERE api_objet_id = ?)"
                        + " OR depositaire_id IN (SELECT id FROM user_account WHERE api_objet_id = ?)";
        // "transaction" is quoted because TRANSACTION is an SQL keyword. Rows hanging off those
        // factures are deleted while the factures still exist, because the subquery is
        // re-evaluated by each statement.
        jdbcTemplate.update(
                "DELETE FROM \"transaction\" WHERE facture_id IN (" + factureIdsTenant + ")",
                aio,
                aio,
                aio,
                aio);
        jdbcTemplate.update(
                "DELETE FROM bon_payment WHERE facture_id IN (" + factureIdsTenant + ")",
                aio,
                aio,
                aio,
                aio);
        jdbcTemplate.update(
                "DELETE FROM facture_equipement WHERE facture_id IN (" + factureIdsTenant + ")",
                aio,
                aio,
                aio,
                aio);
        // Delivery-note lines go before their delivery notes, which go before the factures they
        // reference; the additions below follow the same two-step order.
        jdbcTemplate.update(
                "DELETE FROM bon_livraison_equipement WHERE bon_livraison_id IN ("
                        + "SELECT id FROM bon_livraison WHERE facture_id IN ("
                        + factureIdsTenant
                        + "))",
                aio,
                aio,
                aio,
                aio);
        jdbcTemplate.update(
                "DELETE FROM bon_livraison WHERE facture_id IN (" + factureIdsTenant + ")",
                aio,
                aio,
                aio,
                aio);
        jdbcTemplate.update(
                "DELETE FROM addition_equipement WHERE addition_id IN ("
                        + "SELECT id FROM addition WHERE facture_id IN ("
                        + factureIdsTenant
                        + "))",
                aio,
                aio,
                aio,
                aio);
        jdbcTemplate.update(
                "DELETE FROM addition WHERE facture_id IN (" + factureIdsTenant + ")",
                aio,
                aio,
                aio,
                aio);
        // Factures are removed only after the transactions, payment vouchers, lines, delivery
        // notes and additions that reference them.
        jdbcTemplate.update(
                "DELETE FROM facture WHERE api_objet_id = ? OR vendeur_id IN (SELECT id FROM user_account WHERE api_objet_id = ?)"
                        + " OR prestataire_id IN (SELECT id FROM user_account WHERE api_objet_id = ?)"
                        + " OR depositaire_id IN (SELECT id FROM user_account WHERE api_objet_id = ?)",
                aio,
                aio,
                aio,
                aio);
        // From here rows are matched directly on the tenant's api_objet_id rather than through
        // factures.
        jdbcTemplate.update("DELETE FROM fond_caisse WHERE api_objet_id = ?", aio);
        jdbcTemplate.update("DELETE FROM bon_commande WHERE api_objet_id = ?", aio);
        // Basket lines go before baskets, and addition lines before additions, following the same
        // child-first rule.
        jdbcTemplate.update(
                "DELETE FROM pannier_equipement WHERE pannier_id IN (SELECT id FROM pannier WHERE api_objet_id = ?)",
                aio);
        jdbcTemplate.update("DELETE FROM pannier WHERE api_objet_id = ?", aio);
        jdbcTemplate.update(
                "DELETE FROM addition_equipement WHERE addition_id IN (SELECT id FROM addition WHERE api_objet_id = ?)",
                aio);
        jdbcTemplate.update("DELETE FROM addition WHERE api_objet_id = ?", aio);
        // Transactions and payment vouchers of the tenant that had no facture link are removed
        // here.
        jdbcTemplate.update("DELETE FROM \"transaction\" WHERE api_objet_id = ?", aio);
        jdbcTemplate.update("DELETE FROM bon_payment WHERE api_objet_id = ?", aio);
        // Role-to-structure links of the tenant's accounts, or tagged with the tenant id, go last,
        // just before purgeAbonnementCascade deletes the accounts themselves; sid-style binding
        // here is aio twice.
        jdbcTemplate.update(
                "DELETE FROM role_id_structure_id WHERE user_account_id IN (SELECT id FROM user_account WHERE api_objet_id = ?)"
                        + " OR api_objet_id = ?",
                aio,
                aio);
    }

    /**
     * Supprime les lignes qui référencent les équipements de la structure, en commençant par les
     * lignes enfants de {@code facture_equipement}.
     */
    private void purgeEquipementOutboundReferencesBeforeDeleteByStructure(String sid) {
        // Parenthesized subquery selecting the structure's equipment ids; it is concatenated into
        // each statement, so each occurrence adds one placeholder and the number of bound sid
        // values must equal the number of occurrences.
        String equipIdsSub =
                "(SELECT id FROM equipement WHERE structure_id = ?)";
        // Un niveau d’enfants par passe, jusqu’à ce qu’il n’en reste plus (128 passes au plus).
        for (int guard = 0; guard < 128; guard++) {
            // DELETE ... USING self-joins facture_equipement: c is the child row, p its parent,
            // and only children whose parent's equipment belongs to the structure qualify.
            int n = jdbcTemplate.update(
                    "DELETE FROM facture_equipement c USING facture_equipement p WHERE c.parent_facture_equipement_id IS NOT NULL "
                            + "AND c.parent_facture_equipement_id = p.id AND p.equipement_id IN " + equipIdsSub,
                    sid);
            // A pass that deletes nothing ends the loop; with no child rows the loop stops after
            // its first statement.
            if (n == 0) {
                break;
            }
        }
        // With the child rows gone, the structure's equipment lines themselves are deleted.
        jdbcTemplate.update(
                "DELETE FROM facture_equipement WHERE equipement_id IN " + equipIdsSub,
                sid);
        jdbcTemplate.update(
                "DELETE FROM mouvement_stock WHERE equipement_id IN " + equipIdsSub,
                sid);
        jdbcTemplate.update(
                "DELETE FROM historique_approv WHERE equipement_id IN " + equipIdsSub,
                sid);
        jdbcTemplate.update(
                "DELETE FROM historique_prix WHERE equipement_id IN " + equipIdsSub,
                sid);
        jdbcTemplate.update(
                "DELETE FROM tache_equipement WHERE equipement_id IN " + equipIdsSub,
                sid);
        jdbcTemplate.update(
                "DELETE FROM devis_equipement WHERE equipement_id IN " + equipIdsSub,
                sid);
        jdbcTemplate.update(
                "DELETE FROM pannier_equipement WHERE equipement_id IN " + equipIdsSub,
                sid);
        jdbcTemplate.update(
                "DELETE FROM bon_livraison_equipement WHERE equipement_id IN " + equipIdsSub,
                sid);
        jdbcTemplate.update(
                "DELETE FROM addition_equipement WHERE equipement_id IN " + equipIdsSub,
                sid);
        jdbcTemplate.update(
                "DELETE FROM custom_prise WHERE equipement_id IN " + equipIdsSub,
                sid);
        jdbcTemplate.update(
                "DELETE FROM produit_forfaits WHERE equipement_id IN " + equipIdsSub,
                sid);
        // Three occurrences of the subquery, hence sid bound three times: links are matched by
        // cocktail, by drink, or by a shot whose drink belongs to the structure. They are deleted
        // before shots so no link still points to a deleted shot.
        jdbcTemplate.update(
                "DELETE FROM cocktail_shots WHERE cocktail_id IN " + equipIdsSub
                        + " OR boisson_id IN " + equipIdsSub
                        + " OR shot_id IN (SELECT id FROM shots WHERE boisson_id IN " + equipIdsSub + ")",
                sid,
                sid,
                sid);
        jdbcTemplate.update(
                "DELETE FROM shots WHERE boisson_id IN " + equipIdsSub,
                sid);
        jdbcTemplate.update(
                "DELETE FROM payment_fournisseur_equipements WHERE equipement_id IN " + equipIdsSub,
                sid);
        jdbcTemplate.update(
                "DELETE FROM bond_reception_equipement WHERE equipement_id IN " + equipIdsSub,
                sid);
        jdbcTemplate.update(
                "DELETE FROM attribut WHERE equipement_id IN " + equipIdsSub,
                sid);
        // These match rows pointing at the structure's equipment whatever structure they are
        // tagged with; rows tagged with this structure were already removed by
        // purgeSatelliteTablesForStructure.
        jdbcTemplate.update(
                "DELETE FROM resto_recette_ligne WHERE equipement_id IN " + equipIdsSub,
                sid);
        jdbcTemplate.update(
                "DELETE FROM resto_option_choix WHERE equipement_id IN " + equipIdsSub,
                sid);
    }

    /**
     * Ordre : satellites, facturation, rapports, compta, fournisseurs, catalogue (equipement), clients,
     * rôles et associations, artefacts sync, puis comptes {@code user_account}.
     */
    private void deleteAllRowsForStructure(String sid) {
        // Raises the statement timeout for the rest of the surrounding transaction only: SET LOCAL
        // lasts until commit or rollback, so later transactions on the same connection are
        // unaffected. It relies on the transaction opened by purgeStructureCascade; outside a
        // transaction PostgreSQL ignores SET LOCAL.
        jdbcTemplate.execute("SET LOCAL statement_timeout = '900s'");

        // Satellite tables go first; they are matched by structure id and listed in
        // child-before-parent order inside that method.
        purgeSatelliteTablesForStructure(sid);

        // Billing rows tagged with the structure: transactions, payment vouchers, lines and
        // delivery notes precede the factures they reference.
        jdbcTemplate.update("DELETE FROM \"transaction\" WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM bon_payment WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM facture_equipement WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM bon_livraison_equipement WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM bon_livraison WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM addition_equipement WHERE structure_id = ?", sid);
        // Addition lines are found through their addition, matched either by structure or by a
        // facture of the structure; both placeholders take sid.
        jdbcTemplate.update(
                "DELETE FROM addition_equipement WHERE addition_id IN (SELECT id FROM addition WHERE structure_id = ? OR facture_id IN (SELECT id FROM facture WHERE structure_id = ?))",
                sid,
                sid);
        jdbcTemplate.update(
                "DELETE FROM addition WHERE structure_id = ? OR facture_id IN (SELECT id FROM facture WHERE structure_id = ?)",
                sid,
                sid);
        // Factures of the structure, after every row above that points at them.
        jdbcTemplate.update("DELETE FROM facture WHERE structure_id = ?", sid);

        jdbcTemplate.update("DELETE FROM devis_equipement WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM devis_client WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM bon_commande WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM pannier_equipement WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM pannier WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM mouvement_stock WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM historique_approv WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM historique_prix WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM rapport_approvisionnement WHERE structure_id = ?", sid);
        // Each rapport_vente selection table is cleared through the report ids, one statement per
        // table, before the reports themselves.
        jdbcTemplate.update(
                "DELETE FROM rapport_vente_selected_departement_ids WHERE rapport_vente_id IN (SELECT id FROM rapport_vente WHERE structure_id = ?)",
                sid);
        jdbcTemplate.update(
                "DELETE FROM rapport_vente_selected_category_ids WHERE rapport_vente_id IN (SELECT id FROM rapport_vente WHERE structure_id = ?)",
                sid);
        jdbcTemplate.update(
                "DELETE FROM rapport_vente_selected_user_ids WHERE rapport_vente_id IN (SELECT id FROM rapport_vente WHERE structure_id = ?)",
                sid);
        jdbcTemplate.update(
                "DELETE FROM rapport_vente_selected_client_ids WHERE rapport_vente_id IN (SELECT id FROM rapport_vente WHERE structure_id = ?)",
                sid);
        jdbcTemplate.update(
                "DELETE FROM rapport_vente_selected_structure_ids WHERE rapport_vente_id IN (SELECT id FROM rapport_vente WHERE structure_id = ?)",
                sid);
        jdbcTemplate.update("DELETE FROM rapport_vente WHERE structure_id = ?", sid);
        // Product bundles referencing the structure's equipment; the later equipment purge repeats
        // this match and then finds nothing.
        jdbcTemplate.update(
                "DELETE FROM produit_forfaits WHERE equipement_id IN (SELECT id FROM equipement WHERE structure_id = ?)",
                sid);
        // Cocktail links go before shots; both are matched by structure or by the structure's
        // equipment, each binding sid twice.
        jdbcTemplate.update(
                "DELETE FROM cocktail_shots WHERE structure_id = ? OR cocktail_id IN (SELECT id FROM equipement WHERE structure_id = ?)",
                sid,
                sid);
        jdbcTemplate.update(
                "DELETE FROM shots WHERE structure_id = ? OR boisson_id IN (SELECT id FROM equipement WHERE structure_id = ?)",
                sid,
                sid);
        // Task lines are removed through the structure's tasks here, while the tasks themselves
        // are deleted further down.
        jdbcTemplate.update(
                "DELETE FROM tache_equipement WHERE tache_id IN (SELECT id FROM tache WHERE structure_id = ?)",
                sid);

        // Entries, ledger, balance and input rows go before the mapping, journal-type
        // configuration, third-party accounts, chart of accounts and fiscal years listed after
        // them.
        jdbcTemplate.update("DELETE FROM compta_ecriture WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM compta_grand_livre WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM compta_balance WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM compta_saisie WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM compta_automatisation_mapping WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM compta_type_journal_config WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM compta_compte_tiers WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM compta_plan_comptable_ohada WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM compta_exercice WHERE structure_id = ?", sid);

        jdbcTemplate.update("DELETE FROM depense WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM commande WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM fond_caisse WHERE structure_id = ?", sid);

        // Supplier payment lines are matched by structure or through a supplier payment of the
        // structure, then come receipt lines, receipts and supplier payments.
        jdbcTemplate.update(
                "DELETE FROM payment_fournisseur_equipements WHERE structure_id = ? OR payment_fournisseur_id IN (SELECT id FROM payment_fournisseur WHERE structure_id = ?)",
                sid,
                sid);
        jdbcTemplate.update("DELETE FROM bond_reception_equipement WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM bond_reception WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM payment_fournisseur WHERE structure_id = ?", sid);

        jdbcTemplate.update("DELETE FROM reminder_notification WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM notification_message WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM tache WHERE structure_id = ?", sid);

        // Les références vers le catalogue (equipement) disparaissent avant le catalogue lui-même.
        purgeEquipementOutboundReferencesBeforeDeleteByStructure(sid);
        // Equipment rows go only after the outbound references purged just above.
        jdbcTemplate.update("DELETE FROM equipement WHERE structure_id = ?", sid);
        // Custom prices tagged with the structure but not tied to its equipment remain until this
        // statement.
        jdbcTemplate.update("DELETE FROM custom_prise WHERE structure_id = ?", sid);

        jdbcTemplate.update("DELETE FROM document_liee WHERE structure_id = ?", sid);

        // Factures / additions ancrées sur les clients de la structure — avant DELETE client.
        deleteFacturesStillReferencingClientsOfStructure(sid);
        // Promo codes, follow-up recommendations and status history are removed after the client
        // factures and before the clients; the two history tables bind sid twice, matching by
        // structure or by client.
        jdbcTemplate.update("DELETE FROM code_promo_client WHERE structure_id = ?", sid);
        jdbcTemplate.update(
                "DELETE FROM client_follow_up_recommendation WHERE structure_id = ? OR client_id IN (SELECT id FROM client WHERE structure_id = ?)",
                sid,
                sid);
        jdbcTemplate.update(
                "DELETE FROM client_status_history WHERE structure_id = ? OR client_id IN (SELECT id FROM client WHERE structure_id = ?)",
                sid,
                sid);
        // Clients are deleted once their factures and history rows are gone; the remaining
        // structure-tagged reference tables follow.
        jdbcTemplate.update("DELETE FROM client WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM prospect_qualification WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM fourniseur WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM category WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM garanty WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM file_storage WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM access_role WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM role_id_structure_id WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM departement_structureid WHERE structure_id = ?", sid);
        // Association rows are matched on any of the three structure columns, so links where this
        // structure is source or destination go too; sid is bound three times.
        jdbcTemplate.update(
                "DELETE FROM structure_associer WHERE structure_source_id = ? OR structure_destination_id = ? OR structure_id = ?",
                sid,
                sid,
                sid);

        // Sync artefacts are purged or detached only when the structure id parses as a UUID.
        purgeSyncArtifactsForStructure(sid);

        // Factures / additions encore ancrées sur les comptes de la structure — avant DELETE user_account.
        deleteFacturesStillReferencingAccountsOfStructure(sid);

        // Accounts of the structure are the last rows removed here; purgeStructureCascade then
        // deletes the structure row itself.
        jdbcTemplate.update("DELETE FROM user_account WHERE structure_id = ?", sid);
    }

    /**
     * Tables satellites rattachées à la structure (storefront, restauration, CRM, WhatsApp, rapports…).
     */
    private void purgeSatelliteTablesForStructure(String sid) {
        jdbcTemplate.update("DELETE FROM suite_pay_caisse_pending WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM storefront_order WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM storefront_reservation WHERE structure_id = ?", sid);
        // Storefront settings are keyed by tenant_id, which here receives the structure id.
        jdbcTemplate.update("DELETE FROM tenant_storefront_settings WHERE tenant_id = ?", sid);
        jdbcTemplate.update("DELETE FROM resto_ligne_commande WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM resto_historique_statut_commande WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM resto_transaction_commande WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM resto_kitchen_client_request WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM resto_bon_ligne WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM resto_facture_part WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM resto_option_choix WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM resto_plat_groupe_option WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM resto_recette_ligne WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM panier_kitchen_print_ligne WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM panier_kitchen_client_request WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM resto_bon_commande WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM resto_commande WHERE structure_id = ?", sid);
        // Parent links among the structure's tables are cleared first, so the following DELETE
        // does not depend on which table row is removed before another.
        jdbcTemplate.update("UPDATE resto_table SET table_parente_id = NULL WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM resto_table WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM resto_zone WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM resto_plat WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM resto_groupe_option WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM resto_bon_print_config WHERE structure_id = ?", sid);
        // Form answers go through their response ids, and form fields through their form ids,
        // before responses and forms are deleted.
        jdbcTemplate.update(
                "DELETE FROM crm_client_form_answer WHERE response_id IN (SELECT id FROM crm_client_form_response WHERE structure_id = ?)",
                sid);
        jdbcTemplate.update("DELETE FROM crm_client_form_response WHERE structure_id = ?", sid);
        jdbcTemplate.update(
                "DELETE FROM crm_client_form_field WHERE form_id IN (SELECT id FROM crm_client_form WHERE structure_id = ?)",
                sid);
        jdbcTemplate.update("DELETE FROM crm_client_form WHERE structure_id = ?", sid);
        // WhatsApp deliveries and messages precede scheduled sends, campaigns and templates; the
        // signup session and linked account come last.
        jdbcTemplate.update("DELETE FROM crm_whatsapp_delivery WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM crm_whatsapp_message WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM crm_whatsapp_scheduled WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM crm_whatsapp_campaign WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM crm_whatsapp_template WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM crm_whatsapp_meta_template WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM whatsapp_embedded_signup_session WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM structure_whatsapp_account WHERE structure_id = ?", sid);
        // rapport_depense, rapport_code_promo and rapport_fournisseur each lose their selection
        // tables through the report ids before the report rows.
        jdbcTemplate.update(
                "DELETE FROM rapport_depense_selected_category_ids WHERE rapport_depense_id IN (SELECT id FROM rapport_depense WHERE structure_id = ?)",
                sid);
        jdbcTemplate.update(
                "DELETE FROM rapport_depense_selected_user_ids WHERE rapport_depense_id IN (SELECT id FROM rapport_depense WHERE structure_id = ?)",
                sid);
        jdbcTemplate.update(
                "DELETE FROM rapport_depense_selected_client_ids WHERE rapport_depense_id IN (SELECT id FROM rapport_depense WHERE structure_id = ?)",
                sid);
        jdbcTemplate.update(
                "DELETE FROM rapport_depense_selected_depense_states WHERE rapport_depense_id IN (SELECT id FROM rapport_depense WHERE structure_id = ?)",
                sid);
        jdbcTemplate.update("DELETE FROM rapport_depense WHERE structure_id = ?", sid);
        jdbcTemplate.update(
                "DELETE FROM rapport_code_promo_selected_types WHERE rapport_code_promo_id IN (SELECT id FROM rapport_code_promo WHERE structure_id = ?)",
                sid);
        jdbcTemplate.update(
                "DELETE FROM rapport_code_promo_selected_ids WHERE rapport_code_promo_id IN (SELECT id FROM rapport_code_promo WHERE structure_id = ?)",
                sid);
        jdbcTemplate.update("DELETE FROM rapport_code_promo WHERE structure_id = ?", sid);
        jdbcTemplate.update(
                "DELETE FROM rapport_fournisseur_selected_user_ids WHERE rapport_fournisseur_id IN (SELECT id FROM rapport_fournisseur WHERE structure_id = ?)",
                sid);
        jdbcTemplate.update(
                "DELETE FROM rapport_fournisseur_selected_fournisseur_ids WHERE rapport_fournisseur_id IN (SELECT id FROM rapport_fournisseur WHERE structure_id = ?)",
                sid);
        jdbcTemplate.update("DELETE FROM rapport_fournisseur WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM attribut WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM allergie WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM preference WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM company WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM supplier_collaborator WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM code_promo_usage WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM facture_backdate_audit WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM financial_stats_data WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM bon_commande_equipement WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM compta_ecriture_tampon WHERE structure_id = ?", sid);
        jdbcTemplate.update("DELETE FROM admin_client_message_delivery WHERE structure_id = ?", sid);
    }

    /**
     * Factures dont le client appartient à la structure, avec leurs transactions, bons de paiement,
     * lignes, bons de livraison et additions.
     */
    private void deleteFacturesStillReferencingClientsOfStructure(String sid) {
        // Subquery with one placeholder selecting factures whose client belongs to the structure,
        // whatever structure the facture is tagged with; each statement below binds sid once.
        String factureIdsForClients =
                "SELECT id FROM facture WHERE client_id IN "
                        + "(SELECT id FROM client WHERE structure_id = ?)";
        jdbcTemplate.update(
                "DELETE FROM \"transaction\" WHERE facture_id IN ("
                        + factureIdsForClients
                        + ")",
                sid);
        jdbcTemplate.update("DELETE FROM bon_payment WHERE facture_id IN (" + factureIdsForClients + ")", sid);
        jdbcTemplate.update("DELETE FROM facture_equipement WHERE facture_id IN (" + factureIdsForClients + ")", sid);
        jdbcTemplate.update(
                "DELETE FROM bon_livraison_equipement WHERE bon_livraison_id IN ("
                        + "SELECT id FROM bon_livraison WHERE facture_id IN (" + factureIdsForClients + "))",
                sid);
        jdbcTemplate.update("DELETE FROM bon_livraison WHERE facture_id IN (" + factureIdsForClients + ")", sid);
        jdbcTemplate.update(
                "DELETE FROM addition_equipement WHERE addition_id IN ("
                        + "SELECT id FROM addition WHERE facture_id IN (" + factureIdsForClients + "))",
                sid);
        jdbcTemplate.update("DELETE FROM addition WHERE facture_id IN (" + factureIdsForClients + ")", sid);
        // Factures are removed after their dependents, so the later DELETE FROM client finds no
        // facture pointing at a client of the structure.
        jdbcTemplate.update(
                "DELETE FROM facture WHERE client_id IN (SELECT id FROM client WHERE structure_id = ?)",
                sid);
    }

    /**
     * Supprime les factures (et additions / BL / BP liés) qui citent encore un compte de la structure
     * en vendeur, prestataire ou dépositaire avant la suppression des {@code user_account}.
     */
    private void deleteFacturesStillReferencingAccountsOfStructure(String sid) {
        // Three placeholders: factures citing an account of the structure as seller, provider or
        // depositary; every statement built on it binds sid three times.
        String factureIdsForAccounts =
                "SELECT id FROM facture WHERE vendeur_id IN (SELECT id FROM user_account WHERE structure_id = ?) "
                        + "OR prestataire_id IN (SELECT id FROM user_account WHERE structure_id = ?) "
                        + "OR depositaire_id IN (SELECT id FROM user_account WHERE structure_id = ?)";
        jdbcTemplate.update(
                "DELETE FROM \"transaction\" WHERE facture_id IN (" + factureIdsForAccounts + ")",
                sid,
                sid,
                sid);
        jdbcTemplate.update("DELETE FROM bon_payment WHERE facture_id IN (" + factureIdsForAccounts + ")", sid, sid, sid);
        jdbcTemplate.update(
                "DELETE FROM facture_equipement WHERE facture_id IN (" + factureIdsForAccounts + ")",
                sid,
                sid,
                sid);
        jdbcTemplate.update(
                "DELETE FROM bon_livraison_equipement WHERE bon_livraison_id IN ("
                        + "SELECT id FROM bon_livraison WHERE facture_id IN ("
                        + factureIdsForAccounts
                        + "))",
                sid,
                sid,
                sid);
        jdbcTemplate.update(
                "DELETE FROM bon_livraison WHERE facture_id IN (" + factureIdsForAccounts + ")",
                sid,
                sid,
                sid);
        jdbcTemplate.update(
                "DELETE FROM addition_equipement WHERE addition_id IN ("
                        + "SELECT id FROM addition WHERE facture_id IN (" + factureIdsForAccounts + "))",
                sid,
                sid,
                sid);
        jdbcTemplate.update("DELETE FROM addition WHERE facture_id IN (" + factureIdsForAccounts + ")", sid, sid, sid);
        jdbcTemplate.update(
                "DELETE FROM facture WHERE vendeur_id IN (SELECT id FROM user_account WHERE structure_id = ?) "
                        + "OR prestataire_id IN (SELECT id FROM user_account WHERE structure_id = ?) "
                        + "OR depositaire_id IN (SELECT id FROM user_account WHERE structure_id = ?)",
                sid,
                sid,
                sid);
        // Other rows pointing at the structure's accounts are removed next, still before the
        // user_account delete in deleteAllRowsForStructure.
        deleteRowsStillReferencingAccountsOfStructure(sid);
    }

    /** Devis, transactions, paniers, tâches et paiements fournisseurs encore liés aux user_account de la structure. */
    private void deleteRowsStillReferencingAccountsOfStructure(String sid) {
        // One placeholder per occurrence; statements using the subquery twice bind sid twice.
        String accounts = "(SELECT id FROM user_account WHERE structure_id = ?)";

        // Quote lines go through quotes whose seller is an account of the structure, then the
        // quotes themselves.
        jdbcTemplate.update(
                "DELETE FROM devis_equipement WHERE devis_id IN ("
                        + "SELECT id FROM devis_client WHERE vendeur_id IN "
                        + accounts
                        + ")",
                sid);
        jdbcTemplate.update(
                "DELETE FROM devis_client WHERE vendeur_id IN "
                        + accounts,
                sid);
        // Transactions where an account of the structure is sender or provider.
        jdbcTemplate.update(
                "DELETE FROM \"transaction\" WHERE sender_id IN " + accounts + " OR prestataire_id IN " + accounts,
                sid,
                sid);
        jdbcTemplate.update("DELETE FROM bon_payment WHERE vendeur_id IN " + accounts, sid);
        jdbcTemplate.update("DELETE FROM historique_prix WHERE employer_id IN " + accounts, sid);
        jdbcTemplate.update("DELETE FROM mouvement_stock WHERE employer_id IN " + accounts, sid);
        jdbcTemplate.update(
                "DELETE FROM notification_message WHERE user_id IN " + accounts + " OR sender_id IN " + accounts,
                sid,
                sid);
        // Baskets whose seller or provider is an account of the structure; two placeholders, so
        // the statements built on it bind sid twice.
        String panniers =
                "SELECT id FROM pannier WHERE vendeur_id IN "
                        + accounts
                        + " OR prestataire_id IN "
                        + accounts;
        // Additions attached to those baskets lose their lines first, then the additions, basket
        // lines and baskets follow.
        jdbcTemplate.update(
                "DELETE FROM addition_equipement WHERE addition_id IN ("
                        + "SELECT id FROM addition WHERE panier_id IN (" + panniers + "))",
                sid,
                sid);
        jdbcTemplate.update("DELETE FROM addition WHERE panier_id IN (" + panniers + ")", sid, sid);
        jdbcTemplate.update(
                "DELETE FROM pannier_equipement WHERE pannier_id IN (" + panniers + ")",
                sid,
                sid);
        jdbcTemplate.update(
                "DELETE FROM pannier WHERE vendeur_id IN " + accounts + " OR prestataire_id IN " + accounts,
                sid,
                sid);
        // Tasks, supplier payments and receipts of those accounts are each deleted after their
        // line table.
        jdbcTemplate.update(
                "DELETE FROM tache_equipement WHERE tache_id IN (SELECT id FROM tache WHERE employe_account_id IN "
                        + accounts
                        + ")",
                sid);
        jdbcTemplate.update("DELETE FROM tache WHERE employe_account_id IN " + accounts, sid);
        jdbcTemplate.update(
                "DELETE FROM payment_fournisseur_equipements WHERE payment_fournisseur_id IN ("
                        + "SELECT id FROM payment_fournisseur WHERE employe_account_id IN "
                        + accounts
                        + ")",
                sid);
        jdbcTemplate.update(
                "DELETE FROM payment_fournisseur WHERE employe_account_id IN " + accounts,
                sid);
        jdbcTemplate.update(
                "DELETE FROM bond_reception_equipement WHERE bond_reception_id IN ("
                        + "SELECT id FROM bond_reception WHERE employe_account_id IN "
                        + accounts
                        + ")",
                sid);
        jdbcTemplate.update("DELETE FROM bond_reception WHERE employe_account_id IN " + accounts, sid);
    }

    /**
     * Removes sync conflict and history rows of the structure and clears its id from
     * sync_local_context; these columns are compared as uuid, so the id must parse as one.
     */
    private void purgeSyncArtifactsForStructure(String structureIdStr) {
        try {
            // UUID.fromString throws IllegalArgumentException for a non-UUID id, which the catch
            // absorbs: none of the four statements runs and the purge carries on. An id with
            // surrounding spaces is trimmed before parsing.
            UUID structureUuid = UUID.fromString(structureIdStr.trim());
            // The parsed value is sent back as its canonical string and cast to uuid in SQL,
            // matching the column type.
            jdbcTemplate.update(
                    "DELETE FROM sync_manual_conflict WHERE structure_id = CAST(? AS uuid)",
                    structureUuid.toString());
            jdbcTemplate.update(
                    "DELETE FROM sync_historique WHERE structure_id = CAST(? AS uuid)",
                    structureUuid.toString());
            jdbcTemplate.update(
                    "DELETE FROM sync_conflict_log WHERE structure_id = CAST(? AS uuid)",
                    structureUuid.toString());
            // Local sync contexts are detached rather than deleted here; purgeAbonnementCascade
            // later deletes them by abonnement_id.
            jdbcTemplate.update(
                    "UPDATE sync_local_context SET structure_id = NULL WHERE structure_id = CAST(? AS uuid)",
                    structureUuid.toString());
        } catch (IllegalArgumentException ignored) {
            /* id non UUID */
        }
    }
}
