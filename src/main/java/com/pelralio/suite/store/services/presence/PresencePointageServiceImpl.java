/*
 * Records and checks attendance clock events for a structure. A collaborator is identified by PIN
 * or badge, their event history is loaded, services in closed months are filtered out, and rule
 * helpers decide which action is allowed. identifier previews the allowed actions read-only.
 * pointer runs guards before saving a clock event: replay by id, one-minute duplicate, closed
 * month, service state and planned break. corriger cancels an event and saves a replacement that
 * references it. journal builds per-collaborator day lines from a three-day window. No state is
 * kept between calls beyond the injected collaborators, a bcrypt encoder and the entity manager.
 */
package com.pelralio.suite.store.services.presence;

import com.pelralio.suite.store.config.security.api.ApiSecurityContext;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.PresenceMethode;
import com.pelralio.suite.store.models.enums.PresenceOrigineEvenement;
import com.pelralio.suite.store.models.enums.PresenceStatutEvenement;
import com.pelralio.suite.store.models.enums.PresenceTypeEvenement;
import com.pelralio.suite.store.models.presence.PresenceEnrolement;
import com.pelralio.suite.store.models.presence.PresenceEvenement;
import com.pelralio.suite.store.models.presence.PresenceParametre;
import com.pelralio.suite.store.models.presence.PresencePlanning;
import com.pelralio.suite.store.presence.PresenceEvenementCalcul;
import com.pelralio.suite.store.presence.PresenceJourAssembler;
import com.pelralio.suite.store.presence.PresenceJourContexte;
import com.pelralio.suite.store.presence.PresenceJourResultat;
import com.pelralio.suite.store.presence.PresencePointageRegles;
import com.pelralio.suite.store.presence.PresenceRefusException;
import com.pelralio.suite.store.repositories.PresenceClotureRepository;
import com.pelralio.suite.store.repositories.PresenceEnrolementRepository;
import com.pelralio.suite.store.repositories.PresenceEvenementRepository;
import com.pelralio.suite.store.repositories.PresencePlanningRepository;
import com.pelralio.suite.store.repositories.RoleIdStructureIdRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implémentation du contrat de pointage présence.
 */
@Service
public class PresencePointageServiceImpl implements PresencePointageService {

    private final PresenceEvenementRepository evenementRepository;
    private final PresenceEnrolementRepository enrolementRepository;
    private final PresencePlanningRepository planningRepository;
    /**
     * Answers whether a structure's year and month are closed; moisClos queries it once per date
     * asked about.
     */
    private final PresenceClotureRepository clotureRepository;
    private final PresenceParametreService parametreService;
    private final PresenceCalculService calculService;
    private final UserAccountRepository userAccountRepository;
    private final RoleIdStructureIdRepository roleIdStructureIdRepository;

    /**
     * Used only by identifierCollaborateur, to match an entered PIN against each enrolment's
     * stored bcrypt hash.
     */
    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    /**
     * Used only for the native device lookup in resoudreDevice.
     */
    @PersistenceContext
    private EntityManager entityManager;

    public PresencePointageServiceImpl(
            PresenceEvenementRepository evenementRepository,
            PresenceEnrolementRepository enrolementRepository,
            PresencePlanningRepository planningRepository,
            PresenceClotureRepository clotureRepository,
            PresenceParametreService parametreService,
            PresenceCalculService calculService,
            UserAccountRepository userAccountRepository,
            RoleIdStructureIdRepository roleIdStructureIdRepository
    ) {
        this.evenementRepository = evenementRepository;
        this.enrolementRepository = enrolementRepository;
        this.planningRepository = planningRepository;
        this.clotureRepository = clotureRepository;
        this.parametreService = parametreService;
        this.calculService = calculService;
        this.userAccountRepository = userAccountRepository;
        this.roleIdStructureIdRepository = roleIdStructureIdRepository;
    }

    // -- identifier ------------------------------------------------------------

    @Override
    @Transactional(readOnly = true)
    public IdentificationVue identifier(String structureId, PresenceMethode methode, String code, LocalDateTime horodatage) {
        // A null timestamp falls back to the server clock, so a device may send its own time or
        // let the server decide.
        LocalDateTime maintenant = horodatage == null ? LocalDateTime.now() : horodatage;
        UserAccount collaborateur = identifierCollaborateur(structureId, methode, code);
        List<PresenceEvenement> historique = historique(structureId, collaborateur.getId());
        // Services in closed months are removed from the history before deciding, so a service
        // left open in a closed month does not block a new arrival.
        List<PresenceEvenementCalcul> calculs = calculsPourDecision(structureId, historique);

        PresencePointageRegles.EtatService etat = PresencePointageRegles.etat(calculs);
        // The day whose planning decides the break flags comes from the rule helper, not directly
        // from the timestamp's date.
        LocalDate jourDuService = PresencePointageRegles.jourCourant(calculs, maintenant);
        boolean pausePrevue = pausePrevue(structureId, jourDuService);

        // The flags mirror the guards in pointer. Arrival needs no open service and an active
        // account. Departure needs an open service. Break start needs an open service, no break
        // running, no break already ended and a planned break. Break end needs a running break and
        // a planned break.
        return new IdentificationVue(
                collaborateur.getId(),
                nom(collaborateur),
                maintenant,
                !etat.serviceOuvert && collaborateurActif(collaborateur),
                etat.serviceOuvert,
                etat.serviceOuvert && !etat.enPause && !etat.pauseDejaFermee && pausePrevue,
                etat.serviceOuvert && etat.enPause && pausePrevue
        );
    }

    // -- pointer ---------------------------------------------------------------

    @Override
    @Transactional
    public EvenementVue pointer(PointageCommande commande) {
        // A null command or type is refused before any lookup.
        if (commande == null || commande.type() == null) {
            throw new PresenceRefusException("HORAIRE_INVALIDE", "Le type de pointage est requis.");
        }
        // Un même événement ne se pointe qu'une fois : relivrer la commande renvoie l'événement existant.
        if (commande.id() != null && !commande.id().isBlank()) {
            PresenceEvenement existant = evenementRepository.findById(commande.id()).orElse(null);
            if (existant != null) {
                // An id found under another structure, or under none, is refused rather than
                // returned, so one structure cannot read another's event by id.
                if (existant.getStructureId() == null || !existant.getStructureId().equals(commande.structureId())) {
                    throw new PresenceRefusException("EVENEMENT_INTROUVABLE",
                            "Identifiant d'événement indisponible pour cette structure.");
                }
                // A replay returns the stored event without rerunning any guard; doublonIgnore
                // stays false because this is the same event, not a near duplicate.
                return vue(existant, nomDe(existant.getCollaborateurId()), false, false);
            }
        }

        LocalDateTime horodatage = commande.horodatage() == null ? LocalDateTime.now() : commande.horodatage();
        // The device is resolved before the duplicate check, because that check compares device
        // ids.
        String deviceId = resoudreDevice(commande.structureId(), commande.deviceId());
        UserAccount collaborateur = identifierCollaborateur(commande.structureId(), commande.methode(), commande.code());
        List<PresenceEvenement> historique = historique(commande.structureId(), collaborateur.getId());

        // Garde 1 : même poste, même type, à moins d'une minute.
        PresenceEvenement doublon = trouverDoublon(historique, deviceId, commande.type(), horodatage);
        // Example: an ARRIVEE from the same device at 08:00:10 and again at 08:00:55 is 45 s
        // apart, so the first event is returned with doublonIgnore true and nothing is saved. At
        // 08:01:10 the gap is 60 s and the command goes on to the state guards.
        if (doublon != null) {
            return vue(doublon, nom(collaborateur), false, true);
        }

        // Les services des mois clos sont hors de l'état courant, qu'il soit ouvert ou non.
        List<PresenceEvenementCalcul> calculs = calculsPourDecision(commande.structureId(), historique);
        PresencePointageRegles.EtatService etat = PresencePointageRegles.etat(calculs);
        LocalDate jourDuService = PresencePointageRegles.jourCourant(calculs, horodatage);
        // Both the event's own date and the current service day are checked against closures.
        refuserSiMoisClos(commande.structureId(), horodatage.toLocalDate(), jourDuService);

        // Garde 2 : machine d'état.
        if (commande.type() == PresenceTypeEvenement.ARRIVEE) {
            // An inactive account only blocks arrivals, so a disabled collaborator can still close
            // a service that is already open.
            if (!PresencePointageRegles.arriveeAutorisee(etat.serviceOuvert)) {
                throw new PresenceRefusException("SERVICE_OUVERT", "Une arrivée est déjà en cours.");
            }
            if (!collaborateurActif(collaborateur)) {
                throw new PresenceRefusException("COLLABORATEUR_INACTIF",
                        "Ce collaborateur ne peut pas enregistrer une nouvelle arrivée.");
            }
        } else if (!etat.serviceOuvert) {
            // Any type other than ARRIVEE, including both break types, needs an open service.
            throw new PresenceRefusException("SERVICE_FERME", "Aucun service n'est ouvert.");
        }

        // Garde 3 : la pause n'est acceptée que quand le planning prévoit une coupure.
        boolean pausePrevue = pausePrevue(commande.structureId(), jourDuService);
        // Only one break per service: a start is refused while a break is running or once a break
        // has already ended in this service.
        if (commande.type() == PresenceTypeEvenement.DEBUT_PAUSE
                && (!pausePrevue || etat.enPause || etat.pauseDejaFermee)) {
            throw new PresenceRefusException("PAUSE_NON_PREVUE", "Le début de pause n'est pas disponible.");
        }
        if (commande.type() == PresenceTypeEvenement.FIN_PAUSE && (!pausePrevue || !etat.enPause)) {
            throw new PresenceRefusException("PAUSE_NON_PREVUE", "La fin de pause n'est pas disponible.");
        }

        // The event is built only after every guard has passed; VALIDE status and POINTAGE origin
        // set it apart from corrections.
        PresenceEvenement evenement = new PresenceEvenement();
        if (commande.id() != null && !commande.id().isBlank()) {
            // Identifiant fourni par l'appareil : un poste qui relivre ne crée pas un second pointage.
            evenement.setId(commande.id());
        }
        evenement.setStructureId(commande.structureId());
        evenement.setCollaborateurId(collaborateur.getId());
        evenement.setType(commande.type());
        evenement.setHorodatage(horodatage);
        evenement.setDeviceId(deviceId);
        evenement.setStatut(PresenceStatutEvenement.VALIDE);
        evenement.setOrigine(PresenceOrigineEvenement.POINTAGE);
        // The author is the authenticated caller when one is present, otherwise null, since no
        // author is requested here.
        evenement.setAuteurId(auteurCourant(null));
        // The view is built from the entity returned by save, so it carries the stored id.
        return vue(evenementRepository.save(evenement), nom(collaborateur), false, false);
    }

    // -- corriger --------------------------------------------------------------

    @Override
    @Transactional
    public EvenementVue corriger(CorrectionCommande commande) {
        // The reason is checked first; a blank reason counts as missing.
        if (commande == null || commande.motif() == null || commande.motif().isBlank()) {
            throw new PresenceRefusException("MOTIF_OBLIGATOIRE", "Le motif de la correction est obligatoire.");
        }
        // Unlike in pointer, the timestamp is mandatory, because the corrected time is the purpose
        // of the command.
        if (commande.type() == null || commande.horodatage() == null) {
            throw new PresenceRefusException("HORAIRE_INVALIDE", "Le type et l'heure corrigés sont requis.");
        }
        // Rejouer la commande d'une correction déjà saisie ne l'enregistre pas deux fois.
        if (commande.id() != null && !commande.id().isBlank()) {
            // Same replay handling as pointer: a known id returns the stored correction, and an id
            // under another structure is refused.
            PresenceEvenement deja = evenementRepository.findById(commande.id()).orElse(null);
            if (deja != null) {
                if (deja.getStructureId() == null || !deja.getStructureId().equals(commande.structureId())) {
                    throw new PresenceRefusException("EVENEMENT_INTROUVABLE",
                            "Identifiant d'événement indisponible pour cette structure.");
                }
                return vue(deja, nomDe(deja.getCollaborateurId()), false, false);
            }
        }

        // The original must exist, must not be soft-deleted and must belong to the same structure;
        // all three failures give the same refusal.
        PresenceEvenement origine = evenementRepository.findById(commande.evenementOrigineId())
                .filter(e -> e.getDeleteAt() == null)
                .filter(e -> commande.structureId().equals(e.getStructureId()))
                .orElseThrow(() -> new PresenceRefusException("EVENEMENT_INTROUVABLE",
                        "Événement d'origine introuvable."));

        // A corrected event is already cancelled, so a further correction has to target its
        // replacement.
        if (origine.getStatut() == PresenceStatutEvenement.ANNULE) {
            throw new PresenceRefusException("DEJA_ANNULE", "Cet événement est déjà annulé.");
        }

        // Les deux jours touchés doivent être d'un mois encore ouvert :
        // on refuse de corriger un mois figé, dans un sens comme dans l'autre.
        boolean origineOuverte = PresencePointageRegles.correctionAutorisee(
                moisClos(commande.structureId(), origine.getHorodatage().toLocalDate()));
        // Example: an event of 31 January moved to 1 February is refused if January is closed,
        // even when February is still open.
        boolean cibleOuverte = PresencePointageRegles.correctionAutorisee(
                moisClos(commande.structureId(), commande.horodatage().toLocalDate()));
        if (!origineOuverte || !cibleOuverte) {
            throw new PresenceRefusException("MOIS_CLOS", "Le mois est clos. La correction est refusée.");
        }

        // L'original est annulé et remplacé par un nouvel événement qui le référence.
        origine.setStatut(PresenceStatutEvenement.ANNULE);
        evenementRepository.save(origine);

        PresenceEvenement remplacement = new PresenceEvenement();
        if (commande.id() != null && !commande.id().isBlank()) {
            remplacement.setId(commande.id());
        }
        remplacement.setStructureId(commande.structureId());
        // The collaborator comes from the original event and cannot be changed by a correction.
        remplacement.setCollaborateurId(origine.getCollaborateurId());
        remplacement.setType(commande.type());
        remplacement.setHorodatage(commande.horodatage());
        // No duplicate or state check runs here, so a correction may set any type and time within
        // open months.
        remplacement.setDeviceId(resoudreDevice(commande.structureId(), commande.deviceId()));
        remplacement.setStatut(PresenceStatutEvenement.VALIDE);
        remplacement.setOrigine(PresenceOrigineEvenement.CORRECTION);
        remplacement.setEvenementOrigineId(origine.getId());
        // The reason is stored trimmed. The author is the authenticated user when one is present,
        // otherwise the author id given in the command.
        remplacement.setMotif(commande.motif().trim());
        remplacement.setAuteurId(auteurCourant(commande.auteurId()));
        return vue(evenementRepository.save(remplacement), nomDe(origine.getCollaborateurId()), false, false);
    }

    // -- journal ---------------------------------------------------------------

    @Override
    @Transactional(readOnly = true)
    public JournalVue journal(String structureId, LocalDate date) {
        // A null date means today.
        LocalDate jour = date == null ? LocalDate.now() : date;
        List<PresencePlanning> planning = planningRepository
                .findByStructureIdAndDeleteAtIsNullOrderByJourSemaineAsc(structureId);
        // An empty planning marks the structure as having no schedule; this flag goes into every
        // line and into the view.
        boolean structureSansHoraire = planning.isEmpty();
        PresenceParametre parametre = parametreService.consulter(structureId);
        // Keyed by the planning's day number. If two lines share a day, the later one in the list
        // wins.
        Map<Integer, PresencePlanning> planningParJour = new HashMap<>();
        for (PresencePlanning ligne : planning) {
            planningParJour.put(ligne.getJourSemaine(), ligne);
        }

        // Fenêtre de la veille au lendemain inclus : un service peut chevaucher minuit.
        LocalDate debut = jour.minusDays(1);
        // Example: for 10 March the window is [9 March 00:00, 12 March 00:00), covering the
        // previous day, the day itself and the next day.
        LocalDate fin = jour.plusDays(2);
        List<PresenceEvenement> fenetre = evenementRepository
                .findByStructureIdAndHorodatageGreaterThanEqualAndHorodatageLessThanAndDeleteAtIsNullOrderByHorodatageAsc(
                        structureId, debut.atStartOfDay(), fin.atStartOfDay());

        // Insertion order follows each collaborator's first event, but the final list is re-sorted
        // by name.
        Map<String, List<PresenceEvenement>> parCollaborateur = new LinkedHashMap<>();
        for (PresenceEvenement evenement : fenetre) {
            parCollaborateur.computeIfAbsent(evenement.getCollaborateurId(), cle -> new ArrayList<>())
                    .add(evenement);
        }

        // Names cover collaborators linked to the structure plus anyone who has events in the
        // window.
        Map<String, String> noms = nomsCollaborateurs(structureId, parCollaborateur.keySet());

        List<JournalCollaborateur> lignes = new ArrayList<>();
        Set<String> dejaPresents = new HashSet<>();
        for (Map.Entry<String, List<PresenceEvenement>> entree : parCollaborateur.entrySet()) {
            dejaPresents.add(entree.getKey());
            // Every collaborator with an event anywhere in the window gets a line, even if none of
            // their events fall on the requested day.
            lignes.add(ligneJournal(jour, structureSansHoraire, planningParJour, parametre.getToleranceMinutes(),
                    entree.getKey(), noms.getOrDefault(entree.getKey(), ""), entree.getValue()));
        }

        // Un jour ouvré passé sans aucun pointage est une absence : le collaborateur n'a pas de ligne,
        // mais il doit apparaître dans le journal avec la journée calculée par le métier.
        if (!structureSansHoraire
                && planningParJour.containsKey(jour.getDayOfWeek().getValue())
                && jour.isBefore(LocalDate.now())) {
            // Absence lines are added only when the structure has a schedule, the weekday has a
            // planning line and the date is strictly before today. Each linked collaborator
            // without events is computed from an empty event list.
            for (Map.Entry<String, String> collaborateur : noms.entrySet()) {
                if (dejaPresents.contains(collaborateur.getKey())) {
                    continue;
                }
                lignes.add(ligneJournal(jour, false, planningParJour, parametre.getToleranceMinutes(),
                        collaborateur.getKey(), collaborateur.getValue(), List.of()));
            }
        }

        // Case-insensitive sort by display name; List.sort is stable, so equal names keep their
        // insertion order.
        lignes.sort(Comparator.comparing(JournalCollaborateur::nom, String.CASE_INSENSITIVE_ORDER));
        return new JournalVue(jour, structureSansHoraire, lignes);
    }

    private JournalCollaborateur ligneJournal(
            LocalDate jour,
            boolean structureSansHoraire,
            Map<Integer, PresencePlanning> planningParJour,
            int tolerance,
            String collaborateurId,
            String nom,
            List<PresenceEvenement> evenements
    ) {
        // Converts the events, groups them through the calculation service, computes the day
        // result from the group keyed by the requested day, and marks the events the rule helper
        // flags for checking.
        List<PresenceEvenementCalcul> calculs = versCalcul(evenements);
        Map<LocalDate, List<PresenceEvenementCalcul>> regroupes = calculService.regrouperParJourArrivee(calculs);
        // Only the group keyed by the requested day is used; events grouped under the neighbouring
        // days of the window are left out of this line.
        List<PresenceEvenementCalcul> duJour = regroupes.getOrDefault(jour, List.of());

        // Null when the structure has no schedule or when no planning line exists for that
        // weekday.
        PresencePlanning ligne = structureSansHoraire ? null : planningParJour.get(jour.getDayOfWeek().getValue());
        PresenceJourContexte contexte = PresenceJourAssembler.contexte(jour, LocalDate.now(),
                structureSansHoraire, ligne, tolerance, duJour);
        // The context also receives today's date, so the same day can give a different result
        // depending on when the journal is viewed.
        PresenceJourResultat resultat = calculService.calculer(contexte);

        Set<String> ids = PresencePointageRegles.idsAVerifier(duJour);

        List<EvenementVue> vues = new ArrayList<>();
        for (PresenceEvenementCalcul calcul : duJour) {
            // Each calculation is mapped back to its source entity by id to build the view; an
            // entry with no matching source is skipped.
            PresenceEvenement source = evenements.stream()
                    .filter(e -> e.getId().equals(calcul.getId()))
                    .findFirst()
                    .orElse(null);
            if (source == null) {
                continue;
            }
            vues.add(vue(source, nom, ids.contains(source.getId()), false));
        }

        // The verification flag is true as soon as any event of the day needs checking.
        return new JournalCollaborateur(collaborateurId, nom, resultat, !ids.isEmpty(), vues);
    }

    // -- briques internes ------------------------------------------------------

    private UserAccount identifierCollaborateur(String structureId, PresenceMethode methode, String code) {
        // A missing structure is refused under the HORAIRE_INVALIDE code, like other invalid
        // input.
        if (structureId == null || structureId.isBlank()) {
            throw new PresenceRefusException("HORAIRE_INVALIDE", "La structure est requise.");
        }
        if (methode == null || code == null || code.isBlank()) {
            throw new PresenceRefusException("MOYEN_ABSENT", "Le moyen de pointage est requis.");
        }

        PresenceParametre parametre = parametreService.consulter(structureId);
        // Boolean.TRUE.equals treats a null setting as disabled for both methods.
        if (methode == PresenceMethode.PIN && !Boolean.TRUE.equals(parametre.getPinActif())) {
            throw new PresenceRefusException("METHODE_INACTIVE", "Le pointage par PIN n'est pas activé.");
        }
        if (methode == PresenceMethode.BADGE && !Boolean.TRUE.equals(parametre.getBadgeActif())) {
            throw new PresenceRefusException("METHODE_INACTIVE", "Le pointage par badge n'est pas activé.");
        }

        // All enrolments of the structure are scanned in order, and the first match wins.
        List<PresenceEnrolement> enrolements = enrolementRepository.findByStructureIdAndDeleteAtIsNull(structureId);
        PresenceEnrolement trouve = null;
        if (methode == PresenceMethode.PIN) {
            // Le PIN se compare après hachage, jamais en clair.
            String pin = code.trim();
            for (PresenceEnrolement enrolement : enrolements) {
                if (enrolement.getPinHash() != null && !enrolement.getPinHash().isBlank()
                        && passwordEncoder.matches(pin, enrolement.getPinHash())) {
                    trouve = enrolement;
                    break;
                }
            }
            if (trouve == null) {
                throw new PresenceRefusException("MOYEN_ABSENT", "PIN refusé.");
            }
        } else {
            // Le badge se compare sans tenir compte de la casse ni des espaces autour.
            String badge = code.trim().toLowerCase(Locale.ROOT);
            for (PresenceEnrolement enrolement : enrolements) {
                if (enrolement.getBadgeCode() != null && !enrolement.getBadgeCode().isBlank()
                        && badge.equals(enrolement.getBadgeCode().trim().toLowerCase(Locale.ROOT))) {
                    trouve = enrolement;
                    break;
                }
            }
            if (trouve == null) {
                throw new PresenceRefusException("MOYEN_ABSENT", "Badge refusé.");
            }
        }

        // The account is looked up from the matching enrolment; a missing account is refused with
        // the same code as an unknown PIN or badge.
        return userAccountRepository.findById(trouve.getCollaborateurId())
                .orElseThrow(() -> new PresenceRefusException("MOYEN_ABSENT", "Collaborateur introuvable."));
    }

    /**
     * Reloads the structure's planning on each call.
     */
    private boolean pausePrevue(String structureId, LocalDate jour) {
        List<PresencePlanning> planning = planningRepository
                .findByStructureIdAndDeleteAtIsNullOrderByJourSemaineAsc(structureId);
        if (planning.isEmpty()) {
            // Structure sans planning : aucune pause prévue.
            return false;
        }
        // Compared with getDayOfWeek().getValue(), which runs from 1 for Monday to 7 for Sunday.
        int numeroJour = jour.getDayOfWeek().getValue();
        for (PresencePlanning ligne : planning) {
            if (numeroJour == ligne.getJourSemaine()) {
                // The first line for the day decides, and a break counts as planned only if
                // pauseComplete accepts its start and end.
                return PresenceJourAssembler.pauseComplete(ligne.getPauseDebut(), ligne.getPauseFin());
            }
        }
        return false;
    }

    /**
     * moisClos is passed as a predicate, so closures are queried for whichever dates the rule
     * helper asks about.
     */
    private List<PresenceEvenementCalcul> calculsPourDecision(String structureId, List<PresenceEvenement> historique) {
        return PresencePointageRegles.horsServicesMoisClos(versCalcul(historique),
                date -> moisClos(structureId, date));
    }

    private PresenceEvenement trouverDoublon(
            List<PresenceEvenement> historique,
            String deviceId,
            PresenceTypeEvenement type,
            LocalDateTime horodatage
    ) {
        for (PresenceEvenement evenement : historique) {
            // Cancelled events never count as duplicates.
            if (evenement.getStatut() == PresenceStatutEvenement.ANNULE) {
                continue;
            }
            // Only events of the same type, from the same non-null device and with a timestamp are
            // compared.
            if (evenement.getType() != type || evenement.getHorodatage() == null
                    || evenement.getDeviceId() == null || !evenement.getDeviceId().equals(deviceId)) {
                continue;
            }
            // The absolute gap also catches a command timestamped earlier than the stored event;
            // getSeconds truncates, so a gap of 59.9 s counts as 59 and is treated as a duplicate.
            long secondes = Math.abs(Duration.between(evenement.getHorodatage(), horodatage).getSeconds());
            if (secondes < 60L) {
                return evenement;
            }
        }
        return null;
    }

    private void refuserSiMoisClos(String structureId, LocalDate horodatage, LocalDate jourCourant) {
        // Refuses when the rule helper reports the timestamp's day or the current service day as
        // blocked.
        if (PresencePointageRegles.moisBloque(horodatage, jourCourant, date -> moisClos(structureId, date))) {
            throw new PresenceRefusException("MOIS_CLOS", "Le mois est clos. Le pointage est refusé.");
        }
    }

    private boolean moisClos(String structureId, LocalDate jour) {
        // A null date is treated as not closed.
        if (jour == null) {
            return false;
        }
        // Closure applies to a structure's whole year and month, ignoring soft-deleted closures.
        return clotureRepository.existsByStructureIdAndAnneeAndMoisAndDeleteAtIsNull(
                structureId, jour.getYear(), jour.getMonthValue());
    }

    private List<PresenceEvenement> historique(String structureId, String collaborateurId) {
        // Sorted by ascending timestamp with soft-deleted events excluded; cancelled events are
        // kept, and callers filter them.
        return evenementRepository
                .findByStructureIdAndCollaborateurIdAndDeleteAtIsNullOrderByHorodatageAsc(structureId, collaborateurId);
    }

    private List<PresenceEvenementCalcul> versCalcul(List<PresenceEvenement> evenements) {
        // One calculation per event, in the same order.
        List<PresenceEvenementCalcul> calculs = new ArrayList<>();
        for (PresenceEvenement evenement : evenements) {
            calculs.add(PresenceJourAssembler.depuis(evenement));
        }
        return calculs;
    }

    private boolean collaborateurActif(UserAccount compte) {
        // A null enabled flag counts as active; only a soft-deleted account or an explicit FALSE
        // blocks arrival.
        return compte.getDeleteAt() == null && !Boolean.FALSE.equals(compte.getEnabled());
    }

    /** Poste demandé, sinon le device_id de synchro de la structure, sinon « poste ». */
    private String resoudreDevice(String structureId, String demande) {
        if (demande != null && !demande.isBlank()) {
            // A requested device is trimmed and used as is.
            return demande.trim();
        }
        try {
            // Both sides are cast to text and LIMIT 1 keeps only one row, so a structure with
            // several rows gets one of them.
            Object resultat = entityManager.createNativeQuery(
                            "SELECT device_id::text FROM sync_metadata WHERE structure_id::text = ?1 LIMIT 1")
                    .setParameter(1, structureId)
                    .getSingleResult();
            if (resultat == null || resultat.toString().isBlank()) {
                return "poste";
            }
            return resultat.toString();
        } catch (NoResultException ignored) {
            return "poste";
        } catch (RuntimeException ignored) {
            return "poste";
        }
    }

    private String auteurCourant(String demande) {
        // The authenticated user id takes precedence over the requested author, and a blank id is
        // ignored.
        return ApiSecurityContext.currentUserId().filter(id -> !id.isBlank()).orElse(demande);
    }

    /**
     * The second parameter is the set of collaborators who have events in the window.
     */
    private Map<String, String> nomsCollaborateurs(String structureId, Set<String> dejaPresents) {
        Map<String, String> noms = new LinkedHashMap<>();
        List<RoleIdStructureId> liens = roleIdStructureIdRepository.findByStructureIdAndDeleteAtIsNull(structureId);
        for (RoleIdStructureId lien : liens) {
            if (lien.getUserAccountId() == null) {
                continue;
            }
            // One account lookup per link; soft-deleted accounts are skipped, and duplicate links
            // overwrite the same key.
            userAccountRepository.findById(lien.getUserAccountId())
                    .filter(compte -> compte.getDeleteAt() == null)
                    .ifPresent(compte -> noms.put(compte.getId(), nom(compte)));
        }
        // Un collaborateur dont le lien n'est plus visible pointe encore : on garde son nom.
        for (String id : dejaPresents) {
            // Collaborators with events but no visible link still get a name, which is "" when
            // their account is missing.
            noms.computeIfAbsent(id, this::nomDe);
        }
        return noms;
    }

    private String nomDe(String userId) {
        // A missing account gives an empty name.
        return userAccountRepository.findById(userId).map(this::nom).orElse("");
    }

    /**
     * Nom affiché : prénom et nom, sinon l'identifiant du compte.
     */
    private String nom(UserAccount compte) {
        String prenom = compte.getFirstName() == null ? "" : compte.getFirstName().trim();
        String nomFamille = compte.getLastName() == null ? "" : compte.getLastName().trim();
        String nom = (prenom + " " + nomFamille).trim();
        // Example: first name " Ana " and a null last name give "Ana"; if both are blank, the
        // account id is shown.
        return nom.isEmpty() ? compte.getId() : nom;
    }

    /**
     * Enum fields become their names, and null stays null; both flags are passed through as given
     * by the caller.
     */
    private EvenementVue vue(PresenceEvenement evenement, String nom, boolean aVerifier, boolean doublonIgnore) {
        return new EvenementVue(
                evenement.getId(),
                evenement.getCollaborateurId(),
                nom,
                evenement.getType() == null ? null : evenement.getType().name(),
                evenement.getHorodatage(),
                evenement.getStatut() == null ? null : evenement.getStatut().name(),
                evenement.getOrigine() == null ? null : evenement.getOrigine().name(),
                evenement.getMotif(),
                evenement.getDeviceId(),
                evenement.getAuteurId(),
                aVerifier,
                doublonIgnore
        );
    }

}
