/*
 * Implements the admin partner workflow on top of the partner repository. It delegates code
 * generation to LocalPartnerService, key creation to the activation key service and messages to
 * NotificationService. Every operation loads through getById, which skips soft-deleted rows and
 * throws IllegalArgumentException otherwise. Only approve and resendActivationKey check the
 * current status; reject, suspend and reactivate set their status from any state.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.models.LocalPartner;
import com.pelralio.suite.store.models.enums.LocalPartnerStatus;
import com.pelralio.suite.store.repositories.LocalPartnerRepository;
import com.pelralio.suite.store.services.LocalPartnerActivationKeyService;
import com.pelralio.suite.store.services.LocalPartnerService;
import com.pelralio.suite.store.services.NotificationService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class AdminLocalPartnerServiceImpl implements AdminLocalPartnerService {

    private final LocalPartnerRepository localPartnerRepository;
    private final LocalPartnerService localPartnerService;
    private final LocalPartnerActivationKeyService activationKeyService;
    private final NotificationService notificationService;

    @Override
    public Page<LocalPartner> listByTab(String tab, String q, String country, String city, Pageable pageable) {
        // A null or unrecognised tab falls back to PENDING_REVIEW, so the default listing is the
        // review queue.
        LocalPartnerStatus statut = mapTab(tab);
        return localPartnerRepository.searchByStatut(statut, q, country, city, pageable);
    }

    @Override
    public List<String> listCountries() {
        return localPartnerRepository.findDistinctPays();
    }

    @Override
    public List<String> listCities() {
        return localPartnerRepository.findDistinctVilles();
    }

    @Override
    public LocalPartner getById(String id) {
        return localPartnerRepository.findByIdAndDeleteAtIsNull(id)
                .orElseThrow(() -> new IllegalArgumentException("Prestataire introuvable."));
    }

    @Override
    @Transactional
    public LocalPartner approve(String id, String adminId, Double tauxRistourne, int keyValidityDays) {
        LocalPartner partner = getById(id);
        if (partner.getStatut() != LocalPartnerStatus.PENDING_REVIEW
                && partner.getStatut() != LocalPartnerStatus.REJECTED) {
            throw new IllegalStateException("Cette candidature ne peut pas être approuvée.");
        }
        // Codes starting with "PENDING-" are replaced by a generated code; a partner that already
        // has any other code keeps it.
        if (partner.getCode().startsWith("PENDING-")) {
            partner.setCode(localPartnerService.generatePartnerCode(partner));
        }
        // A null rate leaves the stored rate unchanged.
        if (tauxRistourne != null) {
            partner.setTauxRistourne(tauxRistourne);
        }
        partner.setStatut(LocalPartnerStatus.APPROVED_PENDING_ACTIVATION);
        // This clears any earlier rejection reason when a rejected application is approved.
        partner.setMotifRejet(null);
        // The saved instance is used from here on, so the email carries the code set above.
        partner = localPartnerRepository.save(partner);

        // The raw key is only handed to the notifications and is not returned, whereas
        // resendActivationKey returns it.
        String rawKey = activationKeyService.generateAndStore(partner.getId(), adminId, keyValidityDays);
        sendApprovalNotifications(partner, rawKey);
        return partner;
    }

    @Override
    @Transactional
    public LocalPartner reject(String id, String motif) {
        LocalPartner partner = getById(id);
        partner.setStatut(LocalPartnerStatus.REJECTED);
        partner.setMotifRejet(motif);
        partner = localPartnerRepository.save(partner);
        // The reason line is appended only when motif has text; "incomplete file" adds a blank
        // line, then "Motif : incomplete file".
        notificationService.sendEmail(partner.getEmail(), "Demande prestataire Duka360 — refusée",
                "Votre demande de partenariat a été refusée."
                        + (motif != null && !motif.isBlank() ? "\n\nMotif : " + motif : ""));
        return partner;
    }

    @Override
    @Transactional
    public LocalPartner suspend(String id) {
        LocalPartner partner = getById(id);
        partner.setStatut(LocalPartnerStatus.SUSPENDED);
        return localPartnerRepository.save(partner);
    }

    @Override
    @Transactional
    public LocalPartner reactivate(String id) {
        LocalPartner partner = getById(id);
        partner.setStatut(LocalPartnerStatus.ACTIVE);
        return localPartnerRepository.save(partner);
    }

    @Override
    @Transactional
    public String resendActivationKey(String id, String adminId, int keyValidityDays) {
        LocalPartner partner = getById(id);
        // Resending is allowed only while the partner awaits activation. Each call generates and
        // stores a new key through generateAndStore.
        if (partner.getStatut() != LocalPartnerStatus.APPROVED_PENDING_ACTIVATION) {
            throw new IllegalStateException("Aucune clé à renvoyer pour ce statut.");
        }
        String rawKey = activationKeyService.generateAndStore(partner.getId(), adminId, keyValidityDays);
        sendApprovalNotifications(partner, rawKey);
        return rawKey;
    }

    @Override
    @Transactional
    public LocalPartner update(String id, LocalPartner form) {
        LocalPartner partner = getById(id);
        // The update is patch-style: a null field in form keeps the stored value, so none of these
        // six fields can be cleared through this method.
        if (form.getNomCommercial() != null) {
            partner.setNomCommercial(form.getNomCommercial());
        }
        if (form.getTauxRistourne() != null) {
            partner.setTauxRistourne(form.getTauxRistourne());
        }
        if (form.getVille() != null) {
            partner.setVille(form.getVille());
        }
        if (form.getAdresse() != null) {
            partner.setAdresse(form.getAdresse());
        }
        if (form.getDescription() != null) {
            partner.setDescription(form.getDescription());
        }
        if (form.getZonesCouvertes() != null) {
            partner.setZonesCouvertes(form.getZonesCouvertes());
        }
        return localPartnerRepository.save(partner);
    }

    private void sendApprovalNotifications(LocalPartner partner, String rawKey) {
        String body = "Votre candidature prestataire Duka360 a été approuvée.\n\n"
                + "Code partenaire : " + partner.getCode() + "\n"
                + "Clé d'activation : " + rawKey + "\n\n"
                + "Activez votre compte sur le portail partenaire avec cette clé.";
        notificationService.sendEmail(partner.getEmail(), "Activation prestataire Duka360", body);
        // Any exception from the WhatsApp message is swallowed, so it cannot abort approve or
        // resendActivationKey. The email above is sent without this guard.
        try {
            notificationService.sendLicenceKeyWhatsApp(partner.getTelephone(), partner.displayName(), rawKey, "Duka360 Partenaire");
        } catch (Exception ignored) {
        }
    }

    private static LocalPartnerStatus mapTab(String tab) {
        if (tab == null) {
            return LocalPartnerStatus.PENDING_REVIEW;
        }
        // Matching ignores case, so "Approved" and "approved" select the same status.
        return switch (tab.toLowerCase()) {
            case "active" -> LocalPartnerStatus.ACTIVE;
            case "approved" -> LocalPartnerStatus.APPROVED_PENDING_ACTIVATION;
            case "suspended" -> LocalPartnerStatus.SUSPENDED;
            case "rejected" -> LocalPartnerStatus.REJECTED;
            default -> LocalPartnerStatus.PENDING_REVIEW;
        };
    }
}
