/*
 * Turns a structure's business events into double-entry accounting records. These events are paid
 * expenses, sales invoices and their corrections, client payments, payment-mode reclassifications,
 * stock issues and supplier receptions. Each public entry point validates its input, fetches the
 * open fiscal year and rejects an operation date outside it. A private builder then resolves
 * journals and accounts from the structure's automation mappings and assembles debit and credit
 * lines. Every builder ends in enregistrerSaisie, which returns the existing entry when one
 * already carries the same origin key; otherwise it creates the header and adds the lines one by
 * one. Configuration gaps raise IllegalStateException, bad caller input raises
 * IllegalArgumentException, and cases with nothing to post return null.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.BondReceptionEquipement;
import com.pelralio.suite.store.dto.ExerciceComptableDto;
import com.pelralio.suite.store.dto.SaisieEcritureLigneDto;
import com.pelralio.suite.store.dto.SaisieEcritureRequest;
import com.pelralio.suite.store.dto.SaisieEcritureResponse;
import com.pelralio.suite.store.models.BondReception;
import com.pelralio.suite.store.models.Depense;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.FactureEquipement;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.PaymentFournisseur;
import com.pelralio.suite.store.models.Transaction;
import com.pelralio.suite.store.models.compta.ComptaAutomatisationMapping;
import com.pelralio.suite.store.models.compta.ComptaCompteTiers;
import com.pelralio.suite.store.models.compta.ComptaEcriture;
import com.pelralio.suite.store.models.compta.ComptaTypeJournal;
import com.pelralio.suite.store.models.compta.ComptaTypeJournalConfig;
import com.pelralio.suite.store.models.compta.SaisieComptable;
import com.pelralio.suite.store.models.enums.ComptaAutomatisationType;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.repositories.BondReceptionEquipementRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.FactureEquipementRepository;
import com.pelralio.suite.store.repositories.FactureRepository;
import com.pelralio.suite.store.repositories.PaymentFournisseurRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.compta.ComptaAutomatisationRepository;
import com.pelralio.suite.store.repositories.compta.ComptaPlanComptableOhadaRepository;
import com.pelralio.suite.store.repositories.compta.SaisieComptableRepository;
import com.pelralio.suite.store.repositories.compta.TypeJournalConfigRepository;
import com.pelralio.suite.store.services.compta.ComptaCompteTiersService;
import com.pelralio.suite.store.services.compta.ComptaEcritureService;
import com.pelralio.suite.store.services.compta.ComptaGatewayService;
import com.pelralio.suite.store.services.compta.ComptaTresorerieKeys;
import com.pelralio.suite.store.services.compta.ExerciceComptableService;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional
public class ComptaGatewayServiceImpl implements ComptaGatewayService {

    /**
     * Status given to every generated line by buildLigneSimple and by the plain-expense path.
     * toEcriture also applies it when a line arrives without a status.
     */
    private static final String STATUT_BROUILLON = "BROUILLON";

    /**
     * Creates the entry header and appends each line; the objects it returns from addLigne are the
     * ones listed in the response.
     */
    private final ComptaEcritureService ecritureService;
    /**
     * Supplies the open fiscal year, whose inclusive start and end dates every public entry point
     * checks the operation date against.
     */
    private final ExerciceComptableService exerciceService;
    /**
     * Mapping lookup by structure and key. The key can be a category id, a standard
     * ComptaAutomatisationType name or a per-payment-mode treasury key, all stored in the same
     * type field.
     */
    private final ComptaAutomatisationRepository automatisationRepository;
    /**
     * Source of the structure's non-deleted journals, from which both journal selectors filter by
     * category.
     */
    private final TypeJournalConfigRepository typeJournalConfigRepository;
    private final FactureEquipementRepository factureEquipementRepository;
    private final FactureRepository factureRepository;
    private final BondReceptionEquipementRepository bondReceptionEquipementRepository;
    private final EquipementRepository equipementRepository;
    private final StructureRepository structureRepository;
    /**
     * Used for the origin-key lookup before an entry is created, and to save the key on a freshly
     * created header.
     */
    private final SaisieComptableRepository saisieComptableRepository;
    /**
     * Payment lookups for supplier settlement: the supplier behind the payment, and the reference
     * shown on the entry.
     */
    private final PaymentFournisseurRepository paymentFournisseurRepository;
    /**
     * Maps a business object id, such as a client or supplier, to its third-party account id; a
     * null result leaves the line without a third party.
     */
    private final ComptaCompteTiersService compteTiersService;

    @Autowired
    public ComptaGatewayServiceImpl(ComptaEcritureService ecritureService,
                                    ExerciceComptableService exerciceService,
                                    ComptaAutomatisationRepository automatisationRepository,
                                    ComptaPlanComptableOhadaRepository planRepository,
                                    TypeJournalConfigRepository typeJournalConfigRepository,
                                    FactureEquipementRepository factureEquipementRepository,
                                    FactureRepository factureRepository,
                                    BondReceptionEquipementRepository bondReceptionEquipementRepository,
                                    EquipementRepository equipementRepository,
                                    StructureRepository structureRepository,
                                    SaisieComptableRepository saisieComptableRepository,
                                    PaymentFournisseurRepository paymentFournisseurRepository,
                                    ComptaCompteTiersService compteTiersService) {
        this.ecritureService = ecritureService;
        this.exerciceService = exerciceService;
        this.automatisationRepository = automatisationRepository;
        this.typeJournalConfigRepository = typeJournalConfigRepository;
        this.factureEquipementRepository = factureEquipementRepository;
        this.factureRepository = factureRepository;
        this.bondReceptionEquipementRepository = bondReceptionEquipementRepository;
        this.equipementRepository = equipementRepository;
        this.structureRepository = structureRepository;
        this.saisieComptableRepository = saisieComptableRepository;
        this.paymentFournisseurRepository = paymentFournisseurRepository;
        this.compteTiersService = compteTiersService;
    }

    /**
     * Posts a paid expense dated at the expense's last update, or now in UTC when that is unset.
     * After the fiscal-year check it delegates to the private overload, which routes to supplier
     * settlement or to a plain charge.
     */
    @Override
    public SaisieEcritureResponse enregistrerDepensePayee(Depense depense) {
        if (depense == null) {
            throw new IllegalArgumentException("La dépense est obligatoire.");
        }

        // normalize rejects a null or blank structure id with IllegalArgumentException and trims
        // it, so every later lookup and the entry itself use the trimmed id.
        String structureId = normalize(depense.getStructureId(), "structureId");
        OffsetDateTime dateOperation = depense.getUpdateAt() != null ? depense.getUpdateAt() : OffsetDateTime.now(ZoneOffset.UTC);

        // The open year is fetched before any account or journal lookup, so a date outside it
        // fails first, with the year's name and bounds in the message.
        ExerciceComptableDto exercice = exerciceService.getExerciceOuvert(structureId);
        java.time.LocalDate op = dateOperation.toLocalDate();
        // Both bounds are inclusive, so an operation dated on the first or last day of the year
        // passes. toLocalDate keeps the value's own offset, so the calendar day tested is the one
        // in that offset, not necessarily the UTC day.
        if (op.isBefore(exercice.getDateDebut()) || op.isAfter(exercice.getDateFin())) {
            throw new IllegalStateException("La date d'opération " + op
                    + " n'est pas comprise dans l'exercice ouvert « " + exercice.getNom() + " » ("
                    + exercice.getDateDebut() + " - " + exercice.getDateFin() + ").");
        }

        return enregistrerDepensePayee(structureId, exercice.getId(), depense, dateOperation);
    }

    /**
     * Non-idempotent invoice posting: no origin key is passed, so each call creates a new entry,
     * even for an invoice already posted. The date comes from the invoice's last update.
     */
    @Override
    public SaisieEcritureResponse enregistrerFacture(Facture facture) {
        if (facture == null) {
            throw new IllegalArgumentException("La facture est obligatoire.");
        }

        // Lines are loaded by invoice id. Even when lines exist, an invoice whose lines are all
        // skipped later (zero quantity, price or net amount) still fails in the builder, because
        // its HT total stays at zero.
        List<FactureEquipement> lignes = factureEquipementRepository.findAllByFactureId(facture.getId());
        if (lignes == null || lignes.isEmpty()) {
            throw new IllegalArgumentException("Au moins une ligne de facture est requise.");
        }

        // The structure comes from the invoice; the same trimmed id keys the journal, mapping and
        // third-party lookups in the builder.
        String structureId = normalize(facture.getStructureId(), "structureId");
        OffsetDateTime dateOperation = facture.getUpdateAt() != null ? facture.getUpdateAt() : OffsetDateTime.now(ZoneOffset.UTC);

        ExerciceComptableDto exercice = exerciceService.getExerciceOuvert(structureId);
        java.time.LocalDate op = dateOperation.toLocalDate();
        if (op.isBefore(exercice.getDateDebut()) || op.isAfter(exercice.getDateFin())) {
            throw new IllegalStateException("La date d'opération " + op
                    + " n'est pas comprise dans l'exercice ouvert « " + exercice.getNom() + " » ("
                    + exercice.getDateDebut() + " - " + exercice.getDateFin() + ").");
        }

        return enregistrerFacture(structureId, exercice.getId(), facture, lignes, dateOperation, null);
    }

    // Variante idempotente : origineCle = "FACTURE_VENTE:<id>" -> jamais deux écritures pour une facture
    @Override
    public SaisieEcritureResponse enregistrerFactureIdempotente(Facture facture) {
        // The id is required here because it forms the origin key that prevents a second entry for
        // the same invoice.
        if (facture == null || facture.getId() == null || facture.getId().isBlank()) {
            throw new IllegalArgumentException("La facture est obligatoire.");
        }
        List<FactureEquipement> lignes = factureEquipementRepository.findAllByFactureId(facture.getId());
        if (lignes == null || lignes.isEmpty()) {
            throw new IllegalArgumentException("Au moins une ligne de facture est requise.");
        }
        String structureId = normalize(facture.getStructureId(), "structureId");
        // The date is always now in UTC, not the invoice's update time. The date check runs before
        // enregistrerSaisie looks up the key, so a repeat call made when no open year covers today
        // throws instead of returning the existing entry.
        OffsetDateTime dateOperation = OffsetDateTime.now(ZoneOffset.UTC);

        ExerciceComptableDto exercice = exerciceService.getExerciceOuvert(structureId);
        java.time.LocalDate op = dateOperation.toLocalDate();
        if (op.isBefore(exercice.getDateDebut()) || op.isAfter(exercice.getDateFin())) {
            throw new IllegalStateException("La date d'opération " + op
                    + " n'est pas comprise dans l'exercice ouvert « " + exercice.getNom() + " » ("
                    + exercice.getDateDebut() + " - " + exercice.getDateFin() + ").");
        }

        // The key uses the trimmed id, and enregistrerSaisie trims the key again before its
        // lookup, so an id with surrounding spaces maps to the same entry as the bare id.
        return enregistrerFacture(structureId, exercice.getId(), facture, lignes, dateOperation,
                "FACTURE_VENTE:" + facture.getId().trim());
    }

    // Écart de vente : comptabilise la différence de montant entre une facture rectificative et la
    // facture qu'elle remplace (créance client, produit et TVA).
    @Override
    public SaisieEcritureResponse enregistrerEcartVente(String rectificativeId) {
        // Missing invoices throw. Nothing is posted and null is returned when the invoice replaces
        // no other, or when the two totals differ by less than one cent.
        Facture rectificative = factureRepository.findById(rectificativeId)
                .orElseThrow(() -> new IllegalArgumentException("Facture rectificative introuvable"));
        if (rectificative.getRemplaceFactureId() == null || rectificative.getRemplaceFactureId().isBlank()) {
            return null;
        }
        Facture originale = factureRepository.findById(rectificative.getRemplaceFactureId())
                .orElseThrow(() -> new IllegalArgumentException("Facture remplacée introuvable"));

        // Null totals count as zero, so an original invoice without a total makes the whole new
        // total the delta.
        double nouveau = rectificative.getMontantTotal() == null ? 0.0 : rectificative.getMontantTotal();
        double ancien = originale.getMontantTotal() == null ? 0.0 : originale.getMontantTotal();
        double delta = nouveau - ancien; // >0 surplus à récupérer ; <0 trop-perçu à rembourser
        if (Math.abs(delta) < 0.01) {
            return null;
        }
        // A null HT falls back to that invoice's TTC total, which moves that side's whole amount
        // into the product share. Example: new TTC 118 with HT 100 and old TTC 59 with HT 50 give
        // delta 59, deltaHt 50 and deltaTva 9.
        double nouveauHt = rectificative.getMontantTotalHt() == null ? nouveau : rectificative.getMontantTotalHt();
        double ancienHt = originale.getMontantTotalHt() == null ? ancien : originale.getMontantTotalHt();
        double deltaHt = nouveauHt - ancienHt;
        double deltaTva = delta - deltaHt;
        // Example: delta +10 with deltaHt -5 would debit the client while also debiting product.
        // After the reset, 10 goes to product and nothing to VAT, so the client debit and product
        // credit still balance.
        if (deltaHt * delta < 0) { // HT en sens inverse du total : on ramène tout au produit
            deltaHt = delta;
            deltaTva = 0.0;
        }

        // The correcting invoice's structure is used for both invoices; the original's structure
        // is not consulted.
        String structureId = normalize(rectificative.getStructureId(), "structureId");
        OffsetDateTime dateOperation = OffsetDateTime.now(ZoneOffset.UTC);

        ExerciceComptableDto exercice = exerciceService.getExerciceOuvert(structureId);
        java.time.LocalDate op = dateOperation.toLocalDate();
        if (op.isBefore(exercice.getDateDebut()) || op.isAfter(exercice.getDateFin())) {
            throw new IllegalStateException("La date d'opération " + op
                    + " n'est pas comprise dans l'exercice ouvert « " + exercice.getNom() + " » ("
                    + exercice.getDateDebut() + " - " + exercice.getDateFin() + ").");
        }

        // The accounts mirror invoice posting: client receivable and collected VAT come from the
        // standard mappings, and the product account from the first mapped category found on
        // either invoice.
        ComptaTypeJournalConfig journalVente = getFirstJournalByCategorieOrThrow(
                structureId, ComptaTypeJournal.VENTE.name(),
                "Aucun journal de catégorie VENTE trouvé pour la structure " + structureId + ".");
        String compteClient = getStandardCompteChargeId(structureId, ComptaAutomatisationType.CLIENT_CREANCE,
                "Aucun compte de créance client configuré pour CLIENT_CREANCE.");
        String compteTva = getStandardCompteChargeId(structureId, ComptaAutomatisationType.TVA_COLLECTEE,
                "Aucun compte de TVA collectée configuré pour TVA_COLLECTEE.");
        // The corrected invoice's lines are searched first, then the original's; a line with an
        // unmapped category throws instead of moving on.
        String compteProduit = premierCompteProduit(structureId, rectificative.getId(), originale.getId());

        // The third party follows the direction of the change: an increase is charged to the
        // corrected invoice's client, and a refund is credited to the original invoice's client.
        String clientEcart = delta > 0 ? rectificative.getClientId() : originale.getClientId();
        String tiers = resolveCompteTiersId(structureId, clientEcart);

        List<com.pelralio.suite.store.dto.SaisieEcritureLigneDto> lignes = new ArrayList<>();
        // Exactly one of the two is non-zero, because delta is at least one cent away from zero.
        // Delta 59 debits the client 59; delta -59 credits it 59.
        double debitClient = delta > 0 ? delta : 0.0;
        double creditClient = delta < 0 ? -delta : 0.0;
        lignes.add(buildLigneSimple(journalVente, compteClient, tiers,
                "ECART VENTE " + (rectificative.getReference() == null ? "" : rectificative.getReference()),
                debitClient, creditClient));

        // Produit au signe du HT : crédit si deltaHt > 0, débit si deltaHt < 0
        double debitProduit = deltaHt < 0 ? -deltaHt : 0.0;
        double creditProduit = deltaHt > 0 ? deltaHt : 0.0;
        // The product line is left out when deltaHt is exactly zero, for example when only the VAT
        // changed; the client and VAT lines then carry the whole difference.
        if (debitProduit > 0 || creditProduit > 0) {
            lignes.add(buildLigneSimple(journalVente, compteProduit, null, "ECART VENTE",
                    debitProduit, creditProduit));
        }
        // VAT follows the same sign rule as product: a positive deltaTva credits collected VAT and
        // a negative one debits it. In the earlier example the client debit of 59 balances the
        // product credit of 50 and the VAT credit of 9.
        if (Math.abs(deltaTva) > 0.01) {
            lignes.add(buildLigneSimple(journalVente, compteTva, null, "ECART TVA",
                    deltaTva < 0 ? -deltaTva : 0.0, deltaTva > 0 ? deltaTva : 0.0));
        }

        SaisieEcritureRequest saisie = new SaisieEcritureRequest();
        saisie.setExerciceId(exercice.getId());
        saisie.setDateOperation(dateOperation);
        saisie.setReference(rectificative.getReference());
        saisie.setNumeroDossier(rectificative.getId());
        saisie.setReferenceFacture(rectificative.getReference());
        saisie.setNumeroFacture(rectificative.getNoFacture());
        // Keyed on the corrected invoice's id, so a second call for the same correction returns
        // the first entry instead of posting the difference twice.
        saisie.setOrigineCle("ECART_VENTE:" + rectificative.getId());
        saisie.setLignes(lignes);
        return enregistrerSaisie(structureId, saisie);
    }

    // Reclassement des encaissements entre modes de paiement : seul l'écart net par mode est
    // passé, en débit/crédit sur le compte de trésorerie de chaque mode concerné.
    @Override
    public SaisieEcritureResponse enregistrerReclassementMode(String structureId, String groupeId,
            OffsetDateTime dateOrigine, Map<PayementType, Double> avant, Map<PayementType, Double> apres) {
        // Null maps count as empty. Example: before ESPECE 100, after ESPECE 60 and BANQUE 40 give
        // ESPECE -40, crediting its treasury account, and BANQUE +40, debiting its account; the
        // two lines net to zero.
        Map<PayementType, Double> ancien = avant == null ? Map.of() : avant;
        Map<PayementType, Double> nouveau = apres == null ? Map.of() : apres;
        // The LinkedHashSet keeps each mode once, in the order the keys come from the previous map
        // and then the new one; that order fixes the line order.
        java.util.Set<PayementType> types = new java.util.LinkedHashSet<>();
        types.addAll(ancien.keySet());
        types.addAll(nouveau.keySet());

        List<SaisieEcritureLigneDto> lignes = new ArrayList<>();
        String structure = normalize(structureId, "structureId");
        for (PayementType type : types) {
            // A mode present on only one side counts as zero on the other. Differences under one
            // cent are ignored, so rounding noise produces no line.
            double delta = nouveau.getOrDefault(type, 0.0) - ancien.getOrDefault(type, 0.0);
            if (Math.abs(delta) < 0.01) {
                continue;
            }
            // Each mode resolves its own account and journal, so the lines of one entry can belong
            // to different treasury journals.
            String compte = resolveCompteTresorerie(structure, type);
            ComptaTypeJournalConfig journal = getJournalTresorerieOrThrow(structure, compte);
            if (delta > 0) { // encaissé davantage sur ce mode -> débit trésorerie
                lignes.add(buildLigneSimple(journal, compte, null, "RECLASSEMENT MODE", delta, 0.0));
            } else {         // encaissé moins sur ce mode -> crédit trésorerie
                lignes.add(buildLigneSimple(journal, compte, null, "RECLASSEMENT MODE", 0.0, -delta));
            }
        }
        // Returns null before the fiscal year is consulted, so an unchanged split needs no open
        // year.
        if (lignes.isEmpty()) {
            return null; // aucun écart à passer
        }
        // The entry is dated at the original operation when given, so the reclassification lands
        // on the same day as the encashment it corrects.
        OffsetDateTime dateOperation = dateOrigine != null ? dateOrigine : OffsetDateTime.now(ZoneOffset.UTC);
        ExerciceComptableDto exercice = exerciceService.getExerciceOuvert(structure);
        java.time.LocalDate op = dateOperation.toLocalDate();
        if (op.isBefore(exercice.getDateDebut()) || op.isAfter(exercice.getDateFin())) {
            throw new IllegalStateException("La date d'opération " + op
                    + " n'est pas comprise dans l'exercice ouvert « " + exercice.getNom() + " » ("
                    + exercice.getDateDebut() + " - " + exercice.getDateFin() + ").");
        }

        SaisieEcritureRequest saisie = new SaisieEcritureRequest();
        saisie.setExerciceId(exercice.getId());
        saisie.setDateOperation(dateOperation);
        saisie.setReference("RECLASSEMENT_MODE");
        saisie.setNumeroDossier(groupeId);
        // Keyed on groupeId, so a second reclassification for the same group returns the first
        // entry. String concatenation turns a null group into the literal text null within the
        // key.
        saisie.setOrigineCle("RECLASSEMENT_MODE:" + groupeId);
        saisie.setLignes(lignes);
        return enregistrerSaisie(structure, saisie);
    }

    // Transfert d'une dette client d'un compte tiers à un autre : annule le solde ouvert sur l'ancien
    // client et le crée sur le nouveau.
    @Override
    public SaisieEcritureResponse enregistrerEcartClient(String structureId, String rectificativeId,
                                                         String ancienClientId, String nouveauClientId,
                                                         double soldeOuvert, OffsetDateTime dateOperation) {
        // Nothing to post returns null: an open balance under one cent, a missing client id on
        // either side, or the same client on both sides.
        if (soldeOuvert < 0.01 || ancienClientId == null || nouveauClientId == null
                || ancienClientId.equals(nouveauClientId)) {
            return null;
        }
        String structure = normalize(structureId, "structureId");
        OffsetDateTime date = dateOperation != null ? dateOperation : OffsetDateTime.now(ZoneOffset.UTC);

        // The year check uses the supplied date, or now in UTC when none is given.
        ExerciceComptableDto exercice = exerciceService.getExerciceOuvert(structure);
        java.time.LocalDate op = date.toLocalDate();
        if (op.isBefore(exercice.getDateDebut()) || op.isAfter(exercice.getDateFin())) {
            throw new IllegalStateException("La date d'opération " + op
                    + " n'est pas comprise dans l'exercice ouvert « " + exercice.getNom() + " » ("
                    + exercice.getDateDebut() + " - " + exercice.getDateFin() + ").");
        }

        ComptaTypeJournalConfig journalVente = getFirstJournalByCategorieOrThrow(
                structure, ComptaTypeJournal.VENTE.name(),
                "Aucun journal de catégorie VENTE trouvé pour la structure " + structure + ".");
        String compteClient = getStandardCompteChargeId(structure, ComptaAutomatisationType.CLIENT_CREANCE,
                "Aucun compte de créance client configuré pour CLIENT_CREANCE.");

        // Both lines use the client receivable account and differ only by third party, so the
        // account total is unchanged and only the per-client balances move. Example: an open
        // balance of 250 debits the new client 250 and credits the old one 250.
        List<SaisieEcritureLigneDto> lignes = new ArrayList<>();
        // débit nouveau client, crédit ancien client (même compte client, comptes tiers différents)
        lignes.add(buildLigneSimple(journalVente, compteClient,
                resolveCompteTiersId(structure, nouveauClientId), "ECART CLIENT", soldeOuvert, 0.0));
        lignes.add(buildLigneSimple(journalVente, compteClient,
                resolveCompteTiersId(structure, ancienClientId), "ECART CLIENT", 0.0, soldeOuvert));

        SaisieEcritureRequest saisie = new SaisieEcritureRequest();
        saisie.setExerciceId(exercice.getId());
        saisie.setDateOperation(date);
        saisie.setReference("ECART_CLIENT");
        saisie.setNumeroDossier(rectificativeId);
        // Keyed on the correcting invoice id, so a given correction moves the balance at most
        // once.
        saisie.setOrigineCle("ECART_CLIENT:" + rectificativeId);
        saisie.setLignes(lignes);
        return enregistrerSaisie(structure, saisie);
    }

    @Override
    public SaisieEcritureResponse enregistrerPaiementFacture(Facture facture, Transaction transaction) {
        if (facture == null) {
            throw new IllegalArgumentException("La facture est obligatoire pour enregistrer un paiement.");
        }
        if (transaction == null) {
            throw new IllegalArgumentException("La transaction de paiement est obligatoire.");
        }

        String structureId = normalize(facture.getStructureId(), "structureId");
        // The transaction's creation time dates the entry, falling back to now in UTC; the year
        // check uses that date, not the invoice's.
        OffsetDateTime dateOperation = transaction.getCreateAt() != null ? transaction.getCreateAt() : OffsetDateTime.now(ZoneOffset.UTC);

        ExerciceComptableDto exercice = exerciceService.getExerciceOuvert(structureId);
        java.time.LocalDate op = dateOperation.toLocalDate();
        if (op.isBefore(exercice.getDateDebut()) || op.isAfter(exercice.getDateFin())) {
            throw new IllegalStateException("La date d'opération " + op
                    + " n'est pas comprise dans l'exercice ouvert « " + exercice.getNom() + " » ("
                    + exercice.getDateDebut() + " - " + exercice.getDateFin() + ").");
        }

        // The private overload does the posting and keys it on the transaction id.
        return enregistrerPaiementFacture(structureId, exercice.getId(), facture, transaction, dateOperation);
    }

    @Override
    public SaisieEcritureResponse enregistrerSortieStockVente(String structureId, List<MouvementStock> mouvements) {
        if (mouvements == null || mouvements.isEmpty()) {
            throw new IllegalArgumentException("Au moins un mouvement de stock est requis pour la sortie de stock.");
        }

        // The date of the first movement in the list is used for the whole batch, even when later
        // movements are dated differently.
        String structId = normalize(structureId, "structureId");
        // La date du premier mouvement sert de date d'opération
        MouvementStock premier = mouvements.get(0);
        OffsetDateTime dateOperation = premier.getCreateAt() != null ? premier.getCreateAt() : OffsetDateTime.now(ZoneOffset.UTC);

        ExerciceComptableDto exercice = exerciceService.getExerciceOuvert(structId);
        java.time.LocalDate op = dateOperation.toLocalDate();
        if (op.isBefore(exercice.getDateDebut()) || op.isAfter(exercice.getDateFin())) {
            throw new IllegalStateException("La date d'opération " + op
                    + " n'est pas comprise dans l'exercice ouvert « " + exercice.getNom() + " » ("
                    + exercice.getDateDebut() + " - " + exercice.getDateFin() + ").");
        }

        // The private overload values the movements and builds the cost-of-sales entry.
        return enregistrerSortieStockVente(structId, exercice.getId(), mouvements, dateOperation);
    }

    /**
     * Builds the sale entry: one client debit at the stored TTC, one credit per product account
     * taken from the category mappings, and a collected VAT credit. origineCle may be null, in
     * which case enregistrerSaisie performs no duplicate check.
     */
    private SaisieEcritureResponse enregistrerFacture(String structureId, String exerciceId, Facture facture, List<FactureEquipement> lignes, OffsetDateTime dateOperation, String origineCle) {
        // Écritures de vente -> journal de catégorie VENTE
        ComptaTypeJournalConfig journalVente = getFirstJournalByCategorieOrThrow(
                structureId,
                ComptaTypeJournal.VENTE.name(),
                "Aucun journal de catégorie VENTE trouvé pour la structure " + structureId + "."
        );

        // Comptes client et TVA collectée standard (mapping global) et comptes de produit par catégorie
        String compteClientPlanId = getStandardCompteChargeId(structureId,
                ComptaAutomatisationType.CLIENT_CREANCE,
                "Aucun compte de créance client configuré pour CLIENT_CREANCE dans ComptaAutomatisationMapping.");
        // Both standard accounts are resolved before the lines are read, so a missing mapping
        // fails even for an invoice whose lines would all be skipped.
        String compteTvaPlanId = getStandardCompteChargeId(structureId,
                ComptaAutomatisationType.TVA_COLLECTEE,
                "Aucun compte de TVA collectée configuré pour TVA_COLLECTEE dans ComptaAutomatisationMapping.");

        // The LinkedHashMap keeps accounts in first-seen line order; the last account in that
        // order absorbs the rounding remainder below.
        Map<String, Double> montantsParCompteProduit = new LinkedHashMap<>();
        double totalHt = 0.0;

        for (FactureEquipement fe : lignes) {
            Double qte = fe.getQteSelectionne();
            // Lines with no quantity or a non-positive quantity are skipped before their category
            // is read, so they need no mapping.
            if (qte == null || qte <= 0.0) {
                continue;
            }
            // le prix saisi prime sur le prix catalogue
            Double base = (fe.getCostumPrix() != null && fe.getCostumPrix() > 0.0)
                    ? fe.getCostumPrix()
                    : (fe.getPrix() != null ? fe.getPrix() : 0.0);
            // A custom price of zero or less falls back to the catalogue price. A null catalogue
            // price gives base 0, and the line is skipped.
            if (base <= 0.0) {
                continue;
            }
            Double remiseUnitaire = fe.getRemisePrix() != null ? fe.getRemisePrix() : 0.0;
            // The discount applies per unit: base 50, discount 5 and quantity 3 give 135. A
            // discount at or above the base makes the amount non-positive, and the line is
            // dropped.
            double montantLigne = (base - remiseUnitaire) * qte;
            if (montantLigne <= 0.0) {
                continue;
            }
            String categorieId = fe.getCategoryId();
            if (categorieId == null || categorieId.isBlank()) {
                // A line with a positive amount and no category is treated as an input error
                // rather than skipped.
                throw new IllegalArgumentException("categoryId manquant sur la ligne de facture " + fe.getId());
            }
            // A category with no mapping throws IllegalStateException; one whose mapping lacks a
            // revenue account throws as well.
            ComptaAutomatisationMapping mappingProduit = findMappingOrThrow(structureId, categorieId.trim());
            String compteRevenuPlanId = requireNonBlank(
                    mappingProduit.getCompteRevenuPlanId(),
                    "Aucun compte de produit/service configuré pour la catégorie " + categorieId
                            + " dans ComptaAutomatisationMapping."
            );

            montantsParCompteProduit.merge(compteRevenuPlanId, montantLigne, Double::sum);
            totalHt += montantLigne;
        }

        // Reached when every line was skipped, so no entry without product lines is ever created.
        if (totalHt <= 0.0) {
            throw new IllegalArgumentException("Le total HT des lignes de vente doit être positif.");
        }

        // Comptabiliser la facture sur ses totaux stockés ; à défaut, sur le total HT des lignes.
        double totalHtFacture = facture.getMontantTotalHt() != null ? facture.getMontantTotalHt() : totalHt;
        double totalTtcFacture = facture.getMontantTotal() != null ? facture.getMontantTotal() : totalHt;
        // A stored TTC below the stored HT would give negative VAT; VAT is then set to zero and HT
        // to TTC. Example: HT 100 and TTC 95 post 95 of product and no VAT.
        double montantTva = totalTtcFacture - totalHtFacture;
        if (montantTva < 0.0) {
            montantTva = 0.0;
            totalHtFacture = totalTtcFacture;
        }
        // The client debit uses the stored totals, and product credits are scaled from line amounts
        // to the stored HT so the entry balances. Example: lines 100, stored HT 90, TTC 108 give
        // debit 108 against credits 90 + 18.
        double totalTtc = totalHtFacture + montantTva;
        // facteurHt is the stored HT divided by the summed line HT. totalHt is positive at this
        // point, so the division is defined.
        double facteurHt = totalHtFacture / totalHt;
        double resteHt = totalHtFacture;
        // The counter identifies the last account, which receives the remaining HT instead of a
        // scaled value and so absorbs floating-point drift. Example: accounts A 60 and B 40 with
        // stored HT 90 give A 54 and B 90 - 54 = 36.
        int comptesRestants = montantsParCompteProduit.size();

        // The third party comes from the invoice's client and sits only on the receivable line;
        // the product and VAT lines carry none.
        String compteTiersClientId = resolveCompteTiersId(structureId, facture.getClientId());

        List<SaisieEcritureLigneDto> lignesEcriture = new ArrayList<>();

        // Débit client = montant TTC
        lignesEcriture.add(buildLigneSimple(
                journalVente,
                compteClientPlanId,
                compteTiersClientId,
                "VENTE " + (facture.getReference() != null ? facture.getReference() : ""),
                totalTtc,
                0.0
        ));

        // Crédits produits par catégorie
        for (Map.Entry<String, Double> entry : montantsParCompteProduit.entrySet()) {
            // The pre-decrement makes the test true exactly on the last entry of the map,
            // including a map with a single account, which then receives all of resteHt.
            double creditProduit = --comptesRestants == 0 ? resteHt : entry.getValue() * facteurHt;
            resteHt -= creditProduit;
            lignesEcriture.add(buildLigneSimple(
                    journalVente,
                    entry.getKey(),
                    null,
                    "VENTE PRODUIT/SERVICE",
                    0.0,
                    creditProduit
            ));
        }

        // Crédit TVA collectée si montant > 0
        if (montantTva > 0.0) {
            // VAT is zero when the stored TTC equals the stored HT, or after the negative reset,
            // and then the entry has only client and product lines.
            lignesEcriture.add(buildLigneSimple(
                    journalVente,
                    compteTvaPlanId,
                    null,
                    "TVA COLLECTEE",
                    0.0,
                    montantTva
            ));
        }

        SaisieEcritureRequest request = new SaisieEcritureRequest();
        request.setExerciceId(exerciceId);
        request.setDateOperation(dateOperation);
        request.setReference(facture.getReference());
        request.setNumeroDossier(facture.getId());
        request.setReferenceFacture(facture.getReference());
        request.setNumeroFacture(facture.getNoFacture());
        // Only the idempotent variant passes a key; without one, the header is saved with no
        // origin and later calls cannot find it.
        if (origineCle != null && !origineCle.isBlank()) {
            request.setOrigineCle(origineCle);
        }
        request.setLignes(lignesEcriture);

        return enregistrerSaisie(structureId, request);
    }

    // Compte de produit à utiliser pour l'écart de vente : celui de la première catégorie configurée
    // parmi les lignes (sans parent) des factures données
    private String premierCompteProduit(String structureId, String... factureIds) {
        // Invoice ids are tried in argument order, so the first invoice passed takes precedence.
        for (String factureId : factureIds) {
            List<FactureEquipement> lignes = factureEquipementRepository.findAllByFactureId(factureId);
            // A null line list moves on to the next invoice; an empty list simply yields no match.
            if (lignes == null) {
                continue;
            }
            for (FactureEquipement ligne : lignes) {
                // Lines that name a parent line are skipped, so only top-level lines decide the
                // account.
                if (ligne.getParentFactureEquipementId() != null && !ligne.getParentFactureEquipementId().isBlank()) {
                    continue;
                }
                String categorieId = ligne.getCategoryId();
                if (categorieId == null || categorieId.isBlank()) {
                    continue;
                }
                // A category without a mapping throws here instead of trying the next line; a
                // mapping with a blank revenue account is passed over.
                ComptaAutomatisationMapping mapping = findMappingOrThrow(structureId, categorieId.trim());
                String compte = mapping.getCompteRevenuPlanId();
                if (compte != null && !compte.isBlank()) {
                    return compte.trim();
                }
            }
        }
        // Reached when no top-level line on any of the invoices has a mapped revenue account.
        throw new IllegalArgumentException("Aucun compte de produit configuré pour l'écart de vente.");
    }

    // Règlement client : débit trésorerie / crédit créance client
    private SaisieEcritureResponse enregistrerPaiementFacture(String structureId, String exerciceId,
                                                              Facture facture, Transaction transaction,
                                                              OffsetDateTime dateOperation) {
        // requirePositive rejects a missing, zero or negative amount, so a zero-value transaction
        // cannot produce an entry.
        Double montant = requirePositive(transaction.getMontant(), "montant");

        String compteClientPlanId = getStandardCompteChargeId(structureId,
                ComptaAutomatisationType.CLIENT_CREANCE,
                "Aucun compte de créance client configuré pour CLIENT_CREANCE dans ComptaAutomatisationMapping.");

        // The payment mode selects the treasury account, and that account selects the journal;
        // both lines are written to that treasury journal.
        String compteTresorerieId = resolveCompteTresorerie(structureId, transaction.getPayementType());
        ComptaTypeJournalConfig journalTresorerie = getJournalTresorerieOrThrow(structureId, compteTresorerieId);

        // The client's third-party account goes on the receivable credit, so the payment reduces
        // that client's balance.
        String compteTiersClientId = resolveCompteTiersId(structureId, facture.getClientId());

        List<SaisieEcritureLigneDto> lignes = new ArrayList<>();

        // Débit trésorerie (caisse/banque selon le mode de paiement)
        lignes.add(buildLigneSimple(
                journalTresorerie,
                compteTresorerieId,
                null,
                "PAIEMENT " + (facture.getReference() != null ? facture.getReference() : ""),
                montant,
                0.0
        ));

        // Crédit client
        lignes.add(buildLigneSimple(
                journalTresorerie,
                compteClientPlanId,
                compteTiersClientId,
                "REGLEMENT CLIENT " + (facture.getReference() != null ? facture.getReference() : ""),
                0.0,
                montant
        ));

        SaisieEcritureRequest request = new SaisieEcritureRequest();
        request.setExerciceId(exerciceId);
        request.setDateOperation(dateOperation);
        request.setReference(facture.getReference());
        request.setNumeroDossier(facture.getId());
        request.setReferenceFacture(facture.getReference());
        request.setNumeroFacture(facture.getNoFacture());
        // Keyed on the transaction id, so one transaction is posted at most once. Without an id,
        // no key is set and every call posts again.
        if (transaction.getId() != null && !transaction.getId().isBlank()) {
            request.setOrigineCle("PAIEMENT_FACTURE:" + transaction.getId().trim());
        }
        request.setLignes(lignes);

        return enregistrerSaisie(structureId, request);
    }

    /**
     * Posts the issue of goods sold: cost-of-sales accounts are debited and stock accounts
     * credited, both valued at the equipment's own price times the quantity moved.
     */
    private SaisieEcritureResponse enregistrerSortieStockVente(String structureId, String exerciceId, List<MouvementStock> mouvements, OffsetDateTime dateOperation) {
        ComptaTypeJournalConfig journalStock = getFirstJournalByCategorieOrThrow(
                structureId,
                ComptaTypeJournal.STOCK.name(),
                "Aucun journal de catégorie STOCK trouvé pour la structure " + structureId + " (utilisé pour les écritures de stock)."
        );

        // Every kept movement adds the same amount to both maps, so total debits equal total
        // credits.
        Map<String, Double> montantsParCompteCout = new LinkedHashMap<>();
        Map<String, Double> montantsParCompteStock = new LinkedHashMap<>();

        for (MouvementStock ms : mouvements) {
            // Movements without equipment, equipment that is not of type PRODUIT, and equipment
            // without a category are skipped without error.
            if (ms.getEquipement() == null) {
                continue;
            }
            Equipement eq = ms.getEquipement();
            if (eq.getEquipementType() != EquipementType.PRODUIT) {
                continue;
            }
            String categorieId = eq.getCategoryId();
            if (categorieId == null || categorieId.isBlank()) {
                continue;
            }
            // The mapping and both accounts are checked before quantity and price. A movement with
            // zero quantity therefore still throws if its category is unmapped or lacks either
            // account.
            ComptaAutomatisationMapping mappingProduit = findMappingOrThrow(structureId, categorieId.trim());
            String compteCoutPlanId = requireNonBlank(
                    mappingProduit.getCompteChargePlanId(),
                    "Aucun compte de coût des ventes (603) configuré pour la catégorie " + categorieId + " dans ComptaAutomatisationMapping."
            );
            String compteStockPlanId = requireNonBlank(
                    mappingProduit.getCompteStockPlanId(),
                    "Aucun compte de stock (31) configuré pour la catégorie " + categorieId
                            + " dans ComptaAutomatisationMapping pour la sortie de stock."
            );

            double quantite = ms.getQuantite() != null ? ms.getQuantite() : 0.0;
            if (quantite <= 0.0) {
                continue;
            }
            // Coût unitaire : prix de l'équipement
            double coutUnitaire = eq.getPrix() != null ? eq.getPrix() : 0.0;
            if (coutUnitaire <= 0.0) {
                continue;
            }
            // Example: a price of 12.5 and a quantity of 4 add 50 to both the cost map and the
            // stock map.
            double coutTotal = coutUnitaire * quantite;

            // Débit 603x
            montantsParCompteCout.merge(compteCoutPlanId, coutTotal, Double::sum);
            // Crédit 31x
            montantsParCompteStock.merge(compteStockPlanId, coutTotal, Double::sum);
        }

        // The two maps are filled together, so they are empty together, which happens only when
        // every movement was skipped.
        if (montantsParCompteCout.isEmpty() || montantsParCompteStock.isEmpty()) {
            throw new IllegalArgumentException("Aucun coût de vente n'a pu être calculé à partir des mouvements de stock.");
        }

        List<SaisieEcritureLigneDto> lignes = new ArrayList<>();

        // Debit 603x (coût des ventes) par compte
        for (Map.Entry<String, Double> entry : montantsParCompteCout.entrySet()) {
            lignes.add(buildLigneSimple(
                    journalStock,
                    entry.getKey(),
                    null,
                    "COUT DES VENTES",
                    entry.getValue(),
                    0.0
            ));
        }

        // Crédit 31x (sortie de stock) par compte
        for (Map.Entry<String, Double> entry : montantsParCompteStock.entrySet()) {
            lignes.add(buildLigneSimple(
                    journalStock,
                    entry.getKey(),
                    null,
                    "SORTIE STOCK",
                    0.0,
                    entry.getValue()
            ));
        }

        SaisieEcritureRequest request = new SaisieEcritureRequest();
        request.setExerciceId(exerciceId);
        request.setDateOperation(dateOperation);
        // Fixed reference and no origin key, so posting the same movements twice produces two
        // entries.
        request.setReference("SORTIE_STOCK_VENTE");
        request.setNumeroDossier(null); // numéro de dossier optionnel
        request.setLignes(lignes);

        return enregistrerSaisie(structureId, request);
    }

    /**
     * Single write path for every posting. With a key, an existing non-deleted entry of the
     * structure carrying the trimmed key is returned with its id and dossier and an empty
     * ecritures list; callers can recognise a replay by that empty list.
     */
    private SaisieEcritureResponse enregistrerSaisie(String structureId, SaisieEcritureRequest request) {
        // Idempotence : si une saisie porte déjà cette origine fonctionnelle, on ne la recrée pas.
        String origineCle = request.getOrigineCle();
        boolean avecCle = origineCle != null && !origineCle.isBlank();
        if (avecCle) {
            SaisieComptable existante = saisieComptableRepository
                    .findFirstByStructureIdAndOrigineCleAndDeleteAtIsNull(structureId, origineCle.trim())
                    .orElse(null);
            if (existante != null) {
                log.warn("[Compta] Opération {} déjà comptabilisée (saisie {}) : écriture ignorée.",
                        origineCle, existante.getId());
                SaisieEcritureResponse dejaFaite = new SaisieEcritureResponse();
                dejaFaite.setSaisieId(existante.getId());
                dejaFaite.setNumeroDossier(existante.getNumeroDossier());
                dejaFaite.setEcritures(new ArrayList<>());
                return dejaFaite;
            }
        }

        // createSaisie receives only the header fields. The origin key is set afterwards and saved
        // explicitly, and only when a key is present.
        SaisieComptable saisie = ecritureService.createSaisie(
                structureId,
                request.getExerciceId(),
                request.getDateOperation(),
                request.getReference(),
                request.getNumeroDossier()
        );
        if (avecCle) {
            saisie.setOrigineCle(origineCle.trim());
            saisie = saisieComptableRepository.save(saisie);
        }

        List<ComptaEcriture> ecritures = new ArrayList<>();
        // Lines are added in list order, each carrying the header fields copied by toEcriture. The
        // response lists exactly what addLigne returned.
        for (SaisieEcritureLigneDto dto : request.getLignes()) {
            ComptaEcriture e = toEcriture(structureId, request, dto);
            ecritures.add(ecritureService.addLigne(structureId, saisie.getId(), e));
        }

        SaisieEcritureResponse response = new SaisieEcritureResponse();
        response.setSaisieId(saisie.getId());
        response.setNumeroDossier(saisie.getNumeroDossier());
        response.setEcritures(ecritures);
        return response;
    }

    /**
     * Copies the request's header fields onto every line, so all lines of an entry share date,
     * reference, dossier and invoice numbers. A null label becomes empty, null amounts become
     * zero, and a missing status becomes draft.
     */
    private ComptaEcriture toEcriture(String structureId, SaisieEcritureRequest request, SaisieEcritureLigneDto dto) {
        ComptaEcriture e = new ComptaEcriture();
        e.setStructureId(structureId);
        e.setExerciceId(request.getExerciceId());
        e.setDateOperation(request.getDateOperation());
        e.setReference(request.getReference());
        e.setNumeroDossier(request.getNumeroDossier());
        e.setReferenceFacture(request.getReferenceFacture());
        e.setNumeroFacture(request.getNumeroFacture());
        e.setTypeJournal(dto.getTypeJournal());
        e.setTypeJournalConfigId(dto.getTypeJournalConfigId());
        e.setCompteId(dto.getCompteId());
        e.setCompteTiersId(dto.getCompteTiersId());
        e.setLibele(dto.getLibelle() != null ? dto.getLibelle() : "");
        e.setDebit(dto.getDebit() != null ? dto.getDebit() : 0.0);
        e.setCredit(dto.getCredit() != null ? dto.getCredit() : 0.0);
        e.setNumeroPiece(dto.getNumeroPiece());
        e.setFichierJoint(dto.getFichierJoint());
        e.setStatut(dto.getStatut() != null ? dto.getStatut() : STATUT_BROUILLON);
        return e;
    }

    /**
     * Generic expense writer: the reference is the expense's category type and the dossier is its
     * id. No origin key is set, so this path never skips a repeat call.
     */
    private SaisieEcritureResponse enregistrer(String structureId, String exerciceId, OffsetDateTime dateOperation, Depense depense, List<SaisieEcritureLigneDto> lignes) {
        if (lignes == null || lignes.isEmpty()) {
            throw new IllegalArgumentException("Aucune ligne générée pour l'opération comptable.");
        }

        SaisieEcritureRequest request = new SaisieEcritureRequest();
        request.setExerciceId(exerciceId);
        request.setDateOperation(dateOperation);
        request.setReference(depense.getCategoryDepenseType());
        request.setNumeroDossier(depense.getId());
        request.setLignes(lignes);

        return enregistrerSaisie(structureId, request);
    }

    /**
     * Shared line factory for all builders except the plain-expense path. journal.getCategorie()
     * must be non-null; both journal selectors only return journals with a category, since one
     * filters on non-null and the other on TRESORERIE.
     */
    private SaisieEcritureLigneDto buildLigneSimple(ComptaTypeJournalConfig journal,
                                                    String comptePlanId,
                                                    String compteTiersId,
                                                    String libelle,
                                                    Double debit,
                                                    Double credit) {
        SaisieEcritureLigneDto ligne = new SaisieEcritureLigneDto();
        ligne.setTypeJournal(journal.getCategorie().name());
        ligne.setTypeJournalConfigId(journal.getId());
        ligne.setCompteId(comptePlanId);
        ligne.setCompteTiersId(compteTiersId);
        ligne.setLibelle(libelle != null ? libelle : "");
        ligne.setDebit(debit != null ? debit : 0.0);
        ligne.setCredit(credit != null ? credit : 0.0);
        ligne.setNumeroPiece(null);
        ligne.setFichierJoint(null);
        ligne.setStatut(STATUT_BROUILLON);
        return ligne;
    }

    /**
     * Returns null when the service resolves no account; callers pass that null on, and the line
     * then has no third party.
     */
    private String resolveCompteTiersId(String structureId, String entiteMetierId) {
        ComptaCompteTiers tiers = compteTiersService.resoudreParObjetMetier(structureId, entiteMetierId);
        return tiers != null ? tiers.getId() : null;
    }

    /**
     * Check for caller-supplied fields: it throws IllegalArgumentException naming the field, and
     * returns the trimmed value.
     */
    private String normalize(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(fieldName + " est obligatoire.");
        }
        return value.trim();
    }

    /**
     * Returns the value unchanged; null, zero and negative values throw IllegalArgumentException
     * naming the field.
     */
    private Double requirePositive(Double value, String fieldName) {
        if (value == null || value <= 0.0) {
            throw new IllegalArgumentException(fieldName + " doit être > 0.");
        }
        return value;
    }

    /**
     * Chooses a treasury journal for an account in three steps. It considers only non-deleted
     * TRESORERIE journals whose actif flag is not FALSE, so a null flag counts as active.
     */
    private ComptaTypeJournalConfig getJournalTresorerieOrThrow(String structureId, String comptePlanId) {
        List<ComptaTypeJournalConfig> tresorerie = typeJournalConfigRepository
                .findByStructureIdAndDeleteAtIsNullOrderByNomAsc(structureId).stream()
                .filter(j -> j.getDeleteAt() == null)
                .filter(j -> j.getCategorie() == ComptaTypeJournal.TRESORERIE)
                .filter(j -> !Boolean.FALSE.equals(j.getActif()))
                .toList();
        // With no eligible journal at all, the call fails before any fallback is tried.
        if (tresorerie.isEmpty()) {
            throw new IllegalStateException(
                    "Aucun journal de catégorie TRESORERIE trouvé pour la structure " + structureId + ".");
        }

        // 1) Journal explicitement rattaché au compte de trésorerie concerné
        if (comptePlanId != null && !comptePlanId.isBlank()) {
            // The trimmed account is compared exactly, case included, with each journal's linked
            // account; the first match in list order wins.
            String compte = comptePlanId.trim();
            Optional<ComptaTypeJournalConfig> designe = tresorerie.stream()
                    .filter(j -> compte.equals(j.getComptePlanId()))
                    .findFirst();
            if (designe.isPresent()) {
                return designe.get();
            }
        }

        // 2) Repli : journal sans compte rattaché portant le code par défaut de TRESORERIE
        Optional<ComptaTypeJournalConfig> parDefaut = tresorerie.stream()
                .filter(j -> j.getComptePlanId() == null || j.getComptePlanId().isBlank())
                .filter(j -> ComptaTypeJournal.TRESORERIE.getCodeDefaut().equalsIgnoreCase(j.getCodeJournal()))
                .findFirst();
        if (parDefaut.isPresent()) {
            return parDefaut.get();
        }

        // 3) Dernier recours : le premier journal de trésorerie
        ComptaTypeJournalConfig repli = tresorerie.get(0);
        // The last resort uses list order, so the first eligible journal returned by the
        // repository wins. The warning asks for every treasury journal to be linked to its
        // account.
        log.warn("[Compta] Aucun journal de trésorerie désigné pour le compte {} (structure {}) : repli sur '{}'. "
                + "Rattachez chaque journal de trésorerie à son compte.", comptePlanId, structureId, repli.getNom());
        return repli;
    }

    // Premier journal (par ordre de nom) de la catégorie demandée (ACHAT, VENTE, STOCK…).
    private ComptaTypeJournalConfig getFirstJournalByCategorieOrThrow(String structureId, String categorie, String messageIfMissing) {
        // Unlike the treasury selector, no actif filter applies here; the first non-deleted
        // journal of the category in returned order is chosen.
        List<ComptaTypeJournalConfig> all = typeJournalConfigRepository.findByStructureIdAndDeleteAtIsNullOrderByNomAsc(structureId);
        // The comparison is case-insensitive anyway, so upper-casing only normalises the argument.
        String catUpper = categorie.toUpperCase(Locale.ROOT);
        return all.stream()
                .filter(j -> j.getDeleteAt() == null)
                .filter(j -> j.getCategorie() != null && j.getCategorie().name().equalsIgnoreCase(catUpper))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(messageIfMissing));
    }

    private String resolveCompteTresorerie(String structureId, PayementType mode) {
        // A null payment mode is treated as cash (ESPECE) for both the key lookup and the
        // fallback.
        PayementType effectif = mode != null ? mode : PayementType.ESPECE;
        // Compte de trésorerie désigné par mode de paiement dans l'écran d'automatisation.
        String compteDesigne = automatisationRepository
                .findFirstByStructureIdAndTypeAndDeleteAtIsNull(structureId,
                        ComptaTresorerieKeys.cle(effectif))
                .map(ComptaAutomatisationMapping::getCompteChargePlanId)
                .filter(c -> c != null && !c.isBlank())
                .orElse(null);
        // A per-mode account configured for this structure takes precedence and is returned
        // trimmed.
        if (compteDesigne != null) {
            return compteDesigne.trim();
        }
        // Repli : compte banque (compte revenu) ou caisse (compte charge) de CAISSE_PRINCIPALE.
        log.warn("[Compta] Aucun compte de trésorerie désigné pour le moyen de paiement {} (structure {}) : "
                + "repli sur {}. Paramétrez-le dans l'écran d'automatisation.",
                effectif, structureId, effectif == PayementType.BANQUE ? "la banque" : "la caisse");
        // Fallback: BANQUE reads the revenue field of CAISSE_PRINCIPALE, and every other mode
        // reads its charge field; a blank field throws IllegalStateException.
        ComptaAutomatisationMapping caissePrincipale = findStandardMappingOrThrow(structureId, ComptaAutomatisationType.CAISSE_PRINCIPALE);
        return effectif == PayementType.BANQUE
                ? requireNonBlank(caissePrincipale.getCompteRevenuPlanId(), "Aucun compte de banque configuré (compte revenu) pour CAISSE_PRINCIPALE dans ComptaAutomatisationMapping.")
                : requireNonBlank(caissePrincipale.getCompteChargePlanId(), "Aucun compte de caisse configuré (compte charge) pour CAISSE_PRINCIPALE dans ComptaAutomatisationMapping.");
    }

    // Récupère le mapping d'une structure pour une clé (catégorie ou type standard)
    private ComptaAutomatisationMapping findMappingOrThrow(String structureId, String typeKey) {
        // Only non-deleted mappings are searched; the first match is used if several share a key.
        return automatisationRepository
                .findFirstByStructureIdAndTypeAndDeleteAtIsNull(structureId, typeKey)
                .orElseThrow(() -> new IllegalStateException(
                        "Aucun mapping comptable trouvé pour la structure " + structureId + " et la clé " + typeKey + " dans ComptaAutomatisationMapping."));
    }

    private ComptaAutomatisationMapping findStandardMappingOrThrow(String structureId, ComptaAutomatisationType type) {
        // Standard mappings are stored under the enum constant's name as their key.
        return findMappingOrThrow(structureId, type.name());
    }


    // Retourne l'id de compte standard via le champ compteChargePlanId du mapping,
    // en levant une erreur si le compte n'est pas configuré.
    private String getStandardCompteChargeId(String structureId, ComptaAutomatisationType type, String messageIfMissing) {
        // Standard types keep their account in the charge field, whatever the type: client
        // receivable, VAT or supplier debt.
        ComptaAutomatisationMapping mapping = findStandardMappingOrThrow(structureId, type);
        String id = mapping.getCompteChargePlanId();
        return requireNonBlank(id, messageIfMissing);
    }

    /**
     * Configuration check: it throws IllegalStateException, unlike normalize, and also returns the
     * trimmed value.
     */
    private String requireNonBlank(String value, String messageIfBlank) {
        if (value == null || value.isBlank()) {
            throw new IllegalStateException(messageIfBlank);
        }
        return value.trim();
    }

    // Réception d'achat : comptabilise un bon de réception au brut (HT + TVA déductible),
    // avec rattachement du fournisseur à son compte tiers, puis l'entrée en stock.
    @Override
    public SaisieEcritureResponse enregistrerReceptionFournisseur(BondReception bon) {
        if (bon == null) {
            throw new IllegalArgumentException("Le bon de réception est obligatoire.");
        }
        String structureId = normalize(bon.getStructureId(), "structureId");
        // Only non-deleted reception lines are read.
        List<BondReceptionEquipement> lignes = bondReceptionEquipementRepository
                .findAllByBondReceptionIdAndDeleteAtIsNull(bon.getId());
        if (lignes == null || lignes.isEmpty()) {
            throw new IllegalArgumentException("Au moins une ligne de réception est requise.");
        }

        // The reception is dated at the voucher's creation time, or now in UTC, and that date must
        // fall within the open year.
        OffsetDateTime dateOperation = bon.getCreateAt() != null ? bon.getCreateAt() : OffsetDateTime.now(ZoneOffset.UTC);
        ExerciceComptableDto exercice = exerciceService.getExerciceOuvert(structureId);
        java.time.LocalDate op = dateOperation.toLocalDate();
        if (op.isBefore(exercice.getDateDebut()) || op.isAfter(exercice.getDateFin())) {
            throw new IllegalStateException("La date d'opération " + op
                    + " n'est pas comprise dans l'exercice ouvert « " + exercice.getNom() + " » ("
                    + exercice.getDateDebut() + " - " + exercice.getDateFin() + ").");
        }

        // The journal and the supplier debt account are resolved before any line is read, so a
        // missing configuration fails even for a voucher whose lines would all be skipped.
        ComptaTypeJournalConfig journalAchat = getFirstJournalByCategorieOrThrow(
                structureId,
                ComptaTypeJournal.ACHAT.name(),
                "Aucun journal de catégorie ACHAT trouvé pour la structure " + structureId + "."
        );

        String compteFournisseurId = getStandardCompteChargeId(
                structureId,
                ComptaAutomatisationType.FOURNISSEUR_DETTE,
                "Aucun compte de dette fournisseur configuré pour FOURNISSEUR_DETTE dans ComptaAutomatisationMapping."
        );

        // Purchase HT is accumulated per purchase account; the same amounts go to the stock and
        // variation maps, but only for categories that have both accounts.
        Map<String, Double> montantsParCompteAchat = new LinkedHashMap<>();
        // Cumul du coût d'achat par compte de stock (31) et par compte de variation (603)
        Map<String, Double> montantsParCompteStock = new LinkedHashMap<>();
        Map<String, Double> montantsParCompteVariation = new LinkedHashMap<>();
        double totalAchat = 0.0;

        // Cumul des montants à l'achat (HT) par catégorie d'équipement
        for (BondReceptionEquipement ligne : lignes) {
            // Null lines and lines without an equipment id are skipped.
            if (ligne == null || ligne.getEquipementId() == null || ligne.getEquipementId().isBlank()) {
                continue;
            }
            // The received quantity is stored as text; unparsable text becomes 0, which skips the
            // line.
            double qteRecue = parseQuantiteRecue(ligne.getQteRecue());
            double prixAchat = ligne.getPrixAchat() != null ? ligne.getPrixAchat() : 0.0;
            if (qteRecue <= 0.0 || prixAchat <= 0.0) {
                continue;
            }
            // Example: 10 units received at 25 give 250 HT for the line.
            double montantLigne = qteRecue * prixAchat;

            Equipement eq = equipementRepository.findById(ligne.getEquipementId()).orElse(null);
            // Unknown equipment, or equipment without a category, is skipped; a category with no
            // mapping or no purchase account throws instead.
            if (eq == null || eq.getCategoryId() == null || eq.getCategoryId().isBlank()) {
                continue;
            }
            ComptaAutomatisationMapping mappingProduit = findMappingOrThrow(structureId, eq.getCategoryId().trim());
            String compteAchatId = requireNonBlank(
                    mappingProduit.getCompteAchatPlanId(),
                    "Aucun compte d'achat (601) configuré pour la catégorie " + eq.getCategoryId() + " dans ComptaAutomatisationMapping."
            );
            montantsParCompteAchat.merge(compteAchatId, montantLigne, Double::sum);
            totalAchat += montantLigne;

            // Stock au coût d'achat : Débit compte de stock (31) / Crédit compte de variation (603).
            // Si la catégorie n'a pas de compte de stock ou de variation, la ligne ne constitue pas de stock.
            String compteStockId = mappingProduit.getCompteStockPlanId();
            String compteVariationId = mappingProduit.getCompteChargePlanId();
            // Both accounts must be set for a line to count as stock; a line with only one of them
            // still counts as a purchase.
            if (compteStockId != null && !compteStockId.isBlank()
                    && compteVariationId != null && !compteVariationId.isBlank()) {
                montantsParCompteStock.merge(compteStockId, montantLigne, Double::sum);
                montantsParCompteVariation.merge(compteVariationId, montantLigne, Double::sum);
            }
        }

        // Reached when every line was skipped, so no purchase entry without debit lines is
        // created.
        if (totalAchat <= 0.0) {
            throw new IllegalArgumentException("Aucun montant d'achat n'a pu être calculé à partir du bon de réception " + bon.getReference() + ".");
        }

        // TVA déductible au taux de la structure, arrondie au centime
        double tauxTva = resolveTauxTvaStructure(structureId);
        // Only the VAT is rounded to the cent; the HT and the TTC built from it keep full
        // precision.
        double montantTva = arrondiMonetaire(totalAchat * tauxTva / 100.0);
        double totalTtc = totalAchat + montantTva;

        String compteTvaDeductibleId = null;
        // The deductible VAT account is required only when there is VAT to post, so a zero-rate
        // structure needs no such mapping.
        if (montantTva > 0.0) {
            compteTvaDeductibleId = getStandardCompteChargeId(
                    structureId,
                    ComptaAutomatisationType.TVA_DEDUCTIBLE,
                    "Aucun compte de TVA déductible configuré pour TVA_DEDUCTIBLE dans ComptaAutomatisationMapping."
            );
        }

        // The supplier's third-party account sits only on the debt line.
        String compteTiersFournisseurId = resolveCompteTiersId(structureId, bon.getFourniseurId());

        List<SaisieEcritureLigneDto> lignesEcriture = new ArrayList<>();
        String libelle = "RECEPTION " + (bon.getReference() != null ? bon.getReference() : "");

        // Débit comptes d'achat = montant HT par compte
        for (Map.Entry<String, Double> entry : montantsParCompteAchat.entrySet()) {
            lignesEcriture.add(buildLigneSimple(
                    journalAchat,
                    entry.getKey(),
                    null,
                    libelle,
                    entry.getValue(),
                    0.0
            ));
        }

        // Débit TVA déductible, uniquement si son montant est positif
        if (compteTvaDeductibleId != null) {
            lignesEcriture.add(buildLigneSimple(
                    journalAchat,
                    compteTvaDeductibleId,
                    null,
                    "TVA DEDUCTIBLE",
                    montantTva,
                    0.0
            ));
        }

        // Crédit dette fournisseur = HT + TVA
        lignesEcriture.add(buildLigneSimple(
                journalAchat,
                compteFournisseurId,
                compteTiersFournisseurId,
                "DETTE FOURNISSEUR " + (bon.getNomFournisseur() != null ? bon.getNomFournisseur() : ""),
                0.0,
                totalTtc
        ));

        SaisieEcritureRequest request = new SaisieEcritureRequest();
        request.setExerciceId(exercice.getId());
        request.setDateOperation(dateOperation);
        request.setReference(bon.getReference());
        request.setNumeroDossier(bon.getId());
        request.setReferenceFacture(bon.getReference());
        request.setLignes(lignesEcriture);
        // Keyed on the voucher id, so the same reception is posted at most once; the stock entry
        // uses its own key.
        if (bon.getId() != null && !bon.getId().isBlank()) {
            request.setOrigineCle("RECEPTION_ACHAT:" + bon.getId().trim());
        }

        // The purchase is posted before the stock entry, and its response is returned whatever
        // happens to the stock entry.
        SaisieEcritureResponse achat = enregistrerSaisie(structureId, request);

        // Entrée en stock : Débit 31 / Crédit 603, écriture distincte liée à la même réception,
        // idempotente via « ENTREE_STOCK:<bonId> » et non bloquante pour l'achat.
        enregistrerEntreeStock(structureId, exercice.getId(), bon, dateOperation,
                montantsParCompteStock, montantsParCompteVariation);

        return achat;
    }

    // Reçoit les montants déjà cumulés dans enregistrerReceptionFournisseur ; les erreurs sont
    // journalisées sans interrompre la comptabilisation de l'achat.
    private void enregistrerEntreeStock(String structureId, String exerciceId, BondReception bon,
                                        OffsetDateTime dateOperation,
                                        Map<String, Double> montantsParCompteStock,
                                        Map<String, Double> montantsParCompteVariation) {
        // The maps are filled together, so they are empty together; this means no received line
        // belonged to a category with both stock and variation accounts.
        if (montantsParCompteStock.isEmpty() || montantsParCompteVariation.isEmpty()) {
            log.warn("[Compta] Entrée en stock du bon {} non générée : comptes de stock (31) "
                    + "ou de variation (603) absents du paramétrage des catégories.", bon.getReference());
            return;
        }
        // Any exception, including a missing STOCK journal, is caught and logged, so the caller
        // still receives the purchase response.
        try {
            ComptaTypeJournalConfig journalStock = getFirstJournalByCategorieOrThrow(
                    structureId,
                    ComptaTypeJournal.STOCK.name(),
                    "Aucun journal de catégorie STOCK trouvé pour la structure " + structureId + "."
            );

            String libelle = "ENTREE STOCK " + (bon.getReference() != null ? bon.getReference() : "");
            List<SaisieEcritureLigneDto> lignesEcriture = new ArrayList<>();

            // Débit 31 (stock) par compte
            for (Map.Entry<String, Double> entry : montantsParCompteStock.entrySet()) {
                lignesEcriture.add(buildLigneSimple(journalStock, entry.getKey(), null, libelle, entry.getValue(), 0.0));
            }
            // Crédit 603 (variation) par compte
            for (Map.Entry<String, Double> entry : montantsParCompteVariation.entrySet()) {
                lignesEcriture.add(buildLigneSimple(journalStock, entry.getKey(), null, libelle, 0.0, entry.getValue()));
            }

            SaisieEcritureRequest request = new SaisieEcritureRequest();
            request.setExerciceId(exerciceId);
            request.setDateOperation(dateOperation);
            request.setReference(bon.getReference());
            request.setNumeroDossier(bon.getId());
            request.setReferenceFacture(bon.getReference());
            request.setLignes(lignesEcriture);
            if (bon.getId() != null && !bon.getId().isBlank()) {
                // A separate key from the purchase entry lets each entry be replayed without
                // blocking the other.
                request.setOrigineCle("ENTREE_STOCK:" + bon.getId().trim());
            }
            enregistrerSaisie(structureId, request);
        } catch (Exception e) {
            log.warn("[Compta] Entrée en stock du bon {} non comptabilisée : {}",
                    bon.getReference(), e.getMessage());
        }
    }

    /**
     * Accepts a decimal comma, so 12,5 reads as 12.5. Null, blank or unparsable text gives 0.
     */
    private static double parseQuantiteRecue(String valeur) {
        if (valeur == null || valeur.isBlank()) {
            return 0.0;
        }
        try {
            return Double.parseDouble(valeur.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * Reads the structure's tva field as a percentage. A blank id, an unknown structure or a null
     * rate each give 0.
     */
    private double resolveTauxTvaStructure(String structureId) {
        if (structureId == null || structureId.isBlank()) {
            return 0.0;
        }
        return structureRepository.findById(structureId)
                .map(s -> s.getTva() != null ? s.getTva() : 0.0)
                .orElse(0.0);
    }

    // Référence du paiement fournisseur, ou null si absente.
    private String referencePaymentFournisseur(String paymentFournisseurId) {
        // Looks up the trimmed id among non-deleted payments; a blank reference counts as absent.
        if (paymentFournisseurId == null || paymentFournisseurId.isBlank()) {
            return null;
        }
        return paymentFournisseurRepository.findByIdAndDeleteAtIsNull(paymentFournisseurId.trim())
                .map(PaymentFournisseur::getReference)
                .filter(r -> r != null && !r.isBlank())
                .orElse(null);
    }

    /**
     * Rounds to two decimals using Math.round on the scaled value. Example: 12.346 becomes 1234.6,
     * rounds to 1235 and returns 12.35.
     */
    private static double arrondiMonetaire(double montant) {
        return Math.round(montant * 100.0) / 100.0;
    }

    // Règlement fournisseur : Débit dette fournisseur / Crédit trésorerie (caisse/banque selon le mode).
    // Le fournisseur est retrouvé via le paiement fournisseur de la dépense.
    private SaisieEcritureResponse enregistrerReglementFournisseur(String structureId, String exerciceId,
                                                                   Depense depense,
                                                                   OffsetDateTime dateOperation) {
        // The settled amount is the expense sum, which must be positive.
        Double montant = requirePositive(depense.getSommeDepense(), "sommeDepense");

        String compteFournisseurId = getStandardCompteChargeId(
                structureId,
                ComptaAutomatisationType.FOURNISSEUR_DETTE,
                "Aucun compte de dette fournisseur configuré pour FOURNISSEUR_DETTE dans ComptaAutomatisationMapping."
        );

        // The payment mode selects the treasury account and, through it, the journal; both lines
        // go to that treasury journal.
        String compteTresorerieId = resolveCompteTresorerie(structureId, depense.getPayementType());
        ComptaTypeJournalConfig journal = getJournalTresorerieOrThrow(structureId, compteTresorerieId);

        // Compte tiers du fournisseur, retrouvé via le paiement fournisseur
        String compteTiersFournisseurId = null;
        // Without a payment id, an existing payment or a supplier on that payment, the debt line
        // has no third party.
        if (depense.getPaymentFournisseurId() != null && !depense.getPaymentFournisseurId().isBlank()) {
            PaymentFournisseur pf = paymentFournisseurRepository.findById(depense.getPaymentFournisseurId()).orElse(null);
            if (pf != null && pf.getFourniseurId() != null) {
                compteTiersFournisseurId = resolveCompteTiersId(structureId, pf.getFourniseurId());
            }
        }

        // The label includes the payment id as stored, untrimmed.
        String libelle = "REGLEMENT FOURNISSEUR " + depense.getPaymentFournisseurId();

        List<SaisieEcritureLigneDto> lignes = new ArrayList<>();
        // Débit fournisseur -> solde la dette
        lignes.add(buildLigneSimple(journal, compteFournisseurId, compteTiersFournisseurId, libelle, montant, 0.0));
        // Crédit trésorerie -> sortie de fonds
        lignes.add(buildLigneSimple(journal, compteTresorerieId, null, libelle, 0.0, montant));

        SaisieEcritureRequest request = new SaisieEcritureRequest();
        request.setExerciceId(exerciceId);
        request.setDateOperation(dateOperation);
        // Référence du paiement fournisseur, à défaut "REGLEMENT_FOURNISSEUR"
        String referencePaiement = referencePaymentFournisseur(depense.getPaymentFournisseurId());
        // The payment's reference is used when it exists; otherwise a fixed label, while the
        // invoice reference stays null.
        request.setReference(referencePaiement != null ? referencePaiement : "REGLEMENT_FOURNISSEUR");
        request.setNumeroDossier(depense.getPaymentFournisseurId());
        request.setReferenceFacture(referencePaiement);
        // Keyed on the expense id rather than the payment id, so each expense settles at most
        // once, while two expenses on one payment each post.
        if (depense.getId() != null && !depense.getId().isBlank()) {
            request.setOrigineCle("REGLEMENT_FOURNISSEUR:" + depense.getId().trim());
        }
        request.setLignes(lignes);

        return enregistrerSaisie(structureId, request);
    }

    // Aiguille vers le règlement fournisseur si la dépense porte un paiement fournisseur,
    // sinon vers la voie générique (charge / trésorerie).
    private SaisieEcritureResponse enregistrerDepensePayee(String structureId, String exerciceId, Depense depense, OffsetDateTime dateOperation) {
        // Règlement fournisseur : la dépense porte un paiement fournisseur (paymentFournisseurId).
        if (depense.getPaymentFournisseurId() != null && !depense.getPaymentFournisseurId().isBlank()) {
            // A non-blank payment id routes to supplier settlement before any category check, so
            // such expenses need no category.
            return enregistrerReglementFournisseur(structureId, exerciceId, depense, dateOperation);
        }

        // normalize trims the category id, and that trimmed id is the mapping key.
        String categorieId = normalize(depense.getCategoryId(), "categoryId");
        Double montant = requirePositive(depense.getSommeDepense(), "sommeDepense");

        // A missing mapping throws IllegalStateException; a missing charge account in it throws as
        // well.
        ComptaAutomatisationMapping mapping = findMappingOrThrow(structureId, categorieId);

        String compteChargePlanId = requireNonBlank(
                mapping.getCompteChargePlanId(),
                "Aucun compte de charge configuré pour la catégorie " + categorieId + " dans ComptaAutomatisationMapping."
        );

        // The category's revenue field, when not blank, overrides the mode-based treasury account.
        String compteTresorerieId = mapping.getCompteRevenuPlanId();
        // Example: a category whose revenue field names an account credits that account; a blank
        // field falls back to the account for the expense's payment mode, with cash when the mode
        // is null.
        if (compteTresorerieId == null || compteTresorerieId.isBlank()) {
            compteTresorerieId = resolveCompteTresorerie(structureId, depense.getPayementType());
        }

        // Even when the category supplies the account, the journal is chosen as the treasury
        // journal for that account, falling back to the default or first one.
        ComptaTypeJournalConfig journal = getJournalTresorerieOrThrow(structureId, compteTresorerieId);

        List<SaisieEcritureLigneDto> lignes = new ArrayList<>();

        // These lines are built by hand rather than through buildLigneSimple; they leave the third
        // party, piece number and attachment unset.
        SaisieEcritureLigneDto ligneDebit = new SaisieEcritureLigneDto();
        ligneDebit.setTypeJournal(journal.getCategorie().name());
        ligneDebit.setTypeJournalConfigId(journal.getId());
        ligneDebit.setCompteId(compteChargePlanId);
        // The expense label is appended as it is, so a null label produces the text null after the
        // prefix.
        ligneDebit.setLibelle("DEP " + depense.getLabel());
        ligneDebit.setDebit(montant);
        ligneDebit.setCredit(0.0);
        ligneDebit.setStatut(STATUT_BROUILLON);
        lignes.add(ligneDebit);

        SaisieEcritureLigneDto ligneCredit = new SaisieEcritureLigneDto();
        ligneCredit.setTypeJournal(journal.getCategorie().name());
        ligneCredit.setTypeJournalConfigId(journal.getId());
        ligneCredit.setCompteId(compteTresorerieId);
        ligneCredit.setLibelle("REGL " + depense.getLabel());
        ligneCredit.setDebit(0.0);
        ligneCredit.setCredit(montant);
        ligneCredit.setStatut(STATUT_BROUILLON);
        lignes.add(ligneCredit);

        // The date is recomputed from the expense with the same rule as the public entry point
        // rather than taken from dateOperation.
        return enregistrer(
                structureId,
                exerciceId,
                depense.getUpdateAt() != null ? depense.getUpdateAt() : OffsetDateTime.now(ZoneOffset.UTC),
                depense,
                lignes
        );
    }
}
