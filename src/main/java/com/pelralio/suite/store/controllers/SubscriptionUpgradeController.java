package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.dto.UpgradeSubscriptionRequest;
import com.pelralio.suite.store.services.SubscriptionUpgradeService;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller pour upgrader l'abonnement d'un backoffice
 */
@RestController
@RequestMapping("/api/subscription/upgrade")
@CrossOrigin(origins = "*")
public class SubscriptionUpgradeController {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(SubscriptionUpgradeController.class);

    @Autowired
    private SubscriptionUpgradeService subscriptionUpgradeService;

    @PostMapping("/initiate")
    public ResponseEntity<?> initiateUpgrade(@RequestBody UpgradeSubscriptionRequest request) {
        return subscriptionUpgradeService.initiateUpgrade(request);
    }

    @GetMapping("/check/{paymentReference}")
    public ResponseEntity<?> checkUpgradeStatus(@PathVariable String paymentReference) {
        return subscriptionUpgradeService.confirmPaymentAndActivate(paymentReference);
    }
}
