package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.RegisterPayloadRequest;

import org.springframework.http.ResponseEntity;

/**
 * Service d'orchestration de l'inscription et de l'activation.
 */
public interface RegistrationService {

    /**
     * Valide une licence.
     */
    ResponseEntity<?> validateLicence(String licence);

    /**
     * Étape 1 de l'inscription: traite la demande d'inscription.
     */
    ResponseEntity<?> completeRegistration(RegisterPayloadRequest req);

    /**
     * Étape 2: confirme le paiement et active le compte.
     */
    ResponseEntity<?> confirmPaymentAndActivate(String transactionId);

    /**
     * Force l'activation et le provisionnement (administration).
     */
    ResponseEntity<?> adminForceSucceededAndProvision(String identifier);

    /**
     * Valide une licence et crée le compte utilisateur associé.
     */
    ResponseEntity<?> validateLicenceAndCreateAccount(String licence, String email, String nom);

    /**
     * Renvoie la licence par email.
     */
    ResponseEntity<?> resendLicenceByEmail(String licence, String email, String telephone);

    /**
     * Renvoie la licence par WhatsApp.
     */
    ResponseEntity<?> resendLicenceByWhatsApp(String licence, String telephone);

}
