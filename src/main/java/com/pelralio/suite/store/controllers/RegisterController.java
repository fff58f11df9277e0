package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.config.security.api.ApiPublic;
import com.pelralio.suite.store.dto.ConnexionRequest;
import com.pelralio.suite.store.dto.RegisterPayloadRequest;
import com.pelralio.suite.store.dto.ResendLicenceEmailRequest;
import com.pelralio.suite.store.services.RegistrationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@ApiPublic
@RestController
@RequestMapping("/api/register")
@CrossOrigin(origins = "*")
public class RegisterController {

    @Autowired
    private RegistrationService registrationService;

    /**
     * Finalise l'enregistrement (JSON).
     */
    @PostMapping("/complete")
    public ResponseEntity<?> completeRegistration(@RequestBody RegisterPayloadRequest payload) {
        // The payload is passed through without any check here. Status and body come entirely from
        // the service.
        return registrationService.completeRegistration(payload);
    }

    /**
     * Valide le paiement et déclenche l'activation définitive du compte.
     */
    @PostMapping("/confirm-payment")
    public ResponseEntity<?> confirmPaymentAndActivate(@RequestParam(name = "paymentHistoryId") String paymentHistoryId) {
        // paymentHistoryId is required, so a request without it is rejected with 400 before this
        // method runs.
        return registrationService.confirmPaymentAndActivate(paymentHistoryId);
    }

    /**
     * Valide une licence existante et crée un compte admin lié à cette licence.
     *
     * @param request objet contenant licenceKey, phone et password
     */
    @PostMapping("/validate-licence-and-create-account")
    public ResponseEntity<?> validateLicenceAndCreateAccount(@RequestBody ConnexionRequest request) {
        // Only null is rejected, so empty strings reach the service. The 400 here has an empty
        // body, unlike the ReponseError bodies used elsewhere.
        if (request == null || request.getLicenceKey() == null || request.getPhone() == null || request.getPassword() == null) {
            return ResponseEntity.badRequest().build();
        }
        return registrationService.validateLicenceAndCreateAccount(request.getLicenceKey(), request.getPhone(), request.getPassword());
    }

    /**
     * Permet à un utilisateur de renvoyer une licence existante par email.
     *
     * @param request objet contenant phone, password et email à utiliser pour l'envoi
     */
    @PostMapping("/resend-licence-email")
    public ResponseEntity<?> resendLicenceByEmail(@RequestBody ResendLicenceEmailRequest request) {
        // email is required in addition to phone and password, because it is the address the
        // licence is sent to.
        if (request == null || request.getPhone() == null || request.getPassword() == null || request.getEmail() == null) {
            return ResponseEntity.badRequest().build();
        }
        return registrationService.resendLicenceByEmail(request.getPhone(), request.getPassword(), request.getEmail());
    }

    /**
     * Permet à un utilisateur de renvoyer une licence existante par WhatsApp.
     *
     * @param request objet contenant phone et password
     */
    @PostMapping("/resend-licence-whatsapp")
    public ResponseEntity<?> resendLicenceByWhatsApp(@RequestBody ConnexionRequest request) {
        // Same request type as licence validation, but licenceKey is not required here. Only phone
        // and password are checked.
        if (request == null || request.getPhone() == null || request.getPassword() == null) {
            return ResponseEntity.badRequest().build();
        }
        return registrationService.resendLicenceByWhatsApp(request.getPhone(), request.getPassword());
    }

}
