/*
 * Builds a full chart of accounts in memory and saves it for the given structureId and apiObjetId
 * in one call. seedIfEmpty asks the static builder for the whole list, passes it to the
 * repository's saveAll inside one Spring transaction, and prints a start line and a count line to
 * standard output. The builder fills an ArrayList through repeated add calls. Each call turns a
 * number, label, category and lettering flag into a ComptaComptePlan with a fresh random id, the
 * caller's two ids and one shared timestamp. Apart from the injected repository, nothing is kept
 * between calls.
 */
package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.models.compta.ComptaComptePlan;
import com.pelralio.suite.store.models.enums.ComptaCategorieCompte;
import com.pelralio.suite.store.repositories.compta.ComptaPlanComptableOhadaRepository;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring registers this class as a bean and injects the repository below. That reference is the
 * only instance state, so concurrent calls share nothing else. Each call builds its own list and
 * its own timestamp from scratch, and the static helpers touch no fields.
 */
@Service
public class ComptaPlanOhadaSeedService {

    /**
     * The repository is injected into the field after construction. An instance created with new
     * outside the container keeps this field null. seedIfEmpty would then still build the whole
     * list and then throw a NullPointerException at the saveAll call, after the first line has
     * been printed.
     */
    @Autowired
    private ComptaPlanComptableOhadaRepository planRepository;

    /**
     * When called through the Spring bean proxy, the body runs inside one transaction, so every
     * row built below is saved as a unit. Under Spring's default rules, a runtime exception from
     * saveAll rolls back all rows rather than leaving part of the chart stored. A call from
     * another method of this same instance bypasses the proxy and gets no transaction from this
     * annotation.
     */
    @Transactional
    public void seedIfEmpty(String structureId, String apiObjetId) {

        // This line prints before any work is done, so it appears even when building or saving
        // later fails. Output goes to standard output rather than through a logger, so it is not
        // filtered by log levels and carries no timestamp.
        System.out.println("Initialisation du plan comptable OHADA...");

        // The complete list is built in memory before anything reaches the repository, so an
        // exception during building leaves storage untouched. structureId and apiObjetId are not
        // checked here for null or blank values. Both are passed unchanged down to every row the
        // builder creates.
        List<ComptaComptePlan> comptes = buildOhadaAccounts(structureId, apiObjetId);

        // One batch call covers the whole list, and its return value is ignored. The objects just
        // built, each already carrying its own generated id, are the ones handed over. The two ids
        // from the caller go onto every row, so the rows from one call are tied to that single
        // structure and object.
        planRepository.saveAll(comptes);

        // The count printed is the size of the built list, which equals the number of add calls in
        // the builder. It is not a figure read back from storage. The line runs only when saveAll
        // returns without throwing; after a failure only the first message is seen.
        System.out.println(
                "✅ Plan comptable OHADA initialisé (" + comptes.size() + " comptes)."
        );
    }

    // =========================
    // 📚 LISTE OHADA
    // =========================
    private static List<ComptaComptePlan> buildOhadaAccounts(String structureId, String apiObjetId) {

        // The builder is static and holds no instance state. The list is created here, filled in
        // call order by add, and returned to the caller. Entries therefore appear exactly in the
        // written order, which mostly puts each child right after its parent rather than in
        // numeric order.
        List<ComptaComptePlan> list = new ArrayList<>();
        // The time is captured once, before the first add, so every row gets the same creation and
        // update instant. Calling now() inside add would give each row a slightly different time.
        // The offset comes from the JVM's default time zone at the moment of the call.
        OffsetDateTime now = OffsetDateTime.now();

        /* ========== CLASSE 1 – CAPITAUX ========== */
        add(list, 10, "Capital", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);

        // Three-digit numbers continue the two-digit number written above them: 101 belongs under
        // 10 because its leading digits are 10. The link exists only in the digits, since no
        // parent field is set. Grouping must be derived from the number, for example 101 / 10 =
        // 10.
        add(list, 101, "Capital social", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        // Four-digit entries sit one level lower: 1011 / 10 = 101 and 1011 / 100 = 10, so integer
        // division by powers of ten walks up from an account to its ancestors. Numeric order does
        // not follow this tree, since 19 < 101 even though 101 is listed right after 10.
        add(list, 1011, "Capital souscrit, non appelé", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1012, "Capital souscrit, appelé, non versé", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1013, "Capital souscrit, appelé, versé, non amorti", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        // 1014 ends the consecutive run 1011 to 1014, and the next child is 1018. The same jump to
        // a number ending in 8 for a catch-all label recurs at 1028, 1048 and 1058. A range test
        // such as 1011 to 1018 therefore covers numbers that have no row.
        add(list, 1014, "Capital souscrit, appelé, versé, amorti", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1018, "Capital souscrit soumis à des conditions particulières", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);

        // Sibling groups are separate add calls with no shared constant, so each line repeats its
        // category and flag by hand. Changing the category of group 10 means editing every line
        // from 10 down to 109, because nothing passes a value from a parent to its children.
        add(list, 102, "Capital par dotation", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        // 102 has three children: 1021, 1022 and 1028. Like 101, it keeps RESULTAT_BILAN with
        // lettering off. Any account added between these lines needs the same two arguments
        // spelled out explicitly, because add has no defaults.
        add(list, 1021, "Dotation initiale", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1022, "Dotations complémentaires", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1028, "Autres dotations", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);

        // 103 has no four-digit children. The builder creates leaves and parents in exactly the
        // same way, so no stored field marks a row as a leaf or as a parent. That can only be seen
        // by checking whether any longer number starts with its digits.
        add(list, 103, "Capital personnel", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);

        // Group 104 runs 1041 to 1043 and then jumps to 1047 and 1048. Numbers need not be
        // consecutive, and the skipped ones are never added. A lookup for 1044 in a freshly seeded
        // chart finds no row.
        add(list, 104, "Compte de l'exploitant", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1041, "Apports temporaires", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1042, "Opérations courantes", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1043, "Rémunérations, impôts et autres charges personnelles", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1047, "Prélèvements d'autoconsommation", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1048, "Autres prélèvements", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);

        // 105 has five children, 1051 to 1054 and then 1058. Once more the row ending in 8 carries
        // the Autres label. New entries that follow this pattern would take the free numbers 1055
        // to 1057.
        add(list, 105, "Primes liées aux capitaux propres", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1051, "Primes d'émission", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1052, "Primes d'apport", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1053, "Primes de fusion", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1054, "Primes de conversion", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1058, "Autres primes", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);

        // 106 has exactly two children, 1061 and 1062, and then the list moves straight to 109.
        // Group 10 therefore has no 107 or 108. A scan for three-digit children of 10 finds 101 to
        // 106 and 109.
        add(list, 106, "Écarts de réévaluation", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1061, "Écarts de réévaluation légale", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1062, "Écarts de réévaluation libre", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);

        // 109 closes group 10 in the list. The next entry, 11, is numerically smaller than every
        // three-digit number above it. This shows again that list position and numeric order
        // differ, so any numeric sort regroups these rows.
        add(list, 109, "Actionnaires, capital souscrit non appelé", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);

        // Group 11 keeps the same RESULTAT_BILAN category and false lettering flag as group 10.
        // From here to the end of group 14, every row uses that pair except the nine result lines
        // from 132 to 138.
        add(list, 11, "Réserves", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 111, "Réserve légale", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 112, "Réserves statutaires ou contractuelles", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 113, "Réserves réglementées", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        // Under 113 only 1131, 1133 and 1138 exist, and 1132 is never added. 118 then has 1181 and
        // 1188. This is the same non-consecutive pattern seen under 104.
        add(list, 1131, "Réserves de plus-values nettes à long terme", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1133, "Réserves consécutives à l'octroi de subventions d'investissement", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1138, "Autres réserves réglementées", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 118, "Autres réserves", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1181, "Réserves facultatives", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1188, "Réserves diverses", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);

        // Group 12 has two three-digit children, 121 and 129, and only 129 has four-digit
        // children. Depth varies from branch to branch, so code must not assume that every
        // three-digit account has sub-accounts below it.
        add(list, 12, "Report à nouveau", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 121, "Report à nouveau créditeur", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 129, "Report à nouveau débiteur", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1291, "Perte nette à reporter", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1292, "Perte - Amortissements réputés différés", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);

        // Group 13 mixes two categories. 13, 130, 1301, 1309, 131 and 139 use RESULTAT_BILAN,
        // while the nine rows 132, 1321, 1322 and 133 to 138 use RESULTAT_GESTION. Each row's
        // category is fixed by its own add call and is not inherited from the parent.
        add(list, 13, "Résultat net de l'exercice", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        // 130 ends in zero, but as a long it behaves like any other three-digit value. 130 / 10 =
        // 13 places it under 13 just as 131 / 10 = 13 does. Its children 1301 and 1309 divide back
        // to 130.
        add(list, 130, "Résultat en instance d'affectation", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1301, "Résultat en instance d'affectation : bénéfice", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1309, "Résultat en instance d'affectation : perte", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 131, "Résultat net : bénéfice", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        // This is the first RESULTAT_GESTION row. Filtering the seeded chart by that category
        // returns exactly the nine rows from 132 through 138, all inside group 13. No other line
        // in the builder passes that value.
        add(list, 132, "Marge brute (MB)", ComptaCategorieCompte.RESULTAT_GESTION, false, structureId, apiObjetId, now);
        add(list, 1321, "Marge brute sur marchandises", ComptaCategorieCompte.RESULTAT_GESTION, false, structureId, apiObjetId, now);
        add(list, 1322, "Marge brute sur matières", ComptaCategorieCompte.RESULTAT_GESTION, false, structureId, apiObjetId, now);
        add(list, 133, "Valeur ajoutée (VA)", ComptaCategorieCompte.RESULTAT_GESTION, false, structureId, apiObjetId, now);
        add(list, 134, "Excédent brut d'exploitation (EBE)", ComptaCategorieCompte.RESULTAT_GESTION, false, structureId, apiObjetId, now);
        add(list, 135, "Résultat d'exploitation (RE)", ComptaCategorieCompte.RESULTAT_GESTION, false, structureId, apiObjetId, now);
        add(list, 136, "Résultat financier (RF)", ComptaCategorieCompte.RESULTAT_GESTION, false, structureId, apiObjetId, now);
        add(list, 137, "Résultat des activités ordinaires (RAO)", ComptaCategorieCompte.RESULTAT_GESTION, false, structureId, apiObjetId, now);
        add(list, 138, "Résultat hors activités ordinaires (RHAO)", ComptaCategorieCompte.RESULTAT_GESTION, false, structureId, apiObjetId, now);
        // 139 returns to RESULTAT_BILAN and pairs with 131 by label, one for a loss and one for a
        // profit. The rows between them carry the other category. Moving lines here only changes
        // list order, but changing a category argument changes how the stored row is classified.
        add(list, 139, "Résultat net : perte", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);

        // Group 14 is still RESULTAT_BILAN like groups 10 to 13, even though its children name
        // grantors rather than capital items. That category comes only from the argument, never
        // from the label.
        add(list, 14, "Subventions d'investissement", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        // The label keeps its trailing letter exactly as written. 142 uses the same text ending in
        // B, so the two labels differ by that last character alone, while their numbers differ
        // clearly.
        add(list, 141, "Subventions d'équipement A", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        // Children 1411 to 1418 run consecutively with no gap, eight rows under 141. In group 14
        // only 141 has four-digit children; 142 and 148 stand alone.
        add(list, 1411, "État", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1412, "Régions", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1413, "Départements", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1414, "Communes et collectivités publiques décentralisées", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1415, "Entreprises publiques ou mixtes", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1416, "Entreprises et organismes privés", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1417, "Organismes internationaux", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 1418, "Autres", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 142, "Subventions d'équipement B", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);
        add(list, 148, "Autres subventions d'investissement", ComptaCategorieCompte.RESULTAT_BILAN, false, structureId, apiObjetId, now);

        // Group 15 leaves the result categories: every row from 15 to 158 is
        // AMORTISSEMENT_PROVISION. The same category is used later for groups 19, 28, 29, 39, 49
        // and 59, so it spans several classes instead of marking one.
        add(list, 15, "Provisions réglementées et fonds assimilés", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 151, "Amortissements dérogatoires", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 152, "Plus-values de cession à réinvestir", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 153, "Fonds réglementés", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        // 1531 and 1532 are the only children of 153. Labels keep their capital letters as written
        // and are passed to the setter unchanged. No case rule is applied to labels anywhere in
        // the builder.
        add(list, 1531, "Fonds National", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 1532, "Prélèvement pour le Budget", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 154, "Provision spéciale de réévaluation", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 155, "Provisions réglementées relatives aux immobilisations", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        // 155 has a single child, 1551, and 156 has two, 1561 and 1562. A parent with one child
        // still produces two separate rows, each with its own id.
        add(list, 1551, "Reconstitution des gisements miniers et pétroliers", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 156, "Provisions réglementées relatives aux stocks", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 1561, "Hausse de prix", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 1562, "Fluctuation des cours", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 157, "Provisions pour investissement", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 158, "Autres provisions et fonds réglementés", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);

        // Group 16 switches to FOURNISSEUR with lettering off, and this category runs through
        // group 18 except for 186 and 187. Lettering is switched on only in groups 40 and 41.
        // These FOURNISSEUR rows are therefore not lettrable, while the FOURNISSEUR rows of group
        // 40 are.
        add(list, 16, "Emprunts et dettes assimilées", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 161, "Emprunts obligataires", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1611, "Emprunts obligataires ordinaires", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1612, "Emprunts obligataires convertibles", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1618, "Autres emprunts obligataires", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        // 162 to 165 follow 1618 with no four-digit children except 165. The three-digit level is
        // complete from 161 to 168 without a gap, which is rarer than gaps in this list.
        add(list, 162, "Emprunts et dettes auprès des établissements de crédit", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 163, "Avances reçues de l'État", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 164, "Avances reçues et comptes courants bloqués", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 165, "Dépôts et cautionnements reçus", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1651, "Dépôts", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1652, "Cautionnements", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 166, "Intérêts courus sur emprunts", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        // Labels under 166 start in lower case and read as a continuation of the parent label.
        // Shown alone, sur emprunts obligataires lacks its subject, so any display of these labels
        // needs the parent's label beside them to be readable.
        add(list, 1661, "sur emprunts obligataires", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1662, "sur emprunts et dettes auprès des établissements de crédit", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1663, "sur avances reçues de l'État", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1664, "sur avances reçues et comptes courants bloqués", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1665, "sur dépôts et cautionnements reçus", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1667, "sur avances assorties de conditions particulières", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1668, "sur autres emprunts et dettes", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        // 167 has children 1671 to 1674 and then 1676, with no 1675. A numeric range test from
        // 1671 to 1676 would include a value that has no stored row.
        add(list, 167, "Avances assorties de conditions particulières", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1671, "Avances bloquées pour augmentation du capital", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1672, "Avances conditionnées par l'État", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1673, "Avances conditionnées par les autres organismes africains", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1674, "Avances conditionnées par les organismes internationaux", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1676, "Droits du concédant exigibles en nature", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 168, "Autres emprunts et dettes", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        // 168 has six consecutive children, 1681 to 1686. 1682 reuses the label Billets de fonds
        // that appears again at 2713 in class 2, under a different category.
        add(list, 1681, "Rentes viagères capitalisées", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1682, "Billets de fonds", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1683, "Dettes consécutives à des titres empruntés", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1684, "Dettes du concédant exigibles en nature", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1685, "Emprunts participatifs", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1686, "Participation des travailleurs aux bénéfices", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);

        // Group 17 starts its children at 172 because no 171 is added. It ends up with four
        // three-digit children: 172, 173, 176 and 178.
        add(list, 17, "Dettes de crédit-bail et contrats assimilés", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 172, "Emprunts équivalents de crédit-bail immobilier", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 173, "Emprunts équivalents de crédit-bail mobilier", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        // 176 gathers interest lines, and its children reuse the last digit of their siblings.
        // 1762 matches 172, 1763 matches 173 and 1768 matches 178. There is no 1761 because there
        // is no 171.
        add(list, 176, "Intérêts courus sur crédit-bail", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1762, "sur emprunts équivalents de crédit-bail immobilier", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1763, "sur emprunts équivalents de crédit-bail mobilier", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1768, "sur emprunts équivalents d'autres contrats", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 178, "Emprunts équivalents d'autres contrats", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);

        // Group 18 is FOURNISSEUR for most rows, but two of its children take the categories used
        // by classes 6 and 7. The category therefore cannot be read from an account's first digit.
        add(list, 18, "Dettes liées à des participations et comptes de liaison", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 181, "Dettes liées à des participations", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        // 1811 and 1812 differ only by the parenthesised qualifier, groupe or hors groupe. The
        // parentheses are part of the stored label text and are not separated out into a field.
        add(list, 1811, "Dettes liées à des participations (groupe)", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 1812, "Dettes liées à des participations (hors groupe)", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 182, "Dettes liées à des sociétés en participation", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 183, "Intérêts courus sur dettes liées à des participations", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 184, "Comptes permanents bloqués des établissements et succursales", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 185, "Comptes permanents non bloqués des établissements et succursales", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        // 186 is the only CHARGE row outside classes 6 and 8. A total made by category includes
        // it, while a total made by first digit 6 does not. The two ways of grouping give
        // different sets.
        add(list, 186, "Comptes de liaison charges", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        // 187 is likewise the only PRODUIT row outside classes 7 and 8. It sits right beside its
        // charge counterpart 186, and both keep lettering off.
        add(list, 187, "Comptes de liaison produits", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        // 188 returns to FOURNISSEUR, so 186 and 187 are single exceptions inside group 18 and do
        // not start a new block. Every row after them up to 19 is again FOURNISSEUR.
        add(list, 188, "Comptes de liaison des sociétés en participation", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);

        // Group 19 goes back to AMORTISSEMENT_PROVISION. That category links these provisions with
        // group 15 rather than with the debt groups 16 to 18 that sit between them.
        add(list, 19, "Provisions financières pour risques et charges", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 191, "Provisions pour litiges", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 192, "Provisions pour garanties données aux clients", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 193, "Provisions pour pertes sur marchés à achèvement futur", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 194, "Provisions pour pertes de change", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 195, "Provisions pour impôts", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 196, "Provisions pour pensions et obligations similaires", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 197, "Provisions pour charges à répartir sur plusieurs exercices", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        // 1971 is the only child of 197. The next parent, 198, has four children: 1981, 1982, 1983
        // and 1988.
        add(list, 1971, "Provisions pour grosses réparations", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 198, "Autres provisions financières pour risques et charges", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 1981, "Provisions pour amendes et pénalités", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 1982, "Provisions pour renouvellement des immobilisations", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 1983, "Provisions de propre assureur", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        // 1988 repeats the label of its parent 198 word for word. Labels are not unique across
        // rows, so a lookup by label can match more than one account; the number is the field that
        // tells them apart.
        add(list, 1988, "Autres provisions financières pour risques et charges", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);

        /* ========== CLASSE 2 – IMMOBILISATIONS ========== */
        add(list, 20, "Charges immobilisées", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        // Class 2 opens with group 20, which is IMMOBILISATION with lettering off. This category
        // covers groups 20 to 25 only. After that, 26 and 27 switch to TITRE and 28 and 29 to
        // AMORTISSEMENT_PROVISION.
        add(list, 201, "Frais d'établissement", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        // Children 2011 to 2018 run without a gap, one label each. All of them share the parent
        // 201, since for example 2015 / 10 = 201.
        add(list, 2011, "Frais de constitution", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2012, "Frais de prospection", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2013, "Frais de publicité et de lancement", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2014, "Frais de fonctionnement antérieurs au démarrage", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2015, "Frais de modification du capital", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2016, "Frais d'entrée à la Bourse", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2017, "Frais de restructuration", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2018, "Frais divers d'établissement", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        // 202 has four children, 2021, 2022, 2026 and 2028. The numbers 2023 to 2025 and 2027 are
        // never added.
        add(list, 202, "Charges à répartir sur plusieurs exercices", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2021, "Charges différées", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2022, "Frais d'acquisition d'immobilisations", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2026, "Frais d'émission des emprunts", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2028, "Charges à étaler", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        // Group 20 has no 203, 204 or 205. After 202 the next child is 206, whose children 2061,
        // 2062 and 2068 again end the branch on an 8.
        add(list, 206, "Primes de remboursement des obligations", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2061, "Obligations ordinaires", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2062, "Obligations convertibles", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2068, "Autres emprunts obligataires", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);

        // Group 21 interleaves children of different parents: the list reads 211, 2191, 212, 213,
        // 2193 and so on. List order here is therefore not a parent-then-children walk. 2191 / 10
        // = 219 places it under 219, even though 219 itself is added last in the group.
        add(list, 21, "Immobilisations incorporelles", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 211, "Frais de recherche et de développement", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        // 2191 and 211 carry the same label. The stored rows differ only by number and depth, so a
        // label lookup cannot tell them apart.
        add(list, 2191, "Frais de recherche et de développement", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 212, "Brevets, licences, concessions et droits similaires", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 213, "Logiciels", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        // 2193 sits right after 213 and shares its label Logiciels, the same pairing as 2191 with
        // 211. A numeric sort would move it down beside 219, away from 213.
        add(list, 2193, "Logiciels", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 214, "Marques", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 215, "Fonds commercial", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 216, "Droit au bail", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 217, "Investissements de création", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 218, "Autres droits et valeurs incorporels", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        // 2198 pairs with 218 by last digit and label. It completes the three children of 219, and
        // all three appear in the list before their parent.
        add(list, 2198, "Autres droits et valeurs incorporels", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 219, "Immobilisations incorporelles en cours", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);

        // Group 22 returns to strict parent-then-children order. Each three-digit account is
        // followed directly by its own four-digit children before the next three-digit account.
        add(list, 22, "Terrains", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 221, "Terrains agricoles et forestiers", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2211, "Terrains d'exploitation agricole", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2212, "Terrains d'exploitation forestière", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2218, "Autres terrains agricoles et forestiers", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 222, "Terrains nus", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2221, "Terrains à bâtir", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2228, "Autres terrains nus", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 223, "Terrains bâtis", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        // Labels under 223 begin with a lower-case preposition and only read fully after the
        // parent label Terrains bâtis. 223 has children 2231, 2232, 2234, 2235 and 2238, with no
        // 2233.
        add(list, 2231, "pour bâtiments industriels et agricoles", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2232, "pour bâtiments administratifs et commerciaux", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2234, "pour bâtiments affectés aux autres opérations professionnelles", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2235, "pour bâtiments affectés aux autres opérations non professionnelles", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2238, "Autres terrains bâtis", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 224, "Travaux de mise en valeur des terrains", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2241, "Plantation d'arbres et d'arbustes", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2248, "Autres travaux de mise en valeur", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        // 225 and 226 each have exactly one child, 2251 and 2261. Each of these pairs produces two
        // rows with separate random ids.
        add(list, 225, "Terrains de gisement", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2251, "Carrières", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 226, "Terrains aménagés", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2261, "Parkings", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 227, "Terrains mis en concession", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 228, "Autres terrains", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        // 228 has children 2281, 2285 and 2288, and 2288 repeats the label Autres terrains of 228.
        // That same text appears again at 2298, so three rows in group 22 share one label.
        add(list, 2281, "Terrains des immeubles de rapport", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2285, "Terrains des logements affectés au personnel", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2288, "Autres terrains", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        // 229 mirrors its siblings by last digit: 2291 matches 221, 2292 matches 222, 2295 matches
        // 225 and 2298 matches 228. The labels match too.
        add(list, 229, "Aménagements de terrains en cours", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2291, "Terrains agricoles et forestiers", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2292, "Terrains nus", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2295, "Terrains de gisement", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2298, "Autres terrains", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);

        // Group 23 follows the same parent-then-children order. All its rows are IMMOBILISATION
        // with lettering off, like the rest of groups 20 to 25.
        add(list, 23, "Bâtiments, installations techniques et agencements", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 231, "Bâtiments industriels, agricoles, administratifs et commerciaux sur sol propre", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2311, "Bâtiments industriels", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2312, "Bâtiments agricoles", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2313, "Bâtiments administratifs et commerciaux", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2314, "Bâtiments affectés au logement du personnel", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2315, "Immeubles de rapport", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        // 232 repeats the five children of 231 with the same labels: 2321 to 2325 read exactly
        // like 2311 to 2315. Only the parent labels differ, sol propre against sol d'autrui.
        add(list, 232, "Bâtiments industriels, agricoles, administratifs et commerciaux sur sol d'autrui", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2321, "Bâtiments industriels", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2322, "Bâtiments agricoles", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2323, "Bâtiments administratifs et commerciaux", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2324, "Bâtiments affectés au logement du personnel", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2325, "Immeubles de rapport", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        // 233 has children 2331 to 2335 and then 2338, so 2336 and 2337 are not added. Each label
        // names a kind of infrastructure.
        add(list, 233, "Ouvrages d'infrastructure", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2331, "Voies de terre", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2332, "Voies de fer", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2333, "Voies d'eau", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2334, "Barrages, Digues", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2335, "Pistes d'aérodrome", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2338, "Autres ouvrages d'infrastructure", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        // The four children of 234 split by land ownership. Odd last digits, 2341 and 2343, say
        // sol propre; even ones, 2342 and 2344, say sol d'autrui.
        add(list, 234, "Installations techniques", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2341, "Installations complexes spécialisées sur sol propre", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2342, "Installations complexes spécialisées sur sol d'autrui", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2343, "Installations à caractère spécifique sur sol propre", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2344, "Installations à caractère spécifique sur sol d'autrui", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        // After 235 come 237, 238 and 239, with no 236. Among these four, only 235 has four-digit
        // children, 2351 and 2358.
        add(list, 235, "Aménagements de bureaux", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2351, "Installations générales", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2358, "Autres aménagements de bureaux", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 237, "Bâtiments industriels, agricoles et commerciaux mis en concession", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 238, "Autres installations et agencements", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 239, "Bâtiments et installations en cours", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);

        // Group 24 is the longest IMMOBILISATION group. The four-digit children of 241, 242, 244,
        // 245, 246, 248 and 249 follow their parent directly, while 243 and 247 stay leaves.
        add(list, 24, "Matériel", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 241, "Matériel et outillage industriel et commercial", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2411, "Matériel industriel", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2412, "Outillage industriel", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2413, "Matériel commercial", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2414, "Outillage commercial", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 242, "Matériel et outillage agricole", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2421, "Matériel agricole", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2422, "Outillage agricole", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 243, "Matériel d'emballage récupérable et identifiable", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        // 244 has 2441 to 2444 and then 2446 and 2447, leaving 2445 unused. 2442 and 2443 differ
        // only by one word in their labels.
        add(list, 244, "Matériel et mobilier", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2441, "Matériel de bureau", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2442, "Matériel informatique", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2443, "Matériel bureautique", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2444, "Mobilier de bureau", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2446, "Matériel et mobilier des immeubles de rapport", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2447, "Matériel et mobilier des logements du personnel", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        // 245 lists seven children, 2451 to 2456 plus 2458. The number 2457 is free under this
        // parent.
        add(list, 245, "Matériel de transport", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2451, "Matériel automobile", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2452, "Matériel ferroviaire", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2453, "Matériel fluvial, lagunaire", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2454, "Matériel naval", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2455, "Matériel aérien", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2456, "Matériel hippomobile", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2458, "Autres matériels de transport", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        // 246 has children 2461, 2462, 2463, 2465 and 2468. The gap at 2464 and 2466 to 2467 is
        // kept as written.
        add(list, 246, "Immobilisations animales et agricoles", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2461, "Cheptel, animaux de trait", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2462, "Cheptel, animaux reproducteurs", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2463, "Animaux de garde", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2465, "Plantations agricoles", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2468, "Autres immobilisations animales et agricoles", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 247, "Agencements et aménagements du matériel", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 248, "Autres matériels", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2481, "Collections et œuvres d'art", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        // The children of 249 mirror 241 to 248 by last digit. 2495 and 245 both read Matériel de
        // transport, and 2498 and 248 both read Autres matériels. 2494 adds de bureau to the
        // wording of 244.
        add(list, 249, "Matériel en cours", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2491, "Matériel et outillage industriel et commercial", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2492, "Matériel et outillage agricole", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2493, "Matériel d'emballage récupérable et identifiable", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2494, "Matériel et mobilier de bureau", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2495, "Matériel de transport", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2496, "Immobilisations animales et agricoles", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2497, "Agencements et aménagements du matériel", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 2498, "Autres matériels", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);

        // Group 25 is the last IMMOBILISATION group, with two children, 251 and 252, and no deeper
        // level.
        add(list, 25, "Avances et acomptes versés sur immobilisations", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 251, "Avances et acomptes versés sur immobilisations incorporelles", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);
        add(list, 252, "Avances et acomptes versés sur immobilisations corporelles", ComptaCategorieCompte.IMMOBILISATION, false, structureId, apiObjetId, now);

        // Group 26 switches to TITRE. That category covers groups 26 and 27 here and returns in
        // class 5 for 50 and 54, so it is not tied to a single class.
        add(list, 26, "Titres de participation", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 261, "Titres de participation dans des sociétés sous contrôle exclusif", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 262, "Titres de participation dans des sociétés sous contrôle conjoint", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 263, "Titres de participation dans des sociétés conférant une influence notable", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        // Group 26 skips 264 and 267, so its children are 261, 262, 263, 265, 266 and 268, none
        // with a fourth digit.
        add(list, 265, "Participations dans des organismes professionnels", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 266, "Parts dans des groupements d'intérêt économique (GIE)", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 268, "Autres titres de participation", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);

        // Group 27 is TITRE even for loans and deposits such as 272 and 275. The category is
        // whatever each add call passes and is not derived from the label wording.
        add(list, 27, "Autres immobilisations financières", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 271, "Prêts et créances non commerciales", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2711, "Prêts participatifs", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2712, "Prêts aux associés", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2713, "Billets de fonds", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2714, "Titres prêtés", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        // The children of 272 are 2721, 2722 and 2728, so 2723 to 2727 are free. The last row
        // again carries an Autres label.
        add(list, 272, "Prêts au personnel", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2721, "Prêts immobiliers", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2722, "Prêts mobiliers et d'installation", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2728, "Autres prêts au personnel", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 273, "Créances sur l'État", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2731, "Retenues de garantie", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2733, "Fonds réglementé", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2738, "Autres créances sur l'État", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        // Acronyms in parentheses, such as TIAP and FCP, belong to the stored label text. They are
        // not split into a separate field.
        add(list, 274, "Titres immobilisés", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2741, "Titres immobilisés de l'activité de portefeuille (TIAP)", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2742, "Titres participatifs", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2743, "Certificats d'investissement", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2744, "Parts de fonds commun de placement (FCP)", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2748, "Autres titres immobilisés", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        // 275 has the densest run in group 27: 2751 to 2758 with no gap, eight rows under one
        // parent.
        add(list, 275, "Dépôts et cautionnements versés", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2751, "Dépôts pour loyers d'avance", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2752, "Dépôts pour l'électricité", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2753, "Dépôts pour l'eau", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2754, "Dépôts pour le gaz", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2755, "Dépôts pour le téléphone, le télex, la télécopie", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2756, "Cautionnements sur marchés publics", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2757, "Cautionnements sur autres opérations", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2758, "Autres dépôts et cautionnements", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        // The children of 276 reuse the last digit of a sibling: 2762 matches 272 Prêts au
        // personnel, 2765 matches 275, and 2768 matches 278. 2766 is not added.
        add(list, 276, "Intérêts courus sur immobilisations financières", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2761, "Prêts et créances non commerciales", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2762, "Prêts au personnel", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2763, "Créances sur l'État", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2764, "Titres immobilisés", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2765, "Dépôts et cautionnements versés", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2767, "Créances rattachées à des participations", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2768, "Immobilisations financières diverses", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        // 277 and its four children, 2771 to 2774, close the receivables part of group 27 before
        // 278. 2771 and 2772 differ only by the groupe and hors groupe qualifiers.
        add(list, 277, "Créances rattachées à des participations et avances à des GIE", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2771, "Créances rattachées à des participations (groupe)", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2772, "Créances rattachées à des participations (hors groupe)", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2773, "Créances rattachées à des sociétés en participation", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2774, "Avances à des Groupements d'intérêt économique (GIE)", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        // 278 repeats the label of 2768 exactly, so the same text appears at two depths. 278 has
        // children 2781, 2782 and 2785.
        add(list, 278, "Immobilisations financières diverses", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2781, "Créances diverses groupe", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2782, "Créances diverses hors groupe", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 2785, "Or et métaux précieux", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);

        // Group 28 uses AMORTISSEMENT_PROVISION. Its children follow the asset tree by position:
        // 281 matches 21, 282 matches 22, 283 matches 23 and 284 matches 24.
        add(list, 28, "Amortissements", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 281, "Amortissements des immobilisations incorporelles", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        // Within 281, the last digit names the matching asset: 2811 for 211, 2813 for 213
        // Logiciels, 2818 for 218. There is no 2819.
        add(list, 2811, "Amortissements des frais de recherche et de développement", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2812, "Amortissements des brevets, licences, concessions et droits similaires", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2813, "Amortissements des logiciels", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2814, "Amortissements des marques", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2815, "Amortissements du fonds commercial", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2816, "Amortissements du droit au bail", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2817, "Amortissements des investissements de création", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2818, "Amortissements des autres droits et valeurs incorporels", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        // 282 has only 2821, 2824 and 2825, which match 221, 224 and 225. The other land accounts
        // get no amortisation row here.
        add(list, 282, "Amortissements des terrains", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2821, "Amortissements des terrains agricoles et forestiers", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2824, "Amortissements des travaux de mise en valeur des terrains", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2825, "Amortissements des terrains de gisement", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        // The children of 283, 2831 to 2835, 2837 and 2838, match 231 to 235, 237 and 238 by last
        // digit. 2836 and 2839 are not added.
        add(list, 283, "Amortissements des bâtiments, installations techniques et agencements", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2831, "Amortissements des bâtiments industriels, agricoles, administratifs et commerciaux sur sol propre", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2832, "Amortissements des bâtiments industriels, agricoles, administratifs et commerciaux sur sol d'autrui", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2833, "Amortissements des ouvrages d'infrastructure", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2834, "Amortissements des installations techniques", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2835, "Amortissements des aménagements de bureaux", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2837, "Amortissements des bâtiments industriels, agricoles et commerciaux mis en concession", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2838, "Amortissements des autres installations et agencements", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        // The children of 284 run 2841 to 2848 without a gap and line up with 241 to 248.
        add(list, 284, "Amortissements du matériel", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2841, "Amortissements du matériel et outillage industriel et commercial", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2842, "Amortissements du matériel et outillage agricole", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2843, "Amortissements du matériel d'emballage récupérable et identifiable", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2844, "Amortissements du matériel et mobilier", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2845, "Amortissements du matériel de transport", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2846, "Amortissements des immobilisations animales et agricoles", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2847, "Amortissements des agencements et aménagements du matériel", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2848, "Amortissements des autres matériels", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);

        // Group 29 repeats the pattern of 28 one step further. 291 to 297 match asset groups 21 to
        // 27, and each four-digit child ends with the last digit of its matching asset account.
        add(list, 29, "Provisions pour dépréciation", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        // 291 starts at 2912, so unlike 281 it has no row matching 211. In turn, 2919 matches 219,
        // which 281 does not cover.
        add(list, 291, "Provisions pour dépréciation des immobilisations incorporelles", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2912, "Provisions pour dépréciation des brevets, licences, concessions et droits similaires", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2913, "Provisions pour dépréciation des logiciels", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2914, "Provisions pour dépréciation des marques", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2915, "Provisions pour dépréciation du fonds commercial", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2916, "Provisions pour dépréciation du droit au bail", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2917, "Provisions pour dépréciation des investissements de création", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2918, "Provisions pour dépréciation des autres droits et valeurs incorporels", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2919, "Provisions pour dépréciation des immobilisations incorporelles en cours", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        // 292 covers all nine land accounts, 2921 to 2929, matching 221 to 229 one for one.
        add(list, 292, "Provisions pour dépréciation des terrains", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2921, "Provisions pour dépréciation des terrains agricoles et forestiers", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2922, "Provisions pour dépréciation des terrains nus", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2923, "Provisions pour dépréciation des terrains bâtis", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2924, "Provisions pour dépréciation des travaux de mise en valeur des terrains", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2925, "Provisions pour dépréciation des terrains de gisement", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2926, "Provisions pour dépréciation des terrains aménagés", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2927, "Provisions pour dépréciation des terrains mis en concession", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2928, "Provisions pour dépréciation des autres terrains", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2929, "Provisions pour dépréciation des aménagements de terrains en cours", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        // 293 lists 2931 to 2935 and then 2937 to 2939. 2936 is not added, in line with group 23
        // having no 236.
        add(list, 293, "Provisions pour dépréciation des bâtiments, installations techniques et agencements", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2931, "Provisions pour dépréciation des bâtiments sur sol propre", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2932, "Provisions pour dépréciation des bâtiments sur sol d'autrui", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2933, "Provisions pour dépréciation des ouvrages d'infrastructures", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2934, "Provisions pour dépréciation des installations techniques", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2935, "Provisions pour dépréciation des aménagements de bureaux", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2937, "Provisions pour dépréciation des bâtiments mis en concession", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2938, "Provisions pour dépréciation des autres installations et agencements", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2939, "Provisions pour dépréciation des bâtiments et installations en cours", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        // 294 runs 2941 to 2949 without a gap, and its last row matches 249 for equipment in
        // progress.
        add(list, 294, "Provisions pour dépréciation de matériel", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2941, "Provisions pour dépréciation du matériel et outillage industriel et commercial", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2942, "Provisions pour dépréciation du matériel et outillage agricole", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2943, "Provisions pour dépréciation du matériel d'emballage récupérable et identifiable", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2944, "Provisions pour dépréciation du matériel et mobilier", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2945, "Provisions pour dépréciation du matériel de transport", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2946, "Provisions pour dépréciation des immobilisations animales et agricoles", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2947, "Provisions pour dépréciation des agencements et aménagements du matériel", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2948, "Provisions pour dépréciation des autres matériels", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2949, "Provisions pour dépréciation de matériel en cours", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        // 295 mirrors group 25 with two children, 2951 and 2952, which match 251 and 252.
        add(list, 295, "Provisions pour dépréciation des avances et acomptes versés sur immobilisations", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2951, "Provisions pour dépréciation des avances et acomptes versés sur immobilisations incorporelles", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2952, "Provisions pour dépréciation des avances et acomptes versés sur immobilisations corporelles", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        // The children of 296, 2961, 2963, 2965, 2966 and 2968, match 261, 263, 265, 266 and 268.
        // There is no 2962, even though 262 exists.
        add(list, 296, "Provisions pour dépréciation des titres de participation", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2961, "Provisions pour dépréciation des titres de participation dans des sociétés sous contrôle exclusif", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2963, "Provisions pour dépréciation des titres de participation dans des sociétés conférant une influence notable", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2965, "Provisions pour dépréciation des participations dans des organismes professionnels", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2966, "Provisions pour dépréciation des parts dans des GIE", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2968, "Provisions pour dépréciation des autres titres de participation", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        // 2971 to 2975 under 297 match 271 to 275, and 2977 matches 277. There is no 2976.
        add(list, 297, "Provisions pour dépréciation des autres immobilisations financières", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2971, "Provisions pour dépréciation des prêts et créances non commerciales", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2972, "Provisions pour dépréciation des prêts au personnel", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2973, "Provisions pour dépréciation des créances sur l'État", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2974, "Provisions pour dépréciation des titres immobilisés", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2975, "Provisions pour dépréciation des dépôts et cautionnements versés", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2977, "Provisions pour dépréciation des créances rattachées à des participations et avances à des GIE", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 2978, "Provisions pour dépréciation des créances financières diverses", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);

        /* ========== CLASSE 3 – STOCKS ========== */
        add(list, 31, "Marchandises", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        // Class 3 uses STOCK for groups 31 to 38 with lettering off. STOCK appears nowhere else,
        // so filtering on it returns exactly the rows of those groups.
        add(list, 311, "Marchandises A", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        // Labels such as Marchandises A1 keep their letter and digit exactly as written and are
        // stored verbatim. 311 and 312 each have two such children.
        add(list, 3111, "Marchandises A1", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 3112, "Marchandises A2", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 312, "Marchandises B", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 3121, "Marchandises B1", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 3122, "Marchandises B2", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 318, "Marchandises hors activités ordinaires (HAO)", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);

        // Group 32 stops at three digits: 321, 322 and 323 have no children. 323 keeps the
        // parenthesised (A, B) in its label.
        add(list, 32, "Matières premières et fournitures liées", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 321, "Matières A", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 322, "Matières B", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 323, "Fournitures (A, B)", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);

        // Group 33 skips 336 and 337. 335 is its only parent with four-digit children: 3351, 3352,
        // 3353 and 3358.
        add(list, 33, "Autres approvisionnements", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 331, "Matières consommables", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 332, "Fournitures d'atelier et d'usine", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 333, "Fournitures de magasin", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 334, "Fournitures de bureau", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 335, "Emballages", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 3351, "Emballages perdus", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 3352, "Emballages récupérables non identifiables", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 3353, "Emballages à usage mixte", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 3358, "Autres emballages", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 338, "Autres matières", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);

        // 341 repeats the label of 34 exactly, so the two rows differ only in number and depth.
        // 341 to 344 each have two children ending in 1 and 2.
        add(list, 34, "Produits en cours", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 341, "Produits en cours", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 3411, "Produits en cours P1", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 3412, "Produits en cours P2", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 342, "Travaux en cours", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 3421, "Travaux en cours T1", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 3422, "Travaux en cours T2", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 343, "Produits intermédiaires en cours", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 3431, "Produits intermédiaires A", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 3432, "Produits intermédiaires B", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 344, "Produits résiduels en cours", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 3441, "Produits résiduels A", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 3442, "Produits résiduels B", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);

        // In group 35, 351 has two children, 3511 and 3512, while 352 has none.
        add(list, 35, "Services en cours", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 351, "Études en cours", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 3511, "Études en cours E1", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 3512, "Études en cours E2", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 352, "Prestations de services en cours", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);

        add(list, 36, "Produits finis", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 361, "Produits finis A", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 362, "Produits finis B", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);

        // Group 37 has just two leaves, 371 and 372, both STOCK with lettering off.
        add(list, 37, "Produits intermédiaires et résiduels", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 371, "Produits intermédiaires", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 372, "Produits résiduels", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);

        // Group 38 lists 381, 382, 383, 386, 387 and 388, so 384 and 385 are not added.
        add(list, 38, "Stocks en cours de route, en consignation ou en dépôt", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 381, "Marchandises en cours de route", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 382, "Matières premières et fournitures liées en cours de route", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 383, "Autres approvisionnements en cours de route", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 386, "Produits finis en cours de route", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 387, "Stocks en consignation ou en dépôt", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);
        add(list, 388, "Stocks provenant d'immobilisations mises hors service ou au rebut", ComptaCategorieCompte.STOCK, false, structureId, apiObjetId, now);

        // Group 39 is AMORTISSEMENT_PROVISION, and each child matches the stock group with the
        // same second digit: 391 for 31, 394 for 34, 398 for 38.
        add(list, 39, "Dépréciations des stocks", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 391, "Dépréciations des stocks de marchandises", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 392, "Dépréciations des stocks de matières premières et fournitures liées", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 393, "Dépréciations des stocks d'autres approvisionnements", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 394, "Dépréciations des productions en cours", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 395, "Dépréciations des services en cours", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 396, "Dépréciations des stocks de produits finis", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 397, "Dépréciations des stocks de produits intermédiaires et résiduels", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 398, "Dépréciations des stocks en cours de route, en consignation ou en dépôt", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);

        /* ========== CLASSE 4 – TIERS ========== */
        add(list, 40, "Fournisseurs et comptes rattachés", ComptaCategorieCompte.FOURNISSEUR, true, structureId, apiObjetId, now);
        // Class 4 starts with the only rows built with estLettrable true: the five rows of group
        // 40 and the eight of group 41, thirteen in all. Every other add call in the builder
        // passes false.
        add(list, 401, "Fournisseurs, dettes en compte", ComptaCategorieCompte.FOURNISSEUR, true, structureId, apiObjetId, now);
        add(list, 402, "Fournisseurs, effets à payer", ComptaCategorieCompte.FOURNISSEUR, true, structureId, apiObjetId, now);
        // 408 and 409 follow 402, with 403 to 407 not added. All four children of 40 stay
        // FOURNISSEUR and lettrable.
        add(list, 408, "Fournisseurs, factures non parvenues", ComptaCategorieCompte.FOURNISSEUR, true, structureId, apiObjetId, now);
        add(list, 409, "Fournisseurs débiteurs", ComptaCategorieCompte.FOURNISSEUR, true, structureId, apiObjetId, now);

        // Group 41 is CLIENT and lettrable. Its eight rows are the only lettrable CLIENT rows,
        // since the nine other CLIENT rows in class 4 pass false.
        add(list, 41, "Clients et comptes rattachés", ComptaCategorieCompte.CLIENT, true, structureId, apiObjetId, now);
        add(list, 411, "Clients", ComptaCategorieCompte.CLIENT, true, structureId, apiObjetId, now);
        add(list, 412, "Clients, effets à recevoir en portefeuille", ComptaCategorieCompte.CLIENT, true, structureId, apiObjetId, now);
        // 414 has the same label as 485 further down, but 414 is lettrable and 485 is not, though
        // both are CLIENT. The flag belongs to each row, not to its label.
        add(list, 414, "Créances sur cessions d'immobilisations", ComptaCategorieCompte.CLIENT, true, structureId, apiObjetId, now);
        add(list, 415, "Clients, effets escomptés non échus", ComptaCategorieCompte.CLIENT, true, structureId, apiObjetId, now);
        add(list, 416, "Créances clients litigieuses ou douteuses", ComptaCategorieCompte.CLIENT, true, structureId, apiObjetId, now);
        add(list, 418, "Clients, produits à recevoir", ComptaCategorieCompte.CLIENT, true, structureId, apiObjetId, now);
        // 419 is the last lettrable row in the list. Group 42 below switches both the category and
        // the flag.
        add(list, 419, "Clients créditeurs", ComptaCategorieCompte.CLIENT, true, structureId, apiObjetId, now);

        // Group 42 is SALARIE with lettering off. SALARIE covers only groups 42 and 43, fourteen
        // rows in all.
        add(list, 42, "Personnel", ComptaCategorieCompte.SALARIE, false, structureId, apiObjetId, now);
        add(list, 421, "Personnel, avances et acomptes", ComptaCategorieCompte.SALARIE, false, structureId, apiObjetId, now);
        add(list, 422, "Personnel, rémunérations dues", ComptaCategorieCompte.SALARIE, false, structureId, apiObjetId, now);
        add(list, 423, "Personnel, oppositions, saisies-arrêts", ComptaCategorieCompte.SALARIE, false, structureId, apiObjetId, now);
        add(list, 424, "Personnel, œuvres sociales internes", ComptaCategorieCompte.SALARIE, false, structureId, apiObjetId, now);
        add(list, 425, "Représentants du personnel", ComptaCategorieCompte.SALARIE, false, structureId, apiObjetId, now);
        add(list, 426, "Personnel, participation aux bénéfices", ComptaCategorieCompte.SALARIE, false, structureId, apiObjetId, now);
        add(list, 427, "Personnel - dépôts", ComptaCategorieCompte.SALARIE, false, structureId, apiObjetId, now);
        add(list, 428, "Personnel, charges à payer et produits à recevoir", ComptaCategorieCompte.SALARIE, false, structureId, apiObjetId, now);

        // Group 43 keeps SALARIE even though its labels name organisations. Here the category
        // follows the group rather than the label.
        add(list, 43, "Organismes sociaux", ComptaCategorieCompte.SALARIE, false, structureId, apiObjetId, now);
        add(list, 431, "Sécurité sociale", ComptaCategorieCompte.SALARIE, false, structureId, apiObjetId, now);
        add(list, 432, "Caisses de retraite complémentaire", ComptaCategorieCompte.SALARIE, false, structureId, apiObjetId, now);
        add(list, 433, "Autres organismes sociaux", ComptaCategorieCompte.SALARIE, false, structureId, apiObjetId, now);
        add(list, 438, "Organismes sociaux, charges à payer et produits à recevoir", ComptaCategorieCompte.SALARIE, false, structureId, apiObjetId, now);

        // Group 44 is mostly FOURNISSEUR, but one of its children is CLIENT. The category cannot
        // be taken from the parent or from the first two digits.
        add(list, 44, "État et collectivités publiques", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 441, "État, impôt sur les bénéfices", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 442, "État, autres impôts et taxes", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 443, "État, TVA facturée", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 444, "État, TVA due ou crédit de TVA", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        // 445 is CLIENT inside FOURNISSEUR group 44. Per-row categories like this one mean the
        // category must be read from each stored row.
        add(list, 445, "État, TVA récupérable", ComptaCategorieCompte.CLIENT, false, structureId, apiObjetId, now);
        add(list, 446, "État, autres taxes sur le chiffre d'affaires", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 447, "État, impôts retenus à la source", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 448, "État, charges à payer et produits à recevoir", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 449, "État, créances et dettes diverses", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);

        // Group 45 follows the same mixed pattern: 45, 451 and 452 are FOURNISSEUR, while 458 is
        // CLIENT.
        add(list, 45, "Organismes internationaux", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 451, "Opérations avec les organismes africains", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 452, "Opérations avec les autres organismes internationaux", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 458, "Organismes internationaux, fonds de dotation et subventions à recevoir", ComptaCategorieCompte.CLIENT, false, structureId, apiObjetId, now);

        // Group 46 is FOURNISSEUR except for 467, which is CLIENT. There is no 464 in this group.
        add(list, 46, "Associés et groupe", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 461, "Associés, opérations sur le capital", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 462, "Associés, comptes courants", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 463, "Associés, opérations faites en commun", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 465, "Associés, dividendes à payer", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 466, "Groupe, comptes courants", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 467, "Actionnaires, restant dû sur capital appelé", ComptaCategorieCompte.CLIENT, false, structureId, apiObjetId, now);

        // Group 47 switches category row by row: 475, 476 and 478 are CLIENT and the rest are
        // FOURNISSEUR. 473 is not added.
        add(list, 47, "Débiteurs et créditeurs divers", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 471, "Comptes d'attente", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 472, "Versements restant à effectuer sur titres non libérés", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 474, "Répartition périodique des charges et des produits", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 475, "Créances sur travaux non encore facturables", ComptaCategorieCompte.CLIENT, false, structureId, apiObjetId, now);
        add(list, 476, "Charges constatées d'avance", ComptaCategorieCompte.CLIENT, false, structureId, apiObjetId, now);
        add(list, 477, "Produits constatés d'avance", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        // 478 and 479 form a pair with opposite categories, CLIENT and FOURNISSEUR, which match
        // the actif and passif words at the end of their labels.
        add(list, 478, "Écarts de conversion - actif", ComptaCategorieCompte.CLIENT, false, structureId, apiObjetId, now);
        add(list, 479, "Écarts de conversion - passif", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);

        // Group 48 splits by range: 481 to 484 are FOURNISSEUR, and 485, 486 and 488 are CLIENT.
        // There is no 487.
        add(list, 48, "Créances et dettes hors activités ordinaires (HAO)", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 481, "Fournisseurs d'investissements", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 482, "Fournisseurs d'investissements, effets à payer", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 483, "Dettes sur acquisition de titres de placement", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 484, "Autres dettes hors activités ordinaires (HAO)", ComptaCategorieCompte.FOURNISSEUR, false, structureId, apiObjetId, now);
        add(list, 485, "Créances sur cessions d'immobilisations", ComptaCategorieCompte.CLIENT, false, structureId, apiObjetId, now);
        add(list, 486, "Créances sur cessions de titres de placement", ComptaCategorieCompte.CLIENT, false, structureId, apiObjetId, now);
        add(list, 488, "Autres créances hors activités ordinaires (HAO)", ComptaCategorieCompte.CLIENT, false, structureId, apiObjetId, now);

        // Group 49 returns to AMORTISSEMENT_PROVISION. 490 to 498 match groups 40 to 48 by their
        // third digit, so 491 reads comptes clients for 41 and 494 reads état for 44.
        add(list, 49, "Dépréciations et risques provisionnés (tiers)", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        // 490 ends in zero but is still a three-digit child: 490 / 10 = 49. Numerically it comes
        // after 49 and before 491.
        add(list, 490, "Dépréciations des comptes fournisseurs", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 491, "Dépréciations des comptes clients", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 492, "Dépréciations des comptes personnel", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 493, "Dépréciations des comptes organismes sociaux", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 494, "Dépréciations des comptes état et collectivités publiques", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 495, "Dépréciations des comptes organismes internationaux", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 496, "Dépréciations des comptes associés et groupe", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 497, "Dépréciations des comptes débiteurs divers", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 498, "Dépréciations des comptes de créances HAO", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 499, "Risques provisionnés", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);

        /* ========== CLASSE 5 – TRÉSORERIE ========== */
        add(list, 50, "Titres de placement", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        // Class 5 mixes four categories: TITRE for 50 and 54, BANQUE for 51, 52, 53, 56 and 58,
        // CAISSE for 57 and AMORTISSEMENT_PROVISION for 59. No number begins with 55.
        add(list, 501, "Titres du trésor et bons de caisse à court terme", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 502, "Actions", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 503, "Obligations", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 504, "Bons de souscription", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 505, "Titres négociables hors région", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 506, "Intérêts courus sur titres de placement", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 508, "Autres valeurs assimilées", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);

        // Group 51 is BANQUE, even though its labels name items to collect rather than bank
        // accounts. Here the category follows the group.
        add(list, 51, "Valeurs à encaisser", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 511, "Effets à encaisser", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 512, "Effets à l'encaissement", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 513, "Chèques à encaisser", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 514, "Chèques à l'encaissement", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 515, "Cartes de crédit à encaisser", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 518, "Autres valeurs à l'encaissement", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);

        // Group 52 skips 525. 526 reads intérêts courus, and the same last digit 6 carries that
        // wording at 536 and 566.
        add(list, 52, "Banques", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 521, "Banques locales", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 522, "Banques autres États région", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 523, "Banques autres États zone monétaire", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 524, "Banques hors zone monétaire", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 526, "Banques, intérêts courus", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);

        // Group 53 lists 531, 532, 533, 536 and 538, all BANQUE with lettering off.
        add(list, 53, "Établissements financiers et assimilés", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 531, "Chèques postaux", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 532, "Trésor", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 533, "Sociétés de gestion et d'intermédiation (SGI)", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 536, "Établissements financiers, intérêts courus", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 538, "Autres organismes financiers", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);

        // Group 54 goes back to TITRE inside class 5, between BANQUE groups 53 and 56.
        add(list, 54, "Instruments de trésorerie", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 541, "Options de taux d'intérêt", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 542, "Options de taux de change", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 543, "Options de taux boursiers", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 544, "Instruments de marchés à terme", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);
        add(list, 545, "Avoirs d'or et autres métaux précieux", ComptaCategorieCompte.TITRE, false, structureId, apiObjetId, now);

        // Group 56 is BANQUE and skips 562 and 563, so its children are 561, 564, 565 and 566.
        add(list, 56, "Banques, crédits de trésorerie et d'escompte", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 561, "Crédits de trésorerie", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 564, "Escompte de crédits de campagne", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 565, "Escompte de crédits ordinaires", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 566, "Banques, crédits de trésorerie, intérêts courus", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);

        // Group 57 and its three children are the only CAISSE rows, four in total. A cash account
        // for another site would need another number under 57.
        add(list, 57, "Caisse", ComptaCategorieCompte.CAISSE, false, structureId, apiObjetId, now);
        add(list, 571, "Caisse siège social", ComptaCategorieCompte.CAISSE, false, structureId, apiObjetId, now);
        add(list, 572, "Caisse succursale A", ComptaCategorieCompte.CAISSE, false, structureId, apiObjetId, now);
        add(list, 573, "Caisse succursale B", ComptaCategorieCompte.CAISSE, false, structureId, apiObjetId, now);

        // Group 58 is BANQUE. Its children 581, 582, 585 and 588 skip 583, 584, 586 and 587.
        add(list, 58, "Régies d'avances, accréditifs et virements internes", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 581, "Régies d'avance", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 582, "Accréditifs", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 585, "Virements de fonds", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);
        add(list, 588, "Autres virements internes", ComptaCategorieCompte.BANQUE, false, structureId, apiObjetId, now);

        // Group 59 is AMORTISSEMENT_PROVISION. 590 to 594 match groups 50 to 54 by third digit,
        // and 599 has no matching group.
        add(list, 59, "Dépréciations et risques provisionnés (trésorerie)", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 590, "Dépréciations des titres de placement", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 591, "Dépréciations des titres et valeurs à encaisser", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 592, "Dépréciations des comptes banques", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 593, "Dépréciations des comptes établissements financiers et assimilés", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 594, "Dépréciations des comptes d'instruments de trésorerie", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);
        add(list, 599, "Risques provisionnés à caractère financier", ComptaCategorieCompte.AMORTISSEMENT_PROVISION, false, structureId, apiObjetId, now);

        /* ========== CLASSE 6 – CHARGES ========== */
        add(list, 60, "Achats et variations de stocks", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        // Class 6 is CHARGE throughout, groups 60 to 69, with lettering off. Together with 186 and
        // the charge groups of class 8, these are the only CHARGE rows.
        add(list, 601, "Achats de marchandises", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 602, "Achats de matières premières et fournitures liées", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        // 603 sits among the purchase accounts as a variation line and is still CHARGE. The
        // builder does not mark variation rows in any way.
        add(list, 603, "Variations des stocks de biens achetés", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 604, "Achats stockés de matières et fournitures consommables", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 605, "Autres achats", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 608, "Achats d'emballages", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);

        // Group 61 has 611 to 614, 616 and 618, so 615 and 617 are not added.
        add(list, 61, "Transports", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 611, "Transports sur achats", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 612, "Transports sur ventes", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 613, "Transports pour le compte de tiers", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 614, "Transports du personnel", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 616, "Transports de plis", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 618, "Autres frais de transport", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);

        // Groups 62 and 63 keep the letters A and B in their labels as written. Within 62, only
        // 627 and 628 have four-digit children.
        add(list, 62, "Services extérieurs A", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 621, "Sous-traitance générale", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 622, "Locations et charges locatives", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 623, "Redevances de crédit-bail et contrats assimilés", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 624, "Entretien, réparations et maintenance", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 625, "Primes d'assurance", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 626, "Études, recherches et documentation", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 627, "Publicité, publications, relations publiques", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        // 6271 to 6278 run without a gap under 627, eight rows in all.
        add(list, 6271, "Annonces et insertions", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6272, "Catalogues et imprimés", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6273, "Échantillons", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6274, "Foires et expositions", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6275, "Publications", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6276, "Cadeaux à la clientèle", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6277, "Frais de colloques, séminaires, conférences", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6278, "Autres charges de publicité et relations publiques", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        // The children of 628, 6281 to 6283 and 6288, leave 6284 to 6287 free.
        add(list, 628, "Frais de télécommunications", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6281, "Frais de téléphone", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6282, "Frais de télex", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6283, "Frais de télécopie", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6288, "Autres frais de télécommunications", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);

        // Group 63 branches more than 62: 631, 632, 634, 635, 637 and 638 all have children, while
        // 633 has none and 636 is not added.
        add(list, 63, "Services extérieurs B", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 631, "Frais bancaires", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6311, "Frais sur titres (achat, vente, garde)", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6312, "Frais sur effets", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6313, "Location de coffres", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6315, "Commissions sur cartes de crédit", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6316, "Frais d'émission d'emprunts", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6318, "Autres frais bancaires", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        // The children of 632 run 6321 to 6325 and then 6328.
        add(list, 632, "Rémunérations d'intermédiaires et de conseils", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6321, "Commissions et courtages sur achats", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6322, "Commissions et courtages sur ventes", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6323, "Rémunérations des transitaires", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6324, "Honoraires", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6325, "Frais d'actes et de contentieux", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6328, "Divers frais", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 633, "Frais de formation du personnel", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        // The children of 634 start at 6342, so there is no 6341.
        add(list, 634, "Redevances pour brevets, licences, logiciels et droits similaires", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6342, "Redevances pour brevets, licences, concessions et droits similaires", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6343, "Redevances pour logiciels", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6344, "Redevances pour marques", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 635, "Cotisations", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        // 6351 repeats its parent label Cotisations exactly.
        add(list, 6351, "Cotisations", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6358, "Concours divers", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        // 637 and its children share labels with 667 in group 66: 6371 and 6671 both read
        // Personnel intérimaire, and 6372 and 6672 share the other label.
        add(list, 637, "Rémunérations de personnel extérieur à l'entreprise", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6371, "Personnel intérimaire", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6372, "Personnel détaché ou prêté à l'entreprise", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 638, "Autres charges externes", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6381, "Frais de recrutement du personnel", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6382, "Frais de déménagement", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6383, "Réceptions", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6384, "Missions", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);

        // Group 64 has no 642, 643 or 644. After 641 the next child is 645, which has no children.
        add(list, 64, "Impôts et taxes", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 641, "Impôts et taxes directs", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6411, "Impôts fonciers et taxes annexes", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6412, "Patentes, licences et taxes annexes", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6413, "Taxes sur appointements et salaires", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6414, "Taxes d'apprentissage", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6415, "Formation professionnelle continue", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6418, "Autres impôts et taxes directs", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 645, "Impôts et taxes indirects", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        // The children of 646 are 6461 to 6464 and 6468. As with 1018 and 1138 earlier, the row
        // ending in 8 carries an Autres label.
        add(list, 646, "Droits d'enregistrement", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6461, "Droits de mutation", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6462, "Droits de timbre", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6463, "Taxes sur les véhicules de société", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6464, "Vignettes", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6468, "Autres droits d'enregistrement", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 647, "Pénalités et amendes fiscales", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6471, "Pénalités d'assiette, impôts directs", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6472, "Pénalités d'assiette, impôts indirects", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6473, "Pénalités de recouvrement, impôts directs", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6474, "Pénalités de recouvrement, impôts indirects", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6478, "Autres amendes pénales et fiscales", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 648, "Autres impôts et taxes", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);

        // Group 65 skips 655 to 657. 659 and its children hold provisioned charges that match 759
        // in class 7.
        add(list, 65, "Autres charges", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 651, "Pertes sur créances clients et autres débiteurs", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6511, "Clients", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6515, "Autres débiteurs", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        // The children of 652, 6521 and 6525, pair with 7521 and 7525 in group 75, with the words
        // for gains and losses swapped in the labels.
        add(list, 652, "Quote-part de résultat sur opérations faites en commun", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6521, "Quote-part transférée de bénéfices (comptabilité du gérant)", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6525, "Pertes imputées par transfert (comptabilité des associés non gérants)", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 653, "Quote-part de résultat annulée sur exécution partielle de contrats pluri-exercices", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 654, "Valeur comptable des cessions courantes d'immobilisations", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 658, "Charges diverses", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6581, "Jetons de présence et autres rémunérations d'administrateurs", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6582, "Dons", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6583, "Mécénat", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        // The children of 659, 6591, 6593, 6594 and 6598, match 7591, 7593, 7594 and 7598 in every
        // digit after the first.
        add(list, 659, "Charges provisionnées d'exploitation", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6591, "sur risques à court terme", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6593, "sur stocks", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6594, "sur créances", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6598, "Autres charges provisionnées", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);

        // Group 66 is the largest charge group. 661 and 662 each have eight children with largely
        // identical labels, and the parent labels tell national from non-national staff.
        add(list, 66, "Charges de personnel", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 661, "Rémunérations directes versées au personnel national", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6611, "Appointements salaires et commissions", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6612, "Primes et gratifications", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6613, "Congés payés", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6614, "Indemnités de préavis, de licenciement et de recherche d'embauche", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6615, "Indemnités de maladie versées aux travailleurs", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6616, "Supplément familial", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6617, "Avantages en nature", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6618, "Autres rémunérations directes au personnel national", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        // 6621 to 6627 repeat the labels of 6611 to 6617 word for word. 6628 differs from 6618
        // only by adding non.
        add(list, 662, "Rémunérations directes versées au personnel non national", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6621, "Appointements salaires et commissions", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6622, "Primes et gratifications", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6623, "Congés payés", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6624, "Indemnités de préavis, de licenciement et de recherche d'embauche", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6625, "Indemnités de maladie versées aux travailleurs", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6626, "Supplément familial", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6627, "Avantages en nature", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6628, "Autres rémunérations directes au personnel non national", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 663, "Indemnités forfaitaires versées au personnel", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6631, "Indemnités de logement", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6632, "Indemnités de représentation", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6633, "Indemnités d'expatriation", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6638, "Autres indemnités et avantages divers", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        // 664 has two children, 6641 and 6642, split the same way as 661 and 662.
        add(list, 664, "Charges sociales", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6641, "Charges sociales sur rémunération du personnel national", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6642, "Charges sociales sur rémunération du personnel non national", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        // Group 66 skips 665. The child 6662 of 666 has the same label, Charges sociales, as 664.
        add(list, 666, "Rémunérations et charges sociales de l'exploitant individuel", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6661, "Rémunération du travail de l'exploitant", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6662, "Charges sociales", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 667, "Rémunération transférée de personnel extérieur", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6671, "Personnel intérimaire", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6672, "Personnel détaché ou prêté à l'entreprise", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 668, "Autres charges sociales", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6681, "Versements aux syndicats et comités d'entreprise", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6682, "Versements aux comités d'hygiène et de sécurité", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6683, "Versements aux autres œuvres sociales", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6684, "Médecine du travail et pharmacie", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);

        // In group 67, 671, 672, 674, 678 and 679 have children, while 673, 675, 676 and 677 do
        // not.
        add(list, 67, "Frais financiers et charges assimilées", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 671, "Intérêts des emprunts", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6711, "Emprunts obligataires", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6712, "Emprunts auprès des établissements de crédit", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6713, "Dettes liées à des participations", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 672, "Intérêts dans loyers de crédit-bail et contrats assimilés", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6721, "Intérêts dans loyers de crédit-bail immobilier", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6722, "Intérêts dans loyers de crédit-bail mobilier", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6723, "Intérêts dans loyers des autres contrats", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 673, "Escomptes accordés", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 674, "Autres intérêts", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6741, "Avances reçues et dépôts créditeurs", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6742, "Comptes courants bloqués", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6743, "Intérêts sur obligations cautionnées", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6744, "Intérêts sur dettes commerciales", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6745, "Intérêts bancaires et sur opérations de trésorerie et d'escompte", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6748, "Intérêts sur dettes diverses", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 675, "Escomptes des effets de commerce", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 676, "Pertes de change", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 677, "Pertes sur cessions de titres de placement", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        // The children of 678, 6781, 6782 and 6784, match 7781, 7782 and 7784 in group 77.
        add(list, 678, "Pertes sur risques financiers", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6781, "Sur rentes viagères", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6782, "Sur opérations financières", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6784, "Sur instruments de trésorerie", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        // The children of 679, 6791, 6795 and 6798, match 7791, 7795 and 7798.
        add(list, 679, "Charges provisionnées financières", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6791, "Sur risques financiers", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6795, "Sur titres de placement", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6798, "Autres charges provisionnées financières", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);

        // Group 68 has only 681 and 687. Its leaves are 6811 to 6813, 6872 and 6878.
        add(list, 68, "Dotations aux amortissements", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 681, "Dotations aux amortissements d'exploitation", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6811, "Dotations aux amortissements des charges immobilisées", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6812, "Dotations aux amortissements des immobilisations incorporelles", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6813, "Dotations aux amortissements des immobilisations corporelles", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 687, "Dotations aux amortissements à caractère financier", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6872, "Dotations aux amortissements des primes de remboursement des obligations", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6878, "Autres dotations aux amortissements à caractère financier", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);

        // Group 69 pairs with group 79: 691 and 697 match 791 and 797. Each four-digit child
        // matches in every digit after the first, from 6911 with 7911 through 6972 with 7972.
        add(list, 69, "Dotations aux provisions", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 691, "Dotations aux provisions d'exploitation", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6911, "Pour risques et charges", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6912, "Pour grosses réparations", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6913, "Pour dépréciation des immobilisations incorporelles", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6914, "Pour dépréciation des immobilisations corporelles", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 697, "Dotations aux provisions financières", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6971, "Pour risques et charges", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 6972, "Pour dépréciation des immobilisations financières", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);

        /* ========== CLASSE 7 – PRODUITS ========== */
        add(list, 70, "Ventes", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        // Class 7 is PRODUIT throughout, groups 70 to 79, with lettering off. No number begins
        // with 74 or 76.
        add(list, 701, "Ventes de marchandises", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        // Each of 701 to 706 has four children with the same four labels. Dans la Région therefore
        // appears six times, at 7011, 7021, 7031, 7041, 7051 and 7061.
        add(list, 7011, "Dans la Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7012, "Hors Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7013, "Aux entreprises du groupe dans la Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7014, "Aux entreprises du groupe hors Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 702, "Ventes de produits finis", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7021, "Dans la Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7022, "Hors Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7023, "Aux entreprises du groupe dans la Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7024, "Aux entreprises du groupe hors Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 703, "Ventes de produits intermédiaires", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7031, "Dans la Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7032, "Hors Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7033, "Aux entreprises du groupe dans la Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7034, "Aux entreprises du groupe hors Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 704, "Ventes de produits résiduels", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7041, "Dans la Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7042, "Hors Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7043, "Aux entreprises du groupe dans la Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7044, "Aux entreprises du groupe hors Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 705, "Travaux facturés", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7051, "Dans la Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7052, "Hors Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7053, "Aux entreprises du groupe dans la Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7054, "Aux entreprises du groupe hors Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 706, "Services vendus", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7061, "Dans la Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7062, "Hors Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7063, "Aux entreprises du groupe dans la Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7064, "Aux entreprises du groupe hors Région", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        // The children of 707, 7071 to 7078, run without a gap.
        add(list, 707, "Produits accessoires", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7071, "Ports, emballages perdus et autres frais facturés", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7072, "Commissions et courtages", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7073, "Locations", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7074, "Bonis sur reprises et cessions d'emballages", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7075, "Mise à disposition de personnel", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7076, "Redevances pour brevets, logiciels, marques et droits similaires", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7077, "Services exploités dans l'intérêt du personnel", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7078, "Autres produits accessoires", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);

        // Group 71 skips 714 to 717, and only 718 has children.
        add(list, 71, "Subventions d'exploitation", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 711, "Subventions sur produits à l'exportation", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 712, "Subventions sur produits à l'importation", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 713, "Subventions sur produits de péréquation", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 718, "Autres subventions d'exploitation", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7181, "Versées par l'État et les collectivités publiques", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7182, "Versées par les organismes internationaux", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7183, "Versées par des tiers", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);

        // Group 72 has 721, 722 and 726 with no children. Their labels reuse words from class 2
        // without sharing its numbers.
        add(list, 72, "Production immobilisée", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 721, "Immobilisations incorporelles", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 722, "Immobilisations corporelles", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 726, "Immobilisations financières", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);

        // Group 73 starts at 734, so 731 to 733 are not added. Only 734, 735 and 737 have
        // children.
        add(list, 73, "Variations des stocks de biens et de services produits", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 734, "Variations des stocks de produits en cours", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7341, "Produits en cours", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7342, "Travaux en cours", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 735, "Variations des en-cours de services", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7351, "Études en cours", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7352, "Prestations de services en cours", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 736, "Variations des stocks de produits finis", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 737, "Variations des stocks de produits intermédiaires et résiduels", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7371, "Produits intermédiaires", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7372, "Produits résiduels", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);

        // Group 75 starts at 752 and uses the same third digits as group 65: 752, 753, 754, 758
        // and 759 match 652, 653, 654, 658 and 659.
        add(list, 75, "Autres produits", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 752, "Quote-part de résultat sur opérations faites en commun", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7521, "Quote-part transférée de pertes (comptabilité du gérant)", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7525, "Bénéfices attribués par transfert (comptabilité des associés non gérants)", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 753, "Quote-part de résultat sur exécution partielle de contrats pluri-exercices", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 754, "Produits des cessions courantes d'immobilisations", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 758, "Produits divers", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        // 7581 repeats the label of 6581 word for word. One is PRODUIT and the other CHARGE, so
        // the category, not the label, separates them.
        add(list, 7581, "Jetons de présence et autres rémunérations d'administrateurs", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7582, "Indemnités d'assurances reçues", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 759, "Reprises de charges provisionnées d'exploitation", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7591, "Sur risques à court terme", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7593, "Sur stocks", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7594, "Sur créances", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7598, "Sur autres charges provisionnées", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);

        // Group 77 lists 771 to 774 and 776 to 779, skipping 775.
        add(list, 77, "Revenus financiers et produits assimilés", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 771, "Intérêts de prêts", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 772, "Revenus de participations", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 773, "Escomptes obtenus", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 774, "Revenus de titres de placement", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 776, "Gains de change", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 777, "Gains sur cessions de titres de placement", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 778, "Gains sur risques financiers", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7781, "Sur rentes viagères", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7782, "Sur opérations financières", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7784, "Sur instruments de trésorerie", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 779, "Reprises de charges provisionnées financières", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7791, "Sur risques financiers", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7795, "Sur titres de placement", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7798, "Autres reprises de charges provisionnées financières", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);

        // Group 78 has two leaves, 781 and 787.
        add(list, 78, "Transferts de charges", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 781, "Transferts de charges d'exploitation", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 787, "Transferts de charges financières", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);

        add(list, 79, "Reprises de provisions", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 791, "Reprises de provisions d'exploitation", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7911, "Pour risques et charges", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7912, "Pour grosses réparations", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7913, "Pour dépréciation des immobilisations incorporelles", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7914, "Pour dépréciation des immobilisations corporelles", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 797, "Reprises de provisions financières", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7971, "Pour risques et charges", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 7972, "Pour dépréciation des immobilisations financières", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        // 798 has no counterpart 698 in group 69, and it closes class 7.
        add(list, 798, "Reprises d'amortissements", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);

        /* ========== CLASSE 8 – HAO / ÉQUILIBRE / IMPÔTS ========== */
        add(list, 81, "Valeurs comptables des cessions d'immobilisations", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        // Class 8 alternates categories by group: 81, 83, 85, 87 and 89 are CHARGE, while 82, 84,
        // 86 and 88 are PRODUIT. No number begins with 80.
        add(list, 811, "Valeurs comptables des cessions d'immobilisations incorporelles", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 812, "Valeurs comptables des cessions d'immobilisations corporelles", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 816, "Valeurs comptables des cessions d'immobilisations financières", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);

        // The children of 82, 821, 822 and 826, match 811, 812 and 816 by last digit.
        add(list, 82, "Produits des cessions d'immobilisations", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 821, "Produits des cessions d'immobilisations incorporelles", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 822, "Produits des cessions d'immobilisations corporelles", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 826, "Produits des cessions d'immobilisations financières", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);

        // Group 83 lists 831, 834, 835, 836 and 839, all CHARGE.
        add(list, 83, "Charges hors activités ordinaires", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 831, "Charges HAO constatées", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 834, "Pertes sur créances HAO", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 835, "Dons et libéralités accordés", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 836, "Abandons de créances consentis", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 839, "Charges provisionnées HAO", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);

        // Group 84 mirrors 83 by last digit for 841, 845, 846 and 849. 848 has no 838 counterpart,
        // and 834 has no 844.
        add(list, 84, "Produits hors activités ordinaires", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 841, "Produits HAO constatés", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 845, "Dons et libéralités obtenus", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 846, "Abandons de créances obtenus", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 848, "Transferts de charges HAO", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 849, "Reprises des charges provisionnées HAO", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);

        // Group 85 has five leaves, and group 86 mirrors them by last digit.
        add(list, 85, "Dotations hors activités ordinaires", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 851, "Dotations aux provisions réglementées", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 852, "Dotations aux amortissements HAO", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 853, "Dotations aux provisions pour dépréciation HAO", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 854, "Dotations aux provisions pour risques et charges HAO", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 858, "Autres dotations HAO", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);

        // 861 to 864 and 868 match 851 to 854 and 858, while 865 has no 855 counterpart.
        add(list, 86, "Reprises hors activités ordinaires", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 861, "Reprises de provisions réglementées", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 862, "Reprises d'amortissements HAO", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 863, "Reprises de provisions pour dépréciation HAO", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 864, "Reprises de provisions pour risques et charges HAO", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 865, "Reprises de subventions d'investissement", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 868, "Autres reprises HAO", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);

        // Group 87 is CHARGE, with children 871, 874 and 878.
        add(list, 87, "Participation des travailleurs", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 871, "Participation légale aux bénéfices", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 874, "Participation contractuelle aux bénéfices", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 878, "Autres participations", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);

        // Group 88 labels use an em dash. Like the accented letters throughout, it is stored
        // correctly only when the source is compiled as UTF-8.
        add(list, 88, "Subventions d'équilibre", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 881, "Subventions d'équilibre — État", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 884, "Subventions d'équilibre — Collectivités publiques", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 886, "Subventions d'équilibre — Groupe", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 888, "Subventions d'équilibre — Autres", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);

        // Group 89 is CHARGE except for its last branch. 891 has children 8911 to 8913.
        add(list, 89, "Impôts sur le résultat", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 891, "Impôts sur les bénéfices de l'exercice", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 8911, "Activités exercées dans l'État", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 8912, "Activités exercées dans les autres États de la Région", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 8913, "Activités exercées hors Région", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 892, "Rappel d'impôts sur résultats antérieurs", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        add(list, 895, "Impôt minimum forfaitaire (IMF)", ComptaCategorieCompte.CHARGE, false, structureId, apiObjetId, now);
        // 899 and its children 8991 and 8994 are PRODUIT inside CHARGE group 89. They are the last
        // category exception in the list.
        add(list, 899, "Dégrèvements et annulations d'impôts sur résultats antérieurs", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 8991, "Dégrèvements", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);
        add(list, 8994, "Annulations pour pertes rétroactives", ComptaCategorieCompte.PRODUIT, false, structureId, apiObjetId, now);

        // The returned list is a mutable ArrayList owned by the caller, and seedIfEmpty passes it
        // straight to saveAll.
        return list;
    }

    /**
     * add builds one row and appends it to the given list. It does not check whether a number was
     * already added, so two calls with the same number yield two rows with different ids.
     * structureId and apiObjetId are both String and sit side by side, so swapping them at a call
     * site compiles without error.
     */
    private static void add(List<ComptaComptePlan> list,
                            long numero,
                            String intitule,
                            ComptaCategorieCompte categorie,
                            boolean estLettrable,
                            String structureId,
                            String apiObjetId,
                            OffsetDateTime now
                            ) {

        // Each call creates a new entity, so no row object is shared or reused between accounts.
        ComptaComptePlan e = new ComptaComptePlan();
        // A random UUID string of 36 characters with hyphens is generated per row. Ids therefore
        // differ on every run, even for the same number and structure.
        e.setId(UUID.randomUUID().toString());
        // The two ids come straight from the builder's arguments onto every row, with no check for
        // null or blank.
        e.setApiObjetId(apiObjetId);
        e.setStructureId(structureId);
        // numero is a long, and the int literals passed to it widen without change. A literal
        // written with a leading zero is read as octal, so 010 would arrive as 8.
        e.setNumeroCompte(numero);
        e.setIntituleCompte(intitule);
        // The category comes straight from the caller with no link to the number, so exceptions
        // such as 445 in group 44 are kept as written.
        e.setCategorieCompte(categorie);
        // Only the rows from groups 40 and 41 arrive here with true.
        e.setEstLettrable(estLettrable);
        // Every seeded row starts active, and there is no parameter for seeding an inactive
        // account.
        e.setActif(true);
        // The data version starts at zero for every seeded row.
        e.setSuiteDataVersion(0);
        // Both timestamps take the single now captured by the builder. createAt therefore equals
        // updateAt on every row, and all rows share one instant.
        e.setCreateAt(now);
        e.setUpdateAt(now);
        // deleteAt is set to null explicitly, so a seeded row carries no deletion time.
        e.setDeleteAt(null);

        // Appending keeps insertion order, which matches the order of the add calls in the
        // builder.
        list.add(e);
    }
}
