/*
 * A public REST controller under /api/connexion, open to any CORS origin, handles login data
 * retrieval, licence resend, the password reset flow, a server clock query and recording the local
 * sync context. Each POST handler rejects a null body or blank required fields with a 400
 * ReponseError carrying a French message. Valid requests go to CompletedInitialDatasService, whose
 * ResponseEntity is returned unchanged. Unexpected exceptions become a 500 that includes the
 * exception message. The sync endpoint instead checks the user-structure link through
 * ApiAuthorizationService, then overwrites a single stored context row.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.config.security.api.ApiPublic;
import com.pelralio.suite.store.dto.ConnexionRequest;
import com.pelralio.suite.store.dto.GetCodeResetPassRequest;
import com.pelralio.suite.store.dto.ResetPasswordRequest;
import com.pelralio.suite.store.dto.SyncLocalContextRequest;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.repositories.SyncLocalContextRepository;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.CompletedInitialDatasService;
import com.pelralio.suite.store.services.MultiStructureException;
import com.pelralio.suite.store.sync.local.SyncLocalContext;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@ApiPublic
@RestController
@RequestMapping("/api/connexion")
@CrossOrigin(origins = "*")
public class ConnexionController {
    private static final Logger logger = LoggerFactory.getLogger(ConnexionController.class);

    @Autowired
    private CompletedInitialDatasService completedInitialDatasService;

    /**
     * Not required, so the field stays null when no repository bean exists; syncLocalContext then
     * answers 200 without storing anything.
     */
    @Autowired(required = false)
    private SyncLocalContextRepository syncLocalContextRepository;

    @Autowired
    private ApiAuthorizationService apiAuthorizationService;

    /**
     * The single-entry map gives a JSON object with the one key serverNow, holding the current
     * instant at UTC offset.
     */
    @GetMapping("/server-time")
    public ResponseEntity<Map<String, OffsetDateTime>> getServerTime() {
        return ResponseEntity.ok(Map.of("serverNow", OffsetDateTime.now(ZoneOffset.UTC)));
    }

    @PostMapping("/completed")
    public ResponseEntity<?> getCompletedInitialDatas(@RequestBody ConnexionRequest request) {
        try {
            // The checks run in order (body, phone, password), so only the first problem found is
            // reported.
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            String phone = request.getPhone();
            String password = request.getPassword();
            // The licence key is not validated and may reach the service as null or blank.
            String licenceKey = request.getLicenceKey();

            // Trimming only affects the check, so "   " is rejected but " 0601 " is passed on with
            // its spaces intact.
            if (phone == null || phone.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le numéro de téléphone est requis"));
            }

            if (password == null || password.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le mot de passe est requis"));
            }

            // A missing flag counts as true: null gives true, TRUE gives true, and only an
            // explicit false gives false.
            boolean preferRemote =
                    request.getPreferRemote() == null || Boolean.TRUE.equals(request.getPreferRemote());

            // The service decides the final status and body for both success and credential
            // failures.
            return completedInitialDatasService.getCompletedInitialDatasByPhoneAndPassword(
                    phone,
                    password,
                    licenceKey,
                    preferRemote
            );
        } catch (Exception e) {
            // The full stack trace goes to the log, while the client sees only e.getMessage(). A
            // null message makes the body end with the text "null".
            logger.error("Erreur lors de la récupération de CompletedInitialDatas", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des données: " + e.getMessage()));
        }
    }

    // Route pour renvoyer une nouvelle licence
    @PostMapping("/resend-licence")
    public ResponseEntity<?> resendLicence(@RequestBody ConnexionRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            String phone = request.getPhone();
            String password = request.getPassword();

            if (phone == null || phone.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le numéro de téléphone est requis"));
            }

            if (password == null || password.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le mot de passe est requis"));
            }

            // Unlike /completed, this route needs only phone and password and takes no licence key
            // or preferRemote flag.
            return completedInitialDatasService.resendLicence(phone, password);
        } catch (Exception e) {
            logger.error("Erreur lors de la récupération de CompletedInitialDatas", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des données: " + e.getMessage()));
        }
    
    }
    /**
     * Starts the reset flow and needs only a phone number. The code it triggers is later checked
     * by /reset-password.
     */
    @PostMapping("/get-code-reset-pass")
    public ResponseEntity<?>  resetPass(@RequestBody GetCodeResetPassRequest request)  {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            String phone = request.getPhone();

            if (phone == null || phone.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le numéro de téléphone est requis"));
            }

            return completedInitialDatasService.getResetCode(phone);
        } catch (Exception e) {
            logger.error("Erreur lors de la récupération de CompletedInitialDatas", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des données: " + e.getMessage()));
        }
    }
   
    // Route pour réinitialiser le mot de passe avec le code de vérification
    @PostMapping("/reset-password")
    public ResponseEntity<?> resetPassword(@RequestBody ResetPasswordRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            String phone = request.getPhone();
            String code = request.getCode();
            String newPassword = request.getNewPassword();

            // Fields are checked as phone, then code, then new password, and the first blank one
            // decides the error message.
            if (phone == null || phone.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le numéro de téléphone est requis"));
            }

            if (code == null || code.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le code de vérification est requis"));
            }

            if (newPassword == null || newPassword.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le nouveau mot de passe est requis"));
            }

            // Code validation and the password update are both left to the service, including
            // whether an expired or wrong code gives an error response.
            return completedInitialDatasService.validateResetCodeAndUpdatePassword(phone, code, newPassword);
        } catch (Exception e) {
            logger.error("Erreur lors de la réinitialisation du mot de passe", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la réinitialisation du mot de passe: " + e.getMessage()));
        }
    }

    @PostMapping("/sync-local-context")
    public ResponseEntity<?> syncLocalContext(@RequestBody SyncLocalContextRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            // All three identifiers must be non-blank before the authorization check runs, so a
            // missing id gives 400 rather than an authorization failure.
            if (request.getUserId() == null || request.getUserId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'utilisateur est requis"));
            }
            if (request.getAbonnementId() == null || request.getAbonnementId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'abonnement est requis"));
            }
            if (request.getStructureId() == null || request.getStructureId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // L'utilisateur (celui du jeton s'il y en a un) doit être rattaché à la structure.
            apiAuthorizationService.requireLinked(request.getUserId(), request.getStructureId());

            // This return comes after requireLinked, so an unlinked user still fails even when
            // nothing would be stored.
            if (syncLocalContextRepository == null) {
                return ResponseEntity.ok().build();
            }

            try {
                // The context is a single row with the fixed id CURRENT. It is loaded if present,
                // otherwise created, so each call replaces the previous user, subscription and
                // structure.
                SyncLocalContext ctx = syncLocalContextRepository.findById("CURRENT").orElseGet(() -> {
                    SyncLocalContext c = new SyncLocalContext();
                    c.setId("CURRENT");
                    return c;
                });
                ctx.setUserId(request.getUserId());
                ctx.setAbonnementId(request.getAbonnementId());
                // This is where a non-UUID structure id throws IllegalArgumentException. The two
                // setters above have already run on ctx, but save is skipped.
                ctx.setStructureId(UUID.fromString(request.getStructureId()));
                // The current time here uses the system default offset, unlike the UTC value from
                // /server-time.
                ctx.setUpdatedAt(OffsetDateTime.now());
                syncLocalContextRepository.save(ctx);
            } catch (IllegalArgumentException ignored) {
                // identifiant de structure non UUID : le contexte n'est pas enregistré
            }

            // The answer is 200 with an empty body both when the context was saved and when a bad
            // structure id skipped the save, so callers cannot tell the two cases apart.
            return ResponseEntity.ok().build();
        } catch (MultiStructureException e) {
            // MultiStructureException is rethrown so that the generic handler below does not turn
            // it into a 500 with a ReponseError body. It leaves the method and goes to Spring's
            // own exception handling.
            throw e;
        } catch (Exception e) {
            // Any other failure, including one raised by requireLinked or the repository, is
            // logged and returned as a 500 with the exception message.
            logger.error("Erreur lors de la synchronisation du contexte local", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la synchronisation du contexte local: " + e.getMessage()));
        }
    }
}
