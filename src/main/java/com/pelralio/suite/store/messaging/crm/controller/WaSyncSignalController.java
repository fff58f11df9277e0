/*
 * Handles one GET that checks the structureId, passes it to WaSyncSignalService.read and returns
 * the result with 200 OK. Bad input and failures come back as a ReponseError body instead.
 */
package com.pelralio.suite.store.messaging.crm.controller;

import com.pelralio.suite.store.messaging.crm.service.WaSyncSignalService;
import com.pelralio.suite.store.models.response.ReponseError;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoint léger de « version de rafraîchissement » du CRM WhatsApp : l'UI
 * recharge la liste des discussions uniquement quand la version change.
 */
@RestController
@RequestMapping("/api/crm-whatsapp")
@CrossOrigin(origins = "*")
@Profile({"dev", "prod", "migration"})
@RequiredArgsConstructor
public class WaSyncSignalController {

    private final WaSyncSignalService waSyncSignalService;

    @GetMapping("/sync-signal")
    public ResponseEntity<?> syncSignal(@RequestParam String structureId) {
        try {
            // A missing structureId is already rejected by Spring, since @RequestParam is required
            // by default. This check also catches a present but blank value, such as
            // "structureId=" or only spaces, and answers 400.
            if (structureId == null || structureId.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "structureId requis"));
            }
            var signal = waSyncSignalService.read(structureId);
            return ResponseEntity.ok(signal);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }
}
