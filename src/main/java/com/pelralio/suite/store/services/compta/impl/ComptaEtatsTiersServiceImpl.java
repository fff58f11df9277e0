/*
 * Builds two read-only reports on third-party accounts from the validated third-party entries of
 * an exercise: a ledger with running balances per account, and a balance with opening, movements
 * and debit or credit closing balance per account. Both reports go through charger, which drops
 * entries after dateFin, groups the rest by third-party account, looks the accounts up in the
 * third-party referential, applies the type filter, splits each group around dateDebut and sorts
 * the groups by account number. Each report then derives the opening balance from the earlier
 * entries and sums the period entries. Each report also fills the account details through
 * appliquerTiers, which both builders share.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.dto.compta.BalanceTiersDto;
import com.pelralio.suite.store.dto.compta.BalanceTiersLigneDto;
import com.pelralio.suite.store.dto.compta.GrandLivreLigneDto;
import com.pelralio.suite.store.dto.compta.GrandLivreTiersCompteDto;
import com.pelralio.suite.store.dto.compta.GrandLivreTiersDto;
import com.pelralio.suite.store.models.compta.ComptaCompteTiers;
import com.pelralio.suite.store.models.compta.ComptaEcriture;
import com.pelralio.suite.store.models.enums.ComptaTypeTiers;
import com.pelralio.suite.store.repositories.compta.ComptaCompteTiersRepository;
import com.pelralio.suite.store.repositories.compta.ComptaEcritureRepository;
import com.pelralio.suite.store.repositories.compta.TypeJournalConfigRepository;
import com.pelralio.suite.store.services.compta.ComptaEtatsTiersService;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Grand livre tiers et balance tiers, construits à partir des écritures tiers
 * validées de l'exercice, regroupées par compte tiers.
 * <p>
 * Dates : {@code dateDebut} = borne basse d'ouverture (cumul à la veille),
 * {@code dateFin} = filtre de période. {@code date >= dateDebut} ⇒ période.
 */
@Slf4j
@Service
@AllArgsConstructor
public class ComptaEtatsTiersServiceImpl implements ComptaEtatsTiersService {

    private final ComptaEcritureRepository ecritureRepository;
    private final ComptaCompteTiersRepository tiersRepository;
    /**
     * Used only by the ledger, to turn each entry's journal config id into a journal code.
     */
    private final TypeJournalConfigRepository journalConfigRepository;

    @Override
    @Transactional(readOnly = true)
    public GrandLivreTiersDto getGrandLivreTiers(String structureId, String exerciceId,
                                                 ComptaTypeTiers typeTiers, String compteTiersId,
                                                 OffsetDateTime dateDebut, OffsetDateTime dateFin) {
        // charger checks the ids and loads every account, so the single-account filter below runs
        // on groups that are already built.
        List<MouvementsTiers> groupes = charger(structureId, exerciceId, typeTiers, dateDebut, dateFin);
        // A null or blank id keeps every account.
        if (compteTiersId != null && !compteTiersId.isBlank()) {
            groupes = groupes.stream().filter(g -> compteTiersId.equals(g.compteTiersId())).toList();
        }
        // Codes are fetched in one batch for the period entries of the kept groups only, since
        // earlier entries never become ledger lines.
        Map<String, String> codesJournaux = codesJournaux(groupes);

        List<GrandLivreTiersCompteDto> tiers = new ArrayList<>();
        double totalDebit = 0;
        double totalCredit = 0;
        for (MouvementsTiers g : groupes) {
            // Opening balance is debit minus credit of the entries dated before dateDebut; with no
            // dateDebut every entry falls in the period and the opening is 0.
            double ouverture = solde(g.anterieures());
            double cumul = ouverture;
            double debit = 0;
            double credit = 0;
            List<GrandLivreLigneDto> mouvements = new ArrayList<>();
            for (ComptaEcriture e : g.periode()) {
                // A null amount counts as 0 on both sides.
                double d = e.getDebit() != null ? e.getDebit().doubleValue() : 0d;
                double c = e.getCredit() != null ? e.getCredit().doubleValue() : 0d;
                debit += d;
                credit += c;
                // The running balance is kept in the debit-minus-credit sense: opening 100, a
                // debit of 50 gives 150, then a credit of 30 gives 120.
                cumul += d - c;
                mouvements.add(GrandLivreLigneDto.builder()
                        .ecritureId(e.getId())
                        .dateOperation(e.getDateOperation())
                        .reference(e.getReference())
                        .numeroPiece(e.getNumeroPiece())
                        .libele(e.getLibele())
                        .typeJournal(e.getTypeJournal())
                        .codeJournal(e.getTypeJournalConfigId() == null ? null
                                : codesJournaux.get(e.getTypeJournalConfigId()))
                        .debit(d).credit(c)
                        .soldeCumule(cumul)
                        .build());
            }
            // soldeFinal is the last running value, that is opening + debit - credit; an account
            // with no period lines closes at its opening balance.
            GrandLivreTiersCompteDto.GrandLivreTiersCompteDtoBuilder b = GrandLivreTiersCompteDto.builder()
                    .compteTiersId(g.compteTiersId())
                    .soldeOuverture(ouverture)
                    .totalDebit(debit).totalCredit(credit)
                    .soldeFinal(cumul)
                    .mouvements(mouvements);
            // The account number is always set; the label, type and collective account are set
            // only when the account was found in the referential.
            appliquerTiers(g, b::numeroCompte, b::intitule, b::typeTiers,
                    b::numeroCompteCollectif, b::intituleCompteCollectif);
            tiers.add(b.build());
            // General totals add period movements only; opening balances are not included.
            totalDebit += debit;
            totalCredit += credit;
        }
        return GrandLivreTiersDto.builder()
                .structureId(structureId).exerciceId(exerciceId)
                .dateEdition(OffsetDateTime.now())
                .dateDebut(dateDebut).dateFin(dateFin)
                .tiers(tiers)
                .totalDebitGeneral(totalDebit)
                .totalCreditGeneral(totalCredit)
                .build();
    }

    @Override
    @Transactional(readOnly = true)
    public BalanceTiersDto getBalanceTiers(String structureId, String exerciceId,
                                           ComptaTypeTiers typeTiers,
                                           OffsetDateTime dateDebut, OffsetDateTime dateFin) {
        // Uses the same loading and grouping as the ledger, but with no single-account filter.
        List<MouvementsTiers> groupes = charger(structureId, exerciceId, typeTiers, dateDebut, dateFin);

        List<BalanceTiersLigneDto> lignes = new ArrayList<>();
        double totalOuverture = 0;
        double totalDebit = 0;
        double totalCredit = 0;
        double totalSD = 0;
        double totalSC = 0;
        for (MouvementsTiers g : groupes) {
            double ouverture = solde(g.anterieures());
            double debit = g.periode().stream()
                    .mapToDouble(e -> e.getDebit() != null ? e.getDebit().doubleValue() : 0d).sum();
            double credit = g.periode().stream()
                    .mapToDouble(e -> e.getCredit() != null ? e.getCredit().doubleValue() : 0d).sum();
            // Example: opening 200, debit 50, credit 400 gives -150, so the debit balance is 0 and
            // the credit balance is 150.
            double soldeFinal = ouverture + debit - credit;
            // Each line carries at most one nonzero side, and a zero balance leaves both sides at
            // 0, so both columns stay non-negative.
            double sd = soldeFinal > 0 ? soldeFinal : 0;
            double sc = soldeFinal < 0 ? -soldeFinal : 0;
            BalanceTiersLigneDto.BalanceTiersLigneDtoBuilder b = BalanceTiersLigneDto.builder()
                    .compteTiersId(g.compteTiersId())
                    .soldeOuverture(ouverture)
                    .totalDebit(debit).totalCredit(credit)
                    .soldeDebiteur(sd).soldeCrediteur(sc);
            appliquerTiers(g, b::numeroCompte, b::intitule, b::typeTiers,
                    b::numeroCompteCollectif, b::intituleCompteCollectif);
            lignes.add(b.build());
            // totalOuverture is a signed sum, while the two closing totals are summed separately
            // per side; their difference matches the net of all closing balances.
            totalOuverture += ouverture;
            totalDebit += debit;
            totalCredit += credit;
            totalSD += sd;
            totalSC += sc;
        }
        return BalanceTiersDto.builder()
                .structureId(structureId).exerciceId(exerciceId)
                .dateEdition(OffsetDateTime.now())
                .dateDebut(dateDebut).dateFin(dateFin)
                .lignes(lignes)
                .totalSoldeOuverture(totalOuverture)
                .totalDebit(totalDebit).totalCredit(totalCredit)
                .totalSoldesDebiteurs(totalSD).totalSoldesCrediteurs(totalSC)
                .build();
    }

    // ---------------------------------------------------------------
    // Chargement + regroupement des écritures tiers par compte
    // ---------------------------------------------------------------

    /**
     * Charge les écritures tiers de l'exercice, filtrées par {@code dateFin},
     * regroupées par compte tiers, puis scindées en antérieures / période.
     * Le filtre {@code typeTiers} s'applique sur le referentiel tiers.
     */
    private List<MouvementsTiers> charger(String structureId, String exerciceId,
                                          ComptaTypeTiers typeTiers,
                                          OffsetDateTime dateDebut, OffsetDateTime dateFin) {
        // Both ids are checked before any query and throw IllegalArgumentException when null or
        // blank.
        requireNonBlank(structureId, "Le structureId est obligatoire");
        requireNonBlank(exerciceId, "L'exerciceId est obligatoire");

        // An entry dated exactly at dateFin is kept, and so is an entry with no date. The
        // LinkedHashMap keeps accounts in the order they first appear in the repository result,
        // and each group keeps that order too.
        Map<String, List<ComptaEcriture>> parTiers = ecritureRepository
                .findEcrituresTiersValidees(structureId, exerciceId).stream()
                .filter(e -> dateFin == null || e.getDateOperation() == null
                        || !e.getDateOperation().isAfter(dateFin))
                .collect(Collectors.groupingBy(
                        ComptaEcriture::getCompteTiersId,
                        LinkedHashMap::new, Collectors.toList()));

        // Accounts are fetched in one batch. Accounts of another structure are dropped here, so
        // their group ends up with a null account, just like an id that is not found.
        Map<String, ComptaCompteTiers> tiersParId = tiersRepository.findAllById(parTiers.keySet()).stream()
                .filter(t -> structureId.equals(t.getStructureId()))
                .collect(Collectors.toMap(ComptaCompteTiers::getId, Function.identity()));

        List<MouvementsTiers> groupes = new ArrayList<>();
        for (Map.Entry<String, List<ComptaEcriture>> entry : parTiers.entrySet()) {
            ComptaCompteTiers tiers = tiersParId.get(entry.getKey());
            // With a type filter, groups whose account is missing or of another type are skipped.
            // Without one, every group is kept, even when no account was found.
            if (typeTiers != null && (tiers == null || tiers.getTypeTiers() != typeTiers)) {
                continue;
            }
            List<ComptaEcriture> anterieures = new ArrayList<>();
            List<ComptaEcriture> periode = new ArrayList<>();
            for (ComptaEcriture e : entry.getValue()) {
                // Example with dateDebut on 1 March: an entry of 28 February goes to the earlier
                // list, while an entry of 1 March, an entry with no date, or any entry when
                // dateDebut is null goes to the period.
                boolean avant = dateDebut != null && e.getDateOperation() != null
                        && e.getDateOperation().isBefore(dateDebut);
                (avant ? anterieures : periode).add(e);
            }
            groupes.add(new MouvementsTiers(entry.getKey(), tiers, anterieures, periode));
        }
        // The sort ignores case. Groups with no number compare as the empty string and come first,
        // and ties keep their load order because List.sort is stable.
        groupes.sort(Comparator.comparing(g -> numero(g), String.CASE_INSENSITIVE_ORDER));
        return groupes;
    }

    /** Codes des journaux : le code est sur la config du journal, pas sur l'écriture. */
    private Map<String, String> codesJournaux(List<MouvementsTiers> groupes) {
        // The ids come from the period entries of all groups; null and blank ids are dropped, and
        // the set removes duplicates.
        Set<String> ids = groupes.stream().flatMap(g -> g.periode().stream())
                .map(ComptaEcriture::getTypeJournalConfigId)
                .filter(id -> id != null && !id.isBlank())
                .collect(Collectors.toSet());
        Map<String, String> codes = new HashMap<>();
        // Configs with no code are left out of the map, so their lines get a null journal code.
        journalConfigRepository.findAllById(ids)
                .forEach(j -> { if (j.getCodeJournal() != null) codes.put(j.getId(), j.getCodeJournal()); });
        return codes;
    }

    /**
     * Signed debit minus credit with null amounts as 0; an empty list gives 0.
     */
    private static double solde(List<ComptaEcriture> ecritures) {
        double s = 0;
        for (ComptaEcriture e : ecritures) {
            s += (e.getDebit() != null ? e.getDebit().doubleValue() : 0d)
                    - (e.getCredit() != null ? e.getCredit().doubleValue() : 0d);
        }
        return s;
    }

    private static String numero(MouvementsTiers g) {
        if (g.tiers() != null && g.tiers().getNumeroCompte() != null) {
            return g.tiers().getNumeroCompte();
        }
        // Compte absent du referentiel ou sans numero : on prend le numero
        // recopie sur les ecritures.
        String recopie = g.periode().isEmpty()
                ? (g.anterieures().isEmpty() ? null : g.anterieures().get(0).getNumeroCompteTiers())
                : g.periode().get(0).getNumeroCompteTiers();
        // An empty string instead of null lets the case-insensitive comparator in charger compare
        // every group.
        return recopie != null ? recopie : "";
    }

    /**
     * Setter references let the same mapping fill both the ledger builder and the balance builder.
     */
    private static void appliquerTiers(MouvementsTiers g,
                                       java.util.function.Consumer<String> numeroCompte,
                                       java.util.function.Consumer<String> intitule,
                                       java.util.function.Consumer<String> typeTiers,
                                       java.util.function.Consumer<Long> numeroCollectif,
                                       java.util.function.Consumer<String> intituleCollectif) {
        numeroCompte.accept(numero(g));
        ComptaCompteTiers t = g.tiers();
        // Without a referential account, only the number is set and the other fields keep the
        // builder's defaults.
        if (t == null) {
            return;
        }
        intitule.accept(t.getIntitule());
        typeTiers.accept(t.getTypeTiers() != null ? t.getTypeTiers().name() : null);
        // The account's compteRattachement feeds the collective account number field.
        numeroCollectif.accept(t.getCompteRattachement());
        intituleCollectif.accept(t.getIntituleCompteCollectif());
    }

    private static void requireNonBlank(String value, String message) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(message);
        }
    }

    /** Écritures tiers d'un compte, scindées autour de la date d'ouverture. */
    private record MouvementsTiers(String compteTiersId, ComptaCompteTiers tiers,
                                   List<ComptaEcriture> anterieures, List<ComptaEcriture> periode) {
    }
}
