/*
 * Serves update configuration over REST under /api/update-config, registered only when the dev,
 * prod or migration profile is active and open to any origin. The save endpoint is switched off:
 * it accepts a body but never calls the service, and it always answers 410 Gone with a
 * ReponseError. Reads go through UpdateConfigService. get-update returns its two-row query result
 * and maps exceptions to 400, 404 or 500. sync-pull returns its replica export with no local
 * handling.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.UpdateConfig;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.UpdateConfigService;

import jakarta.persistence.EntityNotFoundException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/update-config")
@CrossOrigin(origins = "*")
@Profile({ "dev", "prod", "migration" })
@Slf4j
public class RemoteUpdateConfigController {

    // Field-injected by Spring and shared by both GET endpoints; the disabled POST never uses it.
    @Autowired
    private UpdateConfigService updateConfigService;

    /**
     * Désactivé : POST retourne 410 Gone.
     * La publication passe par l&apos;admin DUKA uniquement.
     */
    @PostMapping("/save-update-config")
    public ResponseEntity<?> createUpdateConfig(@RequestBody UpdateConfig updateConfig) {
        // The bound updateConfig is ignored, so nothing is stored whatever the payload is, and the
        // caller gets 410 with a message pointing elsewhere.
        log.info("================ SAVE UPDATE LEGACY DESACTIVE ================");
        return ResponseEntity.status(HttpStatus.GONE).body(
                new ReponseError(HttpStatus.GONE, "Publication Jenkins desactivee. Utiliser l'admin DUKA pour publier une release."));
    }

    @GetMapping("/get-update")
    public ResponseEntity<?> getUpdate() {
        try {
            log.info("================ CONNEXION ETABLIE GET-UPDATE (remote) ================");
            // IllegalArgumentException and EntityNotFoundException each get their own status. Any
            // other exception falls to the final catch, which must stay last, and becomes a 500
            // whose message is fixed text followed by the exception message.
            return ResponseEntity.ok(updateConfigService.findTop2ByIsNewUpdateOrderByCreateAtDesc());
        } catch (IllegalArgumentException e) {
            // BAD_REQUEST - Erreur de paramètre ou donnée invalide
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            // NOT_FOUND - Configuration non trouvée
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            // INTERNAL_SERVER_ERROR - Erreur serveur
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la recuperation de la configuration de mise a jour " + e.getMessage()));
        }
    }

    @GetMapping("/sync-pull")
    public ResponseEntity<?> syncPull() {
        // There is no try block, so a failure in the export propagates out of the controller
        // instead of being turned into a ReponseError.
        log.info("================ CONNEXION ETABLIE SYNC-PULL (remote) ================");
        return ResponseEntity.ok(updateConfigService.exportAllForReplicaPull());
    }
}
