/*
 * Computes and freezes monthly attendance sheets for a structure. `fiche` checks for a non-deleted
 * closure record: when one exists it rebuilds the sheet from the stored per-day lines, otherwise
 * it computes the month live without saving anything. `cloturer` first refuses current or future
 * months, then refuses months already closed. It then runs the same `calculerMois` computation as
 * the live sheet and requires confirmation when any day is incomplete. Finally it writes one line
 * per collaborator and day and saves the closure record last. Both sheet paths group punches by
 * arrival day, flag days to check through `PresencePointageRegles`, and sort collaborators by
 * display name.
 */
package com.pelralio.suite.store.services.presence;

import com.pelralio.suite.store.config.security.api.ApiSecurityContext;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.presence.PresenceCloture;
import com.pelralio.suite.store.models.presence.PresenceEvenement;
import com.pelralio.suite.store.models.presence.PresenceFicheLigne;
import com.pelralio.suite.store.models.presence.PresenceParametre;
import com.pelralio.suite.store.models.presence.PresencePlanning;
import com.pelralio.suite.store.presence.PresenceClotureRegles;
import com.pelralio.suite.store.presence.PresenceEvenementCalcul;
import com.pelralio.suite.store.presence.PresenceJourAssembler;
import com.pelralio.suite.store.presence.PresenceJourContexte;
import com.pelralio.suite.store.presence.PresenceJourResultat;
import com.pelralio.suite.store.presence.PresencePointageRegles;
import com.pelralio.suite.store.presence.PresenceRefusException;
import com.pelralio.suite.store.repositories.PresenceClotureRepository;
import com.pelralio.suite.store.repositories.PresenceEvenementRepository;
import com.pelralio.suite.store.repositories.PresenceFicheLigneRepository;
import com.pelralio.suite.store.repositories.PresencePlanningRepository;
import com.pelralio.suite.store.repositories.RoleIdStructureIdRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implantation de la clôture mensuelle.
 *
 * Clôturer = CALCULER le mois puis FIGER la fiche : les indicateurs de chaque
 * journée couverte sont inscrits dans {@code presence_fiche_ligne}. La fiche
 * relue après clôture n'est donc plus calculée mais lue telle qu'elle fut
 * arrêtée.
 *
 * Le calcul, lui, passe toujours par l'assembleur de jour, avec regroupement
 * des pointages par jour d'arrivée.
 */
@Service
public class PresenceClotureServiceImpl implements PresenceClotureService {

    private final PresenceClotureRepository clotureRepository;
    /**
     * Holds the frozen per-day lines that `ficheFigee` reads back once a month is closed.
     */
    private final PresenceFicheLigneRepository ficheRepository;
    private final PresenceEvenementRepository evenementRepository;
    private final PresencePlanningRepository planningRepository;
    private final PresenceParametreService parametreService;
    private final PresenceCalculService calculService;
    private final UserAccountRepository userAccountRepository;
    private final RoleIdStructureIdRepository roleIdStructureIdRepository;

    public PresenceClotureServiceImpl(PresenceClotureRepository clotureRepository,
                                      PresenceFicheLigneRepository ficheRepository,
                                      PresenceEvenementRepository evenementRepository,
                                      PresencePlanningRepository planningRepository,
                                      PresenceParametreService parametreService,
                                      PresenceCalculService calculService,
                                      UserAccountRepository userAccountRepository,
                                      RoleIdStructureIdRepository roleIdStructureIdRepository) {
        this.clotureRepository = clotureRepository;
        this.ficheRepository = ficheRepository;
        this.evenementRepository = evenementRepository;
        this.planningRepository = planningRepository;
        this.parametreService = parametreService;
        this.calculService = calculService;
        this.userAccountRepository = userAccountRepository;
        this.roleIdStructureIdRepository = roleIdStructureIdRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public FicheVue fiche(String structureId, int annee, int mois) {
        // The month is validated before any repository read, so a month of 0 or 13 is refused with
        // HORAIRE_INVALIDE and never reaches a query.
        YearMonth periode = periode(annee, mois);
        // Only a closure without deleteAt counts, so soft-deleting the closure makes the month
        // provisional again and it is recomputed on each call.
        boolean clos = clotureRepository.existsByStructureIdAndAnneeAndMoisAndDeleteAtIsNull(
                structureId, annee, mois);

        if (clos) {
            // Fiche FIGÉE : on lit ce qui a été figé, on ne recalcule pas.
            return ficheFigee(structureId, periode);
        }
        // Fiche PROVISOIRE : on calcule à la demande, sans rien figer.
        return ficheCalculee(structureId, periode, false);
    }

    @Override
    @Transactional
    public ClotureVue cloturer(String structureId, int annee, int mois,
                               boolean confirmerIncompletes, String auteurId) {
        YearMonth periode = periode(annee, mois);

        // Un mois non révolu ne se clôture pas.
        if (!PresenceClotureRegles.periodeCloturable(periode, YearMonth.now())) {
            throw new PresenceRefusException("MOIS_EN_COURS",
                    "Le mois en cours ou un mois futur ne peut pas être clos.");
        }

        PresenceCloture existante = clotureRepository
                .findFirstByStructureIdAndAnneeAndMoisAndDeleteAtIsNull(structureId, annee, mois)
                .orElse(null);
        // Only a non-deleted closure blocks, so after a closure is soft-deleted the same month can
        // be closed again.
        if (existante != null) {
            throw new PresenceRefusException("DEJA_CLOTURE", "Ce mois est déjà clos.");
        }

        // The values frozen below are exactly those the provisional sheet would show at this
        // moment, because both use calculerMois.
        CalculMois calcul = calculerMois(structureId, periode);

        // Des journées incomplètes exigent une confirmation explicite avant de
        // figer la fiche.
        List<Integer> incomplets = joursIncomplets(calcul);
        // The refusal is thrown before any line or closure is saved, so an unconfirmed call writes
        // nothing.
        if (!incomplets.isEmpty() && !confirmerIncompletes) {
            throw new PresenceRefusException("CONFIRMATION_CLOTURE",
                    "Des journées sont incomplètes (" + joindre(incomplets)
                            + "). Confirmez pour clôturer. Elles resteront à 0 minute."
            );
        }

        // FIGEAGE : une ligne par collaborateur et par jour. Les journées
        // incomplètes y figurent à zéro.
        for (Map.Entry<String, List<JourCalcule>> entree : calcul.parCollaborateur().entrySet()) {
            for (JourCalcule jour : entree.getValue()) {
                // An existing non-deleted line for the same collaborator and day is kept as it is
                // and is not replaced by the new computation.
                if (ficheRepository.findFirstByStructureIdAndCollaborateurIdAndAnneeAndMoisAndJourAndDeleteAtIsNull(
                        structureId, entree.getKey(), annee, mois, jour.jour()).isPresent()) {
                    continue; // déjà figé
                }
                PresenceFicheLigne ligne = new PresenceFicheLigne();
                ligne.setStructureId(structureId);
                ligne.setCollaborateurId(entree.getKey());
                ligne.setAnnee(annee);
                ligne.setMois(mois);
                ligne.setJour(jour.jour());
                PresenceJourResultat resultat = jour.resultat();
                ligne.setIndicateursCalcules(resultat.isIndicateursCalcules());
                ligne.setIncomplet(resultat.isIncomplet());
                ligne.setAbsence(resultat.isAbsence());
                ligne.setHorsPlanning(resultat.isHorsPlanning());
                // Incomplete days store 0 worked, overtime and pause minutes, matching the "0
                // minute" promised in the confirmation message; late minutes are copied even on
                // incomplete days.
                ligne.setMinutesTravaillees(
                        resultat.isIncomplet() ? 0 : resultat.getMinutesTravaillees().intValue());
                ligne.setMinutesRetard(resultat.getMinutesRetard());
                ligne.setMinutesHeuresPlus(
                        resultat.isIncomplet() ? 0 : resultat.getMinutesHeuresPlus().intValue());
                ligne.setMinutesPause(
                        resultat.isIncomplet() ? 0 : resultat.getMinutesPause().intValue());
                ficheRepository.save(ligne);
            }
        }

        PresenceCloture cloture = new PresenceCloture();
        cloture.setStructureId(structureId);
        cloture.setAnnee(annee);
        cloture.setMois(mois);
        cloture.setClotureAt(java.time.OffsetDateTime.now());
        // The author comes from the security context when it yields a non-blank id; an empty or
        // blank context id falls back to the auteurId argument.
        cloture.setAuteurId(ApiSecurityContext.currentUserId()
                .filter(id -> !id.isBlank()).orElse(auteurId));
        cloture = clotureRepository.save(cloture);

        // If the saved closure carries no clotureAt, the current local time is returned instead;
        // otherwise the offset time is reduced to its local date-time.
        LocalDateTime heure = cloture.getClotureAt() == null ? LocalDateTime.now()
                : cloture.getClotureAt().toLocalDateTime();
        return new ClotureVue(cloture.getId(), annee, mois, heure, true);
    }

    // -------------------------------------------------------------------------
    // Fiche figée (mois clos)
    // -------------------------------------------------------------------------

    private FicheVue ficheFigee(String structureId, YearMonth periode) {
        // Row order comes from the repository; versCollaborateurs sorts days and collaborators
        // afterwards.
        List<PresenceFicheLigne> lignes = ficheRepository
                .findByStructureIdAndAnneeAndMoisAndDeleteAtIsNull(
                        structureId, periode.getYear(), periode.getMonthValue());

        // On relit les pointages bruts UNIQUEMENT pour signaler les journées à
        // vérifier. Les indicateurs, eux, viennent de la fiche figée.
        Map<String, List<PresenceEvenementCalcul>> evenements =
                evenementsDuMois(structureId, periode);
        Map<String, Map<LocalDate, List<PresenceEvenementCalcul>>> groupes = new LinkedHashMap<>();
        for (Map.Entry<String, List<PresenceEvenementCalcul>> entree : evenements.entrySet()) {
            groupes.put(entree.getKey(), calculService.regrouperParJourArrivee(entree.getValue()));
        }

        Map<String, List<JourVue>> parCollaborateur = new LinkedHashMap<>();
        // Set once any stored line has indicateursCalcules TRUE; the sheet's no-schedule flag is
        // its negation, so a closed month with no lines at all reports no schedule.
        boolean indicateurs = false;
        for (PresenceFicheLigne ligne : lignes) {
            PresenceJourResultat resultat = new PresenceJourResultat();
            // Stored Booleans may be null; Boolean.TRUE.equals reads null as false.
            if (Boolean.TRUE.equals(ligne.getIndicateursCalcules())) {
                indicateurs = true;
            }
            resultat.setIndicateursCalcules(Boolean.TRUE.equals(ligne.getIndicateursCalcules()));
            resultat.setIncomplet(Boolean.TRUE.equals(ligne.getIncomplet()));
            resultat.setAbsence(Boolean.TRUE.equals(ligne.getAbsence()));
            resultat.setHorsPlanning(Boolean.TRUE.equals(ligne.getHorsPlanning()));
            resultat.setMinutesTravaillees(ligne.getMinutesTravaillees());
            resultat.setMinutesRetard(ligne.getMinutesRetard());
            resultat.setMinutesHeuresPlus(ligne.getMinutesHeuresPlus());
            resultat.setMinutesPause(ligne.getMinutesPause());

            // A stored day beyond the month length makes atDay throw a DateTimeException.
            LocalDate date = periode.atDay(ligne.getJour());
            List<PresenceEvenementCalcul> duJour = groupes
                    .getOrDefault(ligne.getCollaborateurId(), Map.of())
                    .getOrDefault(date, List.of());
            // The to-check flag is derived from the punches as they are now, so it can differ from
            // what was visible at closure if punches changed since.
            boolean aVerifier = !PresencePointageRegles.idsAVerifier(duJour).isEmpty();

            parCollaborateur.computeIfAbsent(ligne.getCollaborateurId(), k -> new ArrayList<>())
                    .add(new JourVue(ligne.getJour(), resultat, aVerifier));
        }

        // The second argument marks the sheet as closed.
        return new FicheVue(periode.getYear(), periode.getMonthValue(), true, !indicateurs,
                versCollaborateurs(parCollaborateur));
    }

    // -------------------------------------------------------------------------
    // Fiche provisoire (mois non clos)
    // -------------------------------------------------------------------------

    private FicheVue ficheCalculee(String structureId, YearMonth periode, boolean clos) {
        // Computed on demand; nothing is saved on this path.
        CalculMois calcul = calculerMois(structureId, periode);
        Map<String, List<JourVue>> parCollaborateur = new LinkedHashMap<>();
        for (Map.Entry<String, List<JourCalcule>> entree : calcul.parCollaborateur().entrySet()) {
            List<JourVue> jours = new ArrayList<>();
            for (JourCalcule jour : entree.getValue()) {
                jours.add(new JourVue(jour.jour(), jour.resultat(), jour.aVerifier()));
            }
            parCollaborateur.put(entree.getKey(), jours);
        }
        return new FicheVue(periode.getYear(), periode.getMonthValue(), clos, calcul.sansHoraire(),
                versCollaborateurs(parCollaborateur));
    }

    /**
     * Calcul du mois pour le personnel actif de la structure et pour tout
     * collaborateur ayant pointé. Utilisé à l'identique pour la fiche
     * provisoire et pour le figeage.
     */
    private CalculMois calculerMois(String structureId, YearMonth periode) {
        // Rows are keyed by jourSemaine; if two rows share a weekday, the later one in the list
        // overwrites the earlier.
        List<PresencePlanning> planning =
                planningRepository.findByStructureIdAndDeleteAtIsNullOrderByJourSemaineAsc(structureId);
        // With no planning rows every day is computed with a null planning line and the sheet is
        // flagged as having no schedule.
        boolean sansHoraire = planning.isEmpty();
        Map<Integer, PresencePlanning> parJour = new LinkedHashMap<>();
        for (PresencePlanning ligne : planning) {
            parJour.put(ligne.getJourSemaine(), ligne);
        }
        PresenceParametre parametre = parametreService.consulter(structureId);
        // Starts with active accounts linked to the structure; anyone who punched in the window is
        // added below even without a link.
        Map<String, String> collaborateurs = collaborateurs(structureId);

        // Fenêtre de lecture élargie : un jour avant et deux jours après le mois.
        Map<String, List<PresenceEvenement>> bruts = new LinkedHashMap<>();
        // The window runs from 00:00 on the last day of the previous month, inclusive, to 00:00 on
        // the second day after the month ends, exclusive. Punches around both month edges are
        // therefore grouped by arrival day, and only groups for days inside the month are used by
        // the loop below.
        LocalDateTime debut = periode.atDay(1).minusDays(1).atStartOfDay();
        LocalDateTime fin = periode.atEndOfMonth().plusDays(2).atStartOfDay();
        for (PresenceEvenement e : evenementRepository
                .findByStructureIdAndHorodatageGreaterThanEqualAndHorodatageLessThanAndDeleteAtIsNullOrderByHorodatageAsc(
                        structureId, debut, fin)) {
            bruts.computeIfAbsent(e.getCollaborateurId(), k -> new ArrayList<>()).add(e);
            // putIfAbsent keeps the name already found for linked accounts; an unlinked
            // collaborator gets nomDe, which falls back to the raw id when no account is found.
            collaborateurs.putIfAbsent(e.getCollaborateurId(), nomDe(e.getCollaborateurId()));
        }

        LocalDate aujourdhui = LocalDate.now();
        // For the current month the days stop at today, so on the 10th only days 1 to 10 exist;
        // any other month uses its full length.
        int dernierJour = periode.equals(YearMonth.from(aujourdhui))
                ? aujourdhui.getDayOfMonth()
                : periode.lengthOfMonth();

        Map<String, List<JourCalcule>> parCollaborateur = new LinkedHashMap<>();
        for (String collaborateurId : collaborateurs.keySet()) {
            List<PresenceEvenementCalcul> calculs = new ArrayList<>();
            for (PresenceEvenement e : bruts.getOrDefault(collaborateurId, List.of())) {
                calculs.add(PresenceJourAssembler.depuis(e));
            }
            Map<LocalDate, List<PresenceEvenementCalcul>> groupes =
                    calculService.regrouperParJourArrivee(calculs);

            List<JourCalcule> jours = new ArrayList<>();
            // Each collaborator gets one entry per day even without punches, so closing writes a
            // line for every day of the month for everyone.
            for (int jour = 1; jour <= dernierJour; jour++) {
                LocalDate date = periode.atDay(jour);
                // The weekday is looked up by its ISO number (Monday 1 to Sunday 7), so planning
                // jourSemaine values must use that numbering to match; a weekday with no row gives
                // a null line.
                PresencePlanning ligne = sansHoraire ? null
                        : parJour.get(date.getDayOfWeek().getValue());
                List<PresenceEvenementCalcul> duJour = groupes.getOrDefault(date, List.of());
                // Today's date and the structure tolerance from the parameters are passed with the
                // day's grouped punches to build the day context.
                PresenceJourContexte contexte = PresenceJourAssembler.contexte(
                        date, aujourdhui, sansHoraire, ligne,
                        parametre.getToleranceMinutes(), duJour);
                PresenceJourResultat resultat = calculService.calculer(contexte);
                boolean aVerifier = !PresencePointageRegles.idsAVerifier(duJour).isEmpty();
                jours.add(new JourCalcule(jour, resultat, aVerifier));
            }
            parCollaborateur.put(collaborateurId, jours);
        }
        return new CalculMois(sansHoraire, parCollaborateur);
    }

    /**
     * The TreeSet removes days repeated across collaborators and keeps them in ascending order.
     */
    private List<Integer> joursIncomplets(CalculMois calcul) {
        java.util.Set<Integer> jours = new java.util.TreeSet<>();
        for (List<JourCalcule> lignes : calcul.parCollaborateur().values()) {
            for (JourCalcule jour : lignes) {
                if (jour.resultat().isIncomplet()) {
                    jours.add(jour.jour());
                }
            }
        }
        return new ArrayList<>(jours);
    }

    /**
     * nomDe is called again for each collaborator, so the frozen path, which has no name map, gets
     * names the same way as the live path.
     */
    private List<CollaborateurFiche> versCollaborateurs(Map<String, List<JourVue>> parCollaborateur) {
        List<CollaborateurFiche> fiches = new ArrayList<>();
        for (Map.Entry<String, List<JourVue>> entree : parCollaborateur.entrySet()) {
            List<JourVue> jours = new ArrayList<>(entree.getValue());
            // Days are sorted ascending because frozen lines come in repository order.
            jours.sort(Comparator.comparingInt(JourVue::jour));
            fiches.add(new CollaborateurFiche(entree.getKey(), nomDe(entree.getKey()), jours));
        }
        // Sorting ignores case, and List.sort is stable, so collaborators with equal names keep
        // their insertion order.
        fiches.sort(Comparator.comparing(CollaborateurFiche::nom, String.CASE_INSENSITIVE_ORDER));
        return fiches;
    }

    /**
     * Lists only collaborators who punched in the window, without the account list, for use by the
     * frozen sheet's to-check flags.
     */
    private Map<String, List<PresenceEvenementCalcul>> evenementsDuMois(String structureId,
                                                                        YearMonth periode) {
        Map<String, List<PresenceEvenementCalcul>> parCollaborateur = new LinkedHashMap<>();
        LocalDateTime debut = periode.atDay(1).minusDays(1).atStartOfDay();
        LocalDateTime fin = periode.atEndOfMonth().plusDays(2).atStartOfDay();
        for (PresenceEvenement e : evenementRepository
                .findByStructureIdAndHorodatageGreaterThanEqualAndHorodatageLessThanAndDeleteAtIsNullOrderByHorodatageAsc(
                        structureId, debut, fin)) {
            // Each raw event is converted by PresenceJourAssembler.depuis, as in calculerMois, so
            // grouping matches the computed path.
            parCollaborateur.computeIfAbsent(e.getCollaborateurId(), k -> new ArrayList<>())
                    .add(PresenceJourAssembler.depuis(e));
        }
        return parCollaborateur;
    }

    /**
     * Links without an account id are skipped and soft-deleted accounts are left out; an account
     * linked through several roles appears once because it is the map key.
     */
    private Map<String, String> collaborateurs(String structureId) {
        Map<String, String> noms = new LinkedHashMap<>();
        for (RoleIdStructureId lien : roleIdStructureIdRepository
                .findByStructureIdAndDeleteAtIsNull(structureId)) {
            if (lien.getUserAccountId() == null) {
                continue;
            }
            userAccountRepository.findById(lien.getUserAccountId())
                    .filter(compte -> compte.getDeleteAt() == null)
                    .ifPresent(compte -> noms.put(compte.getId(), nom(compte)));
        }
        return noms;
    }

    /**
     * Only the month is checked here; an out-of-range year makes YearMonth.of throw a
     * DateTimeException instead of a refusal.
     */
    private YearMonth periode(int annee, int mois) {
        if (mois < 1 || mois > 12) {
            throw new PresenceRefusException("HORAIRE_INVALIDE", "Le mois est invalide.");
        }
        return YearMonth.of(annee, mois);
    }

    /**
     * [3, 7] gives "3, 7"; an empty list gives an empty string.
     */
    private String joindre(List<Integer> jours) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < jours.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(jours.get(i));
        }
        return sb.toString();
    }

    private String nomDe(String userId) {
        // The lookup does not filter on deleteAt, so a soft-deleted account still supplies its
        // name; a missing account yields the id itself.
        return userAccountRepository.findById(userId).map(this::nom).orElse(userId);
    }

    /**
     * A first name of "Ana" with a null last name gives "Ana"; when both are null or blank the
     * account id is used.
     */
    private String nom(UserAccount compte) {
        String prenom = compte.getFirstName() == null ? "" : compte.getFirstName().trim();
        String nom = compte.getLastName() == null ? "" : compte.getLastName().trim();
        String complet = (prenom + " " + nom).trim();
        return complet.isEmpty() ? compte.getId() : complet;
    }

    /** Résultat du calcul d'un mois, identique pour la vue et pour le figeage. */
    private record CalculMois(boolean sansHoraire, Map<String, List<JourCalcule>> parCollaborateur) {}

    /**
     * jour is the 1-based day of the month; aVerifier records whether the day has punches flagged
     * by PresencePointageRegles.
     */
    private record JourCalcule(int jour, PresenceJourResultat resultat, boolean aVerifier) {}
}
