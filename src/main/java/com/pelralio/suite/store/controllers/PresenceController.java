/*
 * Serves the presence REST API under /api/presence. Each handler first checks a structure-scoped
 * permission, then turns the string fields of the request into times, dates and enums, and hands
 * the work to one of five injected presence services (settings, weekly planning, enrolment, clock
 * events, monthly closing). Every handler catches any exception and passes it to erreur, which
 * picks the HTTP status and error body. Requests are plain classes with public fields, and most
 * responses are whatever the service returns. The planning responses are wrapped in
 * PlanningReponse instead. Apart from the injected services, the controller holds no state.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.enums.PresenceMethode;
import com.pelralio.suite.store.models.enums.PresenceTypeEvenement;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.presence.PresenceParametre;
import com.pelralio.suite.store.models.presence.PresencePlanning;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.presence.PresenceRefusException;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.MultiStructureException;
import com.pelralio.suite.store.services.presence.PresenceClotureService;
import com.pelralio.suite.store.services.presence.PresenceEnrolementService;
import com.pelralio.suite.store.services.presence.PresenceParametreService;
import com.pelralio.suite.store.services.presence.PresencePlanningService;
import com.pelralio.suite.store.services.presence.PresencePointageService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/presence")
@CrossOrigin(origins = "*")
public class PresenceController {

    /**
     * Injected once through the constructor and never reassigned, so handlers only share these
     * services and keep no per-request state here.
     */
    private final ApiAuthorizationService apiAuthorizationService;
    private final PresenceParametreService parametreService;
    private final PresencePlanningService planningService;
    private final PresenceEnrolementService enrolementService;
    private final PresencePointageService pointageService;
    private final PresenceClotureService clotureService;

    public PresenceController(ApiAuthorizationService apiAuthorizationService,
                              PresenceParametreService parametreService,
                              PresencePlanningService planningService,
                              PresenceEnrolementService enrolementService,
                              PresencePointageService pointageService,
                              PresenceClotureService clotureService) {
        this.apiAuthorizationService = apiAuthorizationService;
        this.parametreService = parametreService;
        this.planningService = planningService;
        this.enrolementService = enrolementService;
        this.pointageService = pointageService;
        this.clotureService = clotureService;
    }

    @GetMapping("/parametre")
    public ResponseEntity<?> parametre(@RequestParam String structureId) {
        try {
            // Here the authorization service is called directly with two role keys, so it can also
            // be reached with the cash-register clocking role. Every other handler goes through
            // autoriser with a single key.
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, RoleKey.PRESENCE_VIEW, RoleKey.PRESENCE_POINTER_CAISSE);
            // The settings for a structure are fetched or created on first read, so this GET can
            // produce a settings record.
            return ResponseEntity.ok(parametreService.obtenirOuCreer(structureId));
        } catch (Exception e) {
            return erreur(e);
        }
    }

    @PutMapping("/parametre")
    public ResponseEntity<?> enregistrerParametre(@RequestBody ParametreRequete req) {
        try {
            autoriser(req.structureId, RoleKey.PRESENCE_PARAMETRER);
            // Defaults are filled in before saving. A missing tolerance becomes 5 minutes, and a
            // missing or null pinActif or badgeActif counts as false, because
            // Boolean.TRUE.equals(null) is false.
            PresenceParametre parametre = parametreService.enregistrer(
                    req.structureId,
                    req.toleranceMinutes == null ? 5 : req.toleranceMinutes,
                    Boolean.TRUE.equals(req.pinActif),
                    Boolean.TRUE.equals(req.badgeActif));
            return ResponseEntity.ok(parametre);
        } catch (Exception e) {
            return erreur(e);
        }
    }

    @GetMapping("/planning")
    public ResponseEntity<?> planning(@RequestParam String structureId) {
        try {
            autoriser(structureId, RoleKey.PRESENCE_VIEW);
            List<PresencePlanning> lignes = planningService.lister(structureId);
            // sansHoraire is true exactly when the structure has no planning rows. The client can
            // read that flag instead of testing the list.
            return ResponseEntity.ok(new PlanningReponse(lignes.isEmpty(), lignes));
        } catch (Exception e) {
            return erreur(e);
        }
    }

    @PutMapping("/planning")
    public ResponseEntity<?> enregistrerPlanning(@RequestBody PlanningRequete req) {
        try {
            autoriser(req.structureId, RoleKey.PRESENCE_PARAMETRER);
            List<PresencePlanningService.LignePlanning> lignes = new ArrayList<>();
            // A missing lignes array gives an empty list, and that empty list is still passed to
            // remplacer.
            if (req.lignes != null) {
                for (LignePlanningRequete ligne : req.lignes) {
                    // Each time string goes through heure, so a null or blank field becomes a null
                    // LocalTime and a badly formed one throws DateTimeParseException. That
                    // exception aborts the whole save and becomes a 400.
                    lignes.add(new PresencePlanningService.LignePlanning(
                            ligne.jourSemaine,
                            heure(ligne.heureArrivee),
                            heure(ligne.heureDepart),
                            heure(ligne.pauseDebut),
                            heure(ligne.pauseFin)));
                }
            }
            List<PresencePlanning> enregistrees =
                    planningService.remplacer(req.structureId, lignes);
            // The flag is computed from the rows remplacer returns, not from the rows that were
            // sent.
            return ResponseEntity.ok(new PlanningReponse(enregistrees.isEmpty(), enregistrees));
        } catch (Exception e) {
            return erreur(e);
        }
    }

    @GetMapping("/enrolement")
    public ResponseEntity<?> enrolements(@RequestParam String structureId) {
        try {
            autoriser(structureId, RoleKey.PRESENCE_ENROLER);
            return ResponseEntity.ok(enrolementService.lister(structureId));
        } catch (Exception e) {
            return erreur(e);
        }
    }

    @PostMapping("/enrolement")
    public ResponseEntity<?> enrolement(@RequestBody EnrolementRequete req) {
        try {
            autoriser(req.structureId, RoleKey.PRESENCE_ENROLER);
            return ResponseEntity.ok(enrolementService.enregistrer(req.structureId, req.collaborateurId, req.pin, req.badgeCode));
        } catch (Exception e) {
            return erreur(e);
        }
    }

    @PostMapping("/enrolement/{id}/revoquer")
    public ResponseEntity<?> revoquer(@PathVariable String id, @RequestBody StructureRequete req) {
        try {
            autoriser(req.structureId, RoleKey.PRESENCE_ENROLER);
            // The enrolment id comes from the URL path, and the structure id comes from the body.
            // Both go to the service.
            enrolementService.revoquer(req.structureId, id);
            // A successful revocation returns 200 with an empty body.
            return ResponseEntity.ok().build();
        } catch (Exception e) {
            return erreur(e);
        }
    }

    @PostMapping("/identifier")
    public ResponseEntity<?> identifier(@RequestBody IdentifierRequete req) {
        try {
            autoriser(req.structureId, RoleKey.PRESENCE_POINTER_CAISSE);
            // The method string is upper-cased before enum lookup, so "pin" and "PIN" match the
            // same constant. A missing horodatage means the server's current time is used.
            return ResponseEntity.ok(pointageService.identifier(
                    req.structureId,
                    methode(req.methode),
                    req.code,
                    dateHeure(req.horodatage)));
        } catch (Exception e) {
            return erreur(e);
        }
    }

    @PostMapping("/pointage")
    public ResponseEntity<?> pointage(@RequestBody PointageRequete req) {
        try {
            autoriser(req.structureId, RoleKey.PRESENCE_POINTER_CAISSE);
            // The request fields are packed into a PointageCommande in the order its constructor
            // expects. The client-supplied id and deviceId are passed through unchanged.
            return ResponseEntity.ok(pointageService.pointer(new PresencePointageService.PointageCommande(
                    req.id,
                    req.structureId,
                    methode(req.methode),
                    req.code,
                    type(req.type),
                    dateHeure(req.horodatage),
                    req.deviceId)));
        } catch (Exception e) {
            return erreur(e);
        }
    }

    @PostMapping("/correction")
    public ResponseEntity<?> correction(@RequestBody CorrectionRequete req) {
        try {
            autoriser(req.structureId, RoleKey.PRESENCE_CORRIGER);
            // This handler needs the correction permission, not the clocking one. motif and
            // auteurId are forwarded as given.
            return ResponseEntity.ok(pointageService.corriger(new PresencePointageService.CorrectionCommande(
                    req.id,
                    req.structureId,
                    req.evenementOrigineId,
                    type(req.type),
                    dateHeure(req.horodatage),
                    req.motif,
                    req.deviceId,
                    req.auteurId)));
        } catch (Exception e) {
            return erreur(e);
        }
    }

    @GetMapping("/journal")
    public ResponseEntity<?> journal(@RequestParam String structureId,
                                     @RequestParam(required = false) String date) {
        try {
            autoriser(structureId, RoleKey.PRESENCE_VIEW);
            // A missing or blank date means today by the server clock. Any other value must be ISO
            // yyyy-MM-dd, and a bad value leads to a 400 through erreur.
            LocalDate jour = date == null || date.isBlank() ? LocalDate.now() : LocalDate.parse(date);
            return ResponseEntity.ok(pointageService.journal(structureId, jour));
        } catch (Exception e) {
            return erreur(e);
        }
    }

    @GetMapping("/fiche")
    public ResponseEntity<?> fiche(@RequestParam String structureId,
                                   @RequestParam int annee,
                                   @RequestParam int mois) {
        try {
            autoriser(structureId, RoleKey.PRESENCE_VIEW);
            return ResponseEntity.ok(clotureService.fiche(structureId, annee, mois));
        } catch (Exception e) {
            return erreur(e);
        }
    }

    @PostMapping("/cloture")
    public ResponseEntity<?> cloture(@RequestBody ClotureRequete req) {
        try {
            autoriser(req.structureId, RoleKey.PRESENCE_CLOTURER);
            // A null confirmerIncompletes counts as false. In that case the service may refuse
            // with code CONFIRMATION_CLOTURE, which erreur returns as 409 so the client can resend
            // with the flag set.
            return ResponseEntity.ok(clotureService.cloturer(
                    req.structureId,
                    req.annee,
                    req.mois,
                    Boolean.TRUE.equals(req.confirmerIncompletes),
                    req.auteurId));
        } catch (Exception e) {
            return erreur(e);
        }
    }

    /**
     * This is the single-permission check used by all handlers except the settings GET.
     */
    private void autoriser(String structureId, RoleKey droit) {
        apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, droit);
    }

    /**
     * Translates an exception caught in a handler into a response. The checks run in order and the
     * first match wins.
     */
    private ResponseEntity<?> erreur(Exception e) {
        if (e instanceof MultiStructureException) {
            // MultiStructureException is rethrown, not turned into a body. Because erreur runs
            // inside the handler's catch block, the exception leaves the handler method.
            throw (MultiStructureException) e;
        }
        if (e instanceof PresenceRefusException refus) {
            // Only the code CONFIRMATION_CLOTURE maps to 409 Conflict. Every other refusal is a
            // 400 that carries the refusal's message and code.
            HttpStatus statut = "CONFIRMATION_CLOTURE".equals(refus.getCode())
                    ? HttpStatus.CONFLICT
                    : HttpStatus.BAD_REQUEST;
            return ResponseEntity.status(statut)
                    .body(new ReponseError(statut, refus.getMessage(), refus.getCode(), null));
        }
        // This catches failures from the date and time helpers and from LocalDate.parse in
        // journal. It returns a fixed message instead of the parser's text.
        if (e instanceof DateTimeParseException) {
            return ResponseEntity.badRequest()
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "Date ou heure invalide."));
        }
        // Everything else becomes a 500 carrying the exception message. That includes
        // IllegalArgumentException from an unknown enum name in methode or type.
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
    }

    /**
     * Returns null for absent input so planning rows can leave times unset. Other input is parsed
     * as an ISO local time, for example "08:30" gives 08:30 and "08:30:15" keeps the seconds.
     */
    private LocalTime heure(String valeur) {
        if (valeur == null || valeur.isBlank()) {
            return null;
        }
        String texte = valeur.trim();
        return texte.length() == 5 ? LocalTime.parse(texte) : LocalTime.parse(texte);
    }

    /**
     * Blank or absent input falls back to the current server time. The offset form is tried first,
     * and on failure plain ISO local date-time is tried. If both fail, the second
     * DateTimeParseException reaches erreur.
     */
    private LocalDateTime dateHeure(String valeur) {
        if (valeur == null || valeur.isBlank()) {
            return LocalDateTime.now();
        }
        String texte = valeur.trim();
        try {
            // The offset is dropped without converting the time. A value with clock time 08:30 and
            // offset +02:00 gives 08:30, not the equivalent time in the server's zone.
            return OffsetDateTime.parse(texte).toLocalDateTime();
        } catch (DateTimeParseException ignored) {
            return LocalDateTime.parse(texte);
        }
    }

    private PresenceMethode methode(String valeur) {
        // Returns null for absent input and lets the service decide. Otherwise the trimmed,
        // upper-cased text must match an enum constant name exactly.
        return valeur == null || valeur.isBlank() ? null : PresenceMethode.valueOf(valeur.trim().toUpperCase());
    }

    private PresenceTypeEvenement type(String valeur) {
        return valeur == null || valeur.isBlank() ? null : PresenceTypeEvenement.valueOf(valeur.trim().toUpperCase());
    }

    /**
     * This is the body of the settings PUT. Boxed types let missing fields arrive as null, and
     * enregistrerParametre then fills in its defaults.
     */
    public static class ParametreRequete {
        public String structureId;
        public Integer toleranceMinutes;
        public Boolean pinActif;
        public Boolean badgeActif;
    }

    public static class PlanningRequete {
        public String structureId;
        public List<LignePlanningRequete> lignes;
    }

    /**
     * Times are kept as strings here and converted by heure. jourSemaine is passed on as given,
     * with no range check in this controller.
     */
    public static class LignePlanningRequete {
        public Integer jourSemaine;
        public String heureArrivee;
        public String heureDepart;
        public String pauseDebut;
        public String pauseFin;
    }

    /**
     * Shared response of the planning GET and PUT, pairing the rows with the emptiness flag.
     */
    public record PlanningReponse(boolean sansHoraire, List<PresencePlanning> lignes) {
    }

    public static class EnrolementRequete {
        public String structureId;
        public String collaborateurId;
        public String pin;
        public String badgeCode;
    }

    /**
     * The body of the revoke call carries only the structure, because the enrolment id is in the
     * URL.
     */
    public static class StructureRequete {
        public String structureId;
    }

    public static class IdentifierRequete {
        public String structureId;
        public String methode;
        public String code;
        public String horodatage;
    }

    /**
     * All fields are strings. methode and type go through enum lookup, and horodatage goes through
     * dateHeure, before they reach PointageCommande.
     */
    public static class PointageRequete {
        public String id;
        public String structureId;
        public String methode;
        public String code;
        public String type;
        public String horodatage;
        public String deviceId;
    }

    /**
     * Each field maps one-to-one onto CorrectionCommande. type and horodatage are converted on the
     * way in the same way as for a clock event.
     */
    public static class CorrectionRequete {
        public String id;
        public String structureId;
        public String evenementOrigineId;
        public String type;
        public String horodatage;
        public String motif;
        public String deviceId;
        public String auteurId;
    }

    /**
     * annee and mois are primitive ints passed straight to cloturer. Only the confirmation flag is
     * boxed, so its absence can be read as false.
     */
    public static class ClotureRequete {
        public String structureId;
        public int annee;
        public int mois;
        public Boolean confirmerIncompletes;
        public String auteurId;
    }
}
