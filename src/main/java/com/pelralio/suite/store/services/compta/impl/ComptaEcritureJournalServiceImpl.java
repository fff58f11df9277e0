/*
 * Chooses and checks the accounting journal of an entry from the categories of the
 * chart-of-accounts entries its lines post to. Every public method except getJournauxDisponibles
 * starts from categoriesDes, which looks up each line's account through the plan service for the
 * given structure. deduireJournal picks one journal by a fixed priority, and journauxCompatibles
 * lists every journal the categories allow plus four that are always allowed. assertJournalValide
 * chains three checks: the journal name is known, it is in the compatible list, and it matches any
 * journal configuration the lines reference.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.models.compta.ComptaComptePlan;
import com.pelralio.suite.store.models.compta.ComptaEcriture;
import com.pelralio.suite.store.models.compta.ComptaTypeJournal;
import com.pelralio.suite.store.models.enums.ComptaCategorieCompte;
import com.pelralio.suite.store.services.compta.ComptaEcritureJournalService;
import com.pelralio.suite.store.services.compta.ComptaPlanComptableService;
import com.pelralio.suite.store.services.compta.TypeJournalConfigService;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
class ComptaEcritureJournalServiceImpl implements ComptaEcritureJournalService {

    private final ComptaPlanComptableService planService;
    private final TypeJournalConfigService   typeJournalConfigService;

    /**
     * Holds the names of every ComptaTypeJournal constant, in declaration order; the same list
     * appears in the unknown-journal error message and is returned by getJournauxDisponibles.
     */
    private static final List<String> JOURNAUX = Arrays.stream(ComptaTypeJournal.values())
            .map(ComptaTypeJournal::name).toList();

    // Journaux toujours acceptés quelle que soit la combinaison de catégories
    private static final Set<String> JOURNAUX_TOUJOURS_RECEVABLES = Set.of(
            "GENERAL", "OD", "SITUATION", "HAO"
    );

    @Override
    public String deduireJournal(List<ComptaEcriture> lignes, String structureId) {
        // Rules are tested in order and the first match wins, so treasury accounts override
        // everything. Lines on a BANQUE and a CHARGE account give TRESORERIE, lines on CHARGE and
        // FOURNISSEUR give ACHAT, and CHARGE alone matches no rule and gives GENERAL.
        Set<ComptaCategorieCompte> categories = categoriesDes(lignes, structureId);
        if (categories.contains(ComptaCategorieCompte.BANQUE) || categories.contains(ComptaCategorieCompte.CAISSE)) {
            return "TRESORERIE";
        }
        if (categories.contains(ComptaCategorieCompte.PRODUIT) || categories.contains(ComptaCategorieCompte.CLIENT)) {
            return "VENTE";
        }
        if (categories.contains(ComptaCategorieCompte.CHARGE) && categories.contains(ComptaCategorieCompte.FOURNISSEUR)) {
            return "ACHAT";
        }
        if (categories.contains(ComptaCategorieCompte.STOCK) && categories.contains(ComptaCategorieCompte.CHARGE)) {
            return "ACHAT";
        }
        if (categories.contains(ComptaCategorieCompte.SALARIE)) {
            return "SALAIRE";
        }
        if (categories.contains(ComptaCategorieCompte.STOCK)) {
            return "STOCK";
        }
        return "GENERAL";
    }

    /**
     * Journaux compatibles avec les comptes mouvementés.
     * Les journaux toujours recevables sont toujours présents.
     */
    @Override
    public List<String> journauxCompatibles(List<ComptaEcriture> lignes, String structureId) {
        // Unlike deduireJournal, each test here needs only one category (CHARGE or FOURNISSEUR is
        // enough for ACHAT), so whatever deduireJournal returns for the same lines is always in
        // this list.
        Set<ComptaCategorieCompte> categories = categoriesDes(lignes, structureId);
        // The LinkedHashSet keeps the category-driven journals in the order they are added and
        // drops duplicates. The always-accepted names, added last, therefore never appear twice,
        // but their relative order follows Set.of iteration, which is unspecified.
        Set<String> compatibles = new java.util.LinkedHashSet<>();

        if (categories.contains(ComptaCategorieCompte.BANQUE) || categories.contains(ComptaCategorieCompte.CAISSE))
            compatibles.add("TRESORERIE");

        if (categories.contains(ComptaCategorieCompte.PRODUIT) || categories.contains(ComptaCategorieCompte.CLIENT))
            compatibles.add("VENTE");

        if (categories.contains(ComptaCategorieCompte.CHARGE) || categories.contains(ComptaCategorieCompte.FOURNISSEUR))
            compatibles.add("ACHAT");

        if (categories.contains(ComptaCategorieCompte.SALARIE))
            compatibles.add("SALAIRE");

        if (categories.contains(ComptaCategorieCompte.STOCK))
            compatibles.add("STOCK");

        // Les journaux toujours recevables sont toujours acceptés
        compatibles.addAll(JOURNAUX_TOUJOURS_RECEVABLES);

        // With no resolvable accounts the result holds only the four always-accepted journals.
        return List.copyOf(compatibles);
    }

    @Override
    public void assertJournalValide(String typeJournal, List<ComptaEcriture> lignes, String structureId) {
        if (typeJournal == null || typeJournal.isBlank())
            throw new IllegalArgumentException("typeJournal est requis");

        // Trimming and upper-casing make " vente " match VENTE, while the unknown-journal message
        // still shows the text as given.
        String declared = typeJournal.trim().toUpperCase();

        // 1. Journal connu ?
        if (!JOURNAUX.contains(declared))
            throw new IllegalArgumentException(
                    "Journal invalide : " + typeJournal +
                            ". Journaux acceptés : " + JOURNAUX);

        // 2. Compatible avec les comptes mouvementés ?
        List<String> compatibles = journauxCompatibles(lignes, structureId);
        if (!compatibles.contains(declared))
            throw new IllegalArgumentException(
                    "Journal incohérent avec les comptes mouvementés : '" + declared + "'. " +
                            "Journaux compatibles : " + compatibles);

        // 3. Cohérence avec la config spécifique si typeJournalConfigId fourni
        assertCoherentAvecConfig(declared, lignes, structureId);
    }

    /**
     * Si une ligne porte un typeJournalConfigId, vérifie que la catégorie déduite
     * de cette config correspond au journal déclaré.
     */
    private void assertCoherentAvecConfig(String declared, List<ComptaEcriture> lignes, String structureId) {
        // Each line carrying a configuration id is checked and lines without one are skipped. The
        // first line whose configuration category differs from the declared journal stops
        // validation with an exception.
        for (ComptaEcriture ligne : lignes) {
            String configId = ligne.getTypeJournalConfigId();
            if (configId == null || configId.isBlank()) continue;

            // Si getCategorieById lève une exception (config introuvable), on logue mais on laisse passer
            ComptaTypeJournal categorie;
            try {
                categorie = typeJournalConfigService.getCategorieById(structureId, configId);
            } catch (Exception e) {
                log.warn("[Journal] Config {} introuvable pour structure {} : contrôle ignoré ({})",
                        configId, structureId, e.getMessage());
                continue;
            }

            // A configuration that resolves to no category imposes no constraint on the declared
            // journal.
            if (categorie == null) continue;

            if (!categorie.name().equals(declared)) {
                throw new IllegalArgumentException(
                        "Le journal sélectionné est de catégorie '" + categorie.name()
                                + "' alors que l'écriture est déclarée en '" + declared + "'");
            }
        }
    }

    /**
     * Collects the distinct categories of the accounts the lines post to. A null list gives an
     * empty set, and a line whose account lookup throws adds nothing, so it cannot narrow the
     * compatible journals.
     */
    private Set<ComptaCategorieCompte> categoriesDes(List<ComptaEcriture> lignes, String structureId) {
        Set<ComptaCategorieCompte> categories = new java.util.LinkedHashSet<>();
        if (lignes == null) return categories;
        for (ComptaEcriture ligne : lignes) {
            try {
                ComptaComptePlan c = planService.getById(structureId, ligne.getCompteId());
                categories.add(c.getCategorieCompte());
            } catch (Exception ignored) { }
        }
        return categories;
    }

    /**
     * Returns the shared list built when the class loads; Stream.toList makes it unmodifiable.
     */
    @Override
    public List<String> getJournauxDisponibles() { return JOURNAUX; }
}
