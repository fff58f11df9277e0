/*
 * Runs the local-partner lifecycle. A public registration becomes a PENDING_REVIEW partner, and
 * the admin is notified. Activation checks a key through the activation-key service, creates the
 * partner's admin account, sets the partner ACTIVE, and then consumes the key. Password reset
 * issues a one-day code through the same key service and checks it for the same partner. Public
 * lookups return only ACTIVE, non-deleted partners as slim DTOs. Registration attempts are counted
 * per email in a map held in memory by this instance.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.LocalPartnerActivateRequest;
import com.pelralio.suite.store.dto.LocalPartnerPublicDto;
import com.pelralio.suite.store.dto.LocalPartnerRegisterRequest;
import com.pelralio.suite.store.dto.LocalPartnerResetPasswordCodeRequest;
import com.pelralio.suite.store.dto.LocalPartnerResetPasswordRequest;
import com.pelralio.suite.store.dto.LocalPartnerZoneCoverage;
import com.pelralio.suite.store.models.AdminAccount;
import com.pelralio.suite.store.models.LocalPartner;
import com.pelralio.suite.store.models.LocalPartnerActivationKey;
import com.pelralio.suite.store.models.enums.LocalPartnerStatus;
import com.pelralio.suite.store.repositories.AdminAccountRepository;
import com.pelralio.suite.store.repositories.LocalPartnerRepository;
import com.pelralio.suite.store.services.LocalPartnerActivationKeyService;
import com.pelralio.suite.store.services.LocalPartnerService;
import com.pelralio.suite.store.services.NotificationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LocalPartnerServiceImpl implements LocalPartnerService {

    private final LocalPartnerRepository localPartnerRepository;
    private final AdminAccountRepository adminAccountRepository;
    private final LocalPartnerActivationKeyService activationKeyService;
    private final NotificationService notificationService;
    private final PasswordEncoder passwordEncoder;
    /**
     * Attempt counters keyed by trimmed, lowercased email. They live only in memory in this
     * instance.
     */
    private final ConcurrentHashMap<String, AtomicInteger> registerAttemptsByEmail = new ConcurrentHashMap<>();

    /**
     * Defaults to empty. In that case every admin notification email in this class is skipped.
     */
    @Value("${local-partner.admin-notification-email:}")
    private String adminNotificationEmail;

    public LocalPartnerServiceImpl(LocalPartnerRepository localPartnerRepository,
                                   AdminAccountRepository adminAccountRepository,
                                   LocalPartnerActivationKeyService activationKeyService,
                                   NotificationService notificationService,
                                   PasswordEncoder passwordEncoder) {
        this.localPartnerRepository = localPartnerRepository;
        this.adminAccountRepository = adminAccountRepository;
        this.activationKeyService = activationKeyService;
        this.notificationService = notificationService;
        this.passwordEncoder = passwordEncoder;
    }

    @Override
    @Transactional
    public LocalPartner submitRegistration(LocalPartnerRegisterRequest request) {
        // Validation runs before the rate limit, so malformed requests are not counted. Requests
        // later rejected as duplicates are counted.
        validateRegisterRequest(request);
        enforceRateLimit(request.getEmail());

        // PENDING_REVIEW and ACTIVE block a new request; an email with another status can apply
        // again.
        if (localPartnerRepository.existsByEmailIgnoreCaseAndStatutAndDeleteAtIsNull(
                request.getEmail().trim(), LocalPartnerStatus.PENDING_REVIEW)
                || localPartnerRepository.existsByEmailIgnoreCaseAndStatutAndDeleteAtIsNull(
                request.getEmail().trim(), LocalPartnerStatus.ACTIVE)) {
            throw new IllegalArgumentException("Une demande est déjà en cours pour cet email.");
        }

        // Exactly one zone is built. The country is upper-cased like pays, and the city is added
        // only when it is non-blank.
        List<LocalPartnerZoneCoverage> zones = new ArrayList<>();
        LocalPartnerZoneCoverage zone = new LocalPartnerZoneCoverage();
        zone.setCountry(request.getPays().trim().toUpperCase(Locale.ROOT));
        if (request.getVille() != null && !request.getVille().isBlank()) {
            zone.getCities().add(request.getVille().trim());
        }
        zones.add(zone);

        // The code is a temporary "PENDING-<millis>" value. The email is stored lowercased, while
        // the duplicate check above matches case-insensitively. The discount rate starts at 0.
        LocalPartner partner = LocalPartner.builder()
                .code("PENDING-" + System.currentTimeMillis())
                .raisonSociale(request.getRaisonSociale().trim())
                .nomCommercial(trimOrNull(request.getNomCommercial()))
                .email(request.getEmail().trim().toLowerCase(Locale.ROOT))
                .telephone(request.getTelephone().trim())
                .pays(request.getPays().trim().toUpperCase(Locale.ROOT))
                .ville(trimOrNull(request.getVille()))
                .adresse(trimOrNull(request.getAdresse()))
                .description(trimOrNull(request.getDescription()))
                .zonesCouvertes(zones)
                .statut(LocalPartnerStatus.PENDING_REVIEW)
                .tauxRistourne(0d)
                .build();
        // Keeps the returned instance so the notification and the caller see the saved state,
        // including any generated id.
        partner = localPartnerRepository.save(partner);

        notifyAdminNewApplication(partner);
        return partner;
    }

    @Override
    public List<LocalPartnerPublicDto> findActivePublic(String country, String city, String q) {
        // All filtering happens in the repository query. Each result is reduced to the five public
        // fields in toPublicDto.
        return localPartnerRepository.findActivePartners(country, city, q).stream()
                .map(this::toPublicDto)
                .toList();
    }

    @Override
    public Optional<LocalPartnerPublicDto> findActiveByCode(String code) {
        if (code == null || code.isBlank()) {
            return Optional.empty();
        }
        // Deleted partners are excluded by the query and non-ACTIVE ones by the filter. Both give
        // empty, just like an unknown code.
        return localPartnerRepository.findByCodeIgnoreCaseAndDeleteAtIsNull(code.trim())
                .filter(p -> p.getStatut() == LocalPartnerStatus.ACTIVE)
                .map(this::toPublicDto);
    }

    @Override
    public Optional<LocalPartner> findById(String id) {
        // Returns the partner whatever its status. Only deleted partners are excluded.
        return localPartnerRepository.findByIdAndDeleteAtIsNull(id);
    }

    @Override
    public boolean isActivePartner(String partnerId) {
        if (partnerId == null || partnerId.isBlank()) {
            return false;
        }
        return localPartnerRepository.findByIdAndDeleteAtIsNull(partnerId)
                .filter(p -> p.getStatut() == LocalPartnerStatus.ACTIVE)
                .isPresent();
    }

    @Override
    @Transactional
    public void activatePartnerAccount(LocalPartnerActivateRequest request) {
        // All input checks run before the key lookup. The password needs 8 characters and is not
        // trimmed. The username is trimmed later, before use.
        if (request.getActivationKey() == null || request.getActivationKey().isBlank()) {
            throw new IllegalArgumentException("Clé d'activation requise.");
        }
        if (request.getUsername() == null || request.getUsername().isBlank()) {
            throw new IllegalArgumentException("Identifiant requis.");
        }
        if (request.getPassword() == null || request.getPassword().length() < 8) {
            throw new IllegalArgumentException("Mot de passe requis (8 caractères minimum).");
        }
        if (request.getSecretKey() == null || request.getSecretKey().isBlank()) {
            throw new IllegalArgumentException("Clé secrète requise.");
        }

        // Throws if no live key matches. The key is not consumed until the account is created.
        LocalPartnerActivationKey key = activationKeyService.validateRawKey(request.getActivationKey());
        LocalPartner partner = localPartnerRepository.findByIdAndDeleteAtIsNull(key.getLocalPartnerId())
                .orElseThrow(() -> new IllegalArgumentException("Prestataire introuvable."));
        // A partner awaiting activation, or an active one that has no admin account yet, can
        // create its admin account here.
        if (partner.getStatut() != LocalPartnerStatus.APPROVED_PENDING_ACTIVATION
                && (partner.getStatut() != LocalPartnerStatus.ACTIVE
                || adminAccountRepository.findFirstByLocalPartnerId(partner.getId()).isPresent())) {
            // Reached for every status other than APPROVED_PENDING_ACTIVATION, except ACTIVE
            // without an admin account. An ACTIVE partner that already has one is rejected here.
            throw new IllegalStateException("Ce prestataire ne peut pas être activé.");
        }

        // Uniqueness is checked against the trimmed username, ignoring case.
        if (adminAccountRepository.findByUsernameIgnoreCase(request.getUsername().trim()).isPresent()) {
            throw new IllegalArgumentException("Cet identifiant est déjà utilisé.");
        }

        AdminAccount admin = new AdminAccount();
        admin.setUsername(request.getUsername().trim());
        admin.setPasswordHash(passwordEncoder.encode(request.getPassword()));
        // The secret key is hashed as typed, without trimming.
        admin.setSecretKeyHash(passwordEncoder.encode(request.getSecretKey()));
        admin.setLocalPartnerId(partner.getId());
        admin.setViewPartnerClients(true);
        admin.setViewPartnerPayments(true);
        admin.setViewPartnerCommissions(true);
        admin.setManagePartnerPromoCodes(true);
        // Reassigned so the saved account's id can be linked to the partner.
        admin = adminAccountRepository.save(admin);

        // The admin is saved first because its id is needed here. The key is marked used last, so
        // any earlier failure rolls back before it is consumed.
        partner.setAdminAccountId(admin.getId());
        partner.setStatut(LocalPartnerStatus.ACTIVE);
        localPartnerRepository.save(partner);
        activationKeyService.markUsed(key);

        // Sent only after all saves and only when an admin address is configured.
        if (adminNotificationEmail != null && !adminNotificationEmail.isBlank()) {
            notificationService.sendEmail(
                    adminNotificationEmail,
                    "Prestataire activé — " + partner.displayName(),
                    "Le prestataire " + partner.displayName() + " (" + partner.getCode() + ") a activé son compte.");
        }
    }

    @Override
    @Transactional
    public void sendPasswordResetCode(LocalPartnerResetPasswordCodeRequest request) {
        if (request == null || request.getEmail() == null || request.getEmail().isBlank()) {
            throw new IllegalArgumentException("Email requis.");
        }
        String email = request.getEmail().trim().toLowerCase(Locale.ROOT);
        LocalPartner partner = localPartnerRepository.findByEmailIgnoreCaseAndDeleteAtIsNull(email).orElse(null);
        // An unknown or inactive email returns without error, so the caller sees the same outcome
        // as for a valid one.
        if (partner == null || partner.getStatut() != LocalPartnerStatus.ACTIVE) {
            return;
        }
        if (adminAccountRepository.findFirstByLocalPartnerId(partner.getId()).isEmpty()) {
            return;
        }
        // No admin id is recorded. A validity of 1 gives the 24 hours stated in the message. The
        // code comes from the same six-character pool as activation keys.
        String code = activationKeyService.generateAndStore(partner.getId(), null, 1);
        String body = "Réinitialisation du mot de passe partenaire Boutika\n\n"
                + "Code de réinitialisation : " + code + "\n"
                + "Validité : 24 h\n\n"
                + "Utilisez ce code sur la page de réinitialisation pour définir un nouveau mot de passe.";
        // The email is sent first, and a failure here propagates. Only the WhatsApp step below is
        // allowed to fail quietly.
        notificationService.sendEmail(partner.getEmail(), "Code de réinitialisation partenaire", body);
        try {
            notificationService.sendResetCodeWhatsApp(partner.getTelephone(), code);
        } catch (Exception ignored) {
            // WhatsApp delivery is best-effort; the email has already been sent.
        }
    }

    @Override
    @Transactional
    public void resetPartnerPassword(LocalPartnerResetPasswordRequest request) {
        if (request == null || request.getEmail() == null || request.getEmail().isBlank()) {
            throw new IllegalArgumentException("Email requis.");
        }
        if (request.getResetCode() == null || request.getResetCode().isBlank()) {
            throw new IllegalArgumentException("Code de réinitialisation requis.");
        }
        if (request.getNewPassword() == null || request.getNewPassword().length() < 8) {
            throw new IllegalArgumentException("Nouveau mot de passe requis (8 caractères minimum).");
        }

        String email = request.getEmail().trim().toLowerCase(Locale.ROOT);
        LocalPartner partner = localPartnerRepository.findByEmailIgnoreCaseAndDeleteAtIsNull(email)
                .orElseThrow(() -> new IllegalArgumentException("Aucun partenaire trouvé avec cet email."));
        if (partner.getStatut() != LocalPartnerStatus.ACTIVE) {
            throw new IllegalStateException("Ce compte partenaire n'est pas encore actif.");
        }

        LocalPartnerActivationKey key = activationKeyService.validateRawKey(request.getResetCode());
        // validateRawKey returns the first live key that matches among all partners. A code
        // belonging to another partner is rejected here.
        if (!partner.getId().equals(key.getLocalPartnerId())) {
            throw new IllegalArgumentException("Code de réinitialisation invalide.");
        }

        AdminAccount admin = adminAccountRepository.findFirstByLocalPartnerId(partner.getId())
                .orElseThrow(() -> new IllegalStateException("Compte partenaire introuvable."));
        // Only the password hash changes. The secret key hash is left as it is.
        admin.setPasswordHash(passwordEncoder.encode(request.getNewPassword()));
        adminAccountRepository.save(admin);
        // Consumes the code so it cannot be used a second time.
        activationKeyService.markUsed(key);
    }

    @Override
    public String generatePartnerCode(LocalPartner partner) {
        String base;
        // Example: ville "Paris" gives "PAR". Ville "St-Louis" gives "ST-", then "ST" once
        // non-alphanumerics are stripped. A ville shorter than 3 characters falls back to the
        // first two letters of pays, such as "CM".
        if (partner.getVille() != null && partner.getVille().length() >= 3) {
            base = partner.getVille().substring(0, 3).toUpperCase(Locale.ROOT)
                    .replaceAll("[^A-Z0-9]", "");
        } else if (partner.getPays() != null && partner.getPays().length() >= 2) {
            base = partner.getPays().substring(0, 2).toUpperCase(Locale.ROOT);
        } else {
            base = "PTR";
        }
        // Catches a ville whose first three characters are all stripped, such as accented letters
        // or punctuation.
        if (base.isBlank()) {
            base = "PTR";
        }
        int seq = 1;
        String code;
        do {
            // Tries PAR-01, then PAR-02 and so on. From 100 upward the number simply grows to
            // three digits.
            code = base + "-" + String.format("%02d", seq++);
        } while (localPartnerRepository.existsByCodeIgnoreCaseAndDeleteAtIsNull(code));
        return code;
    }

    /**
     * Only id, code, display name, city and country are exposed. Contact details stay internal.
     */
    private LocalPartnerPublicDto toPublicDto(LocalPartner p) {
        return LocalPartnerPublicDto.builder()
                .id(p.getId())
                .code(p.getCode())
                .displayName(p.displayName())
                .ville(p.getVille())
                .pays(p.getPays())
                .build();
    }

    private void validateRegisterRequest(LocalPartnerRegisterRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("Demande invalide.");
        }
        if (request.getRaisonSociale() == null || request.getRaisonSociale().isBlank()) {
            throw new IllegalArgumentException("Raison sociale requise.");
        }
        if (request.getEmail() == null || !request.getEmail().matches("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")) {
            throw new IllegalArgumentException("Email invalide.");
        }
        // An optional "+" followed by 8 to 15 digits with no spaces. "+237699000000" passes, while
        // "699 00 00 00" fails.
        if (request.getTelephone() == null || !request.getTelephone().matches("^\\+?[0-9]{8,15}$")) {
            throw new IllegalArgumentException("Téléphone invalide.");
        }
        if (request.getPays() == null || request.getPays().isBlank()) {
            throw new IllegalArgumentException("Pays requis.");
        }
        // A null acceptance counts as refused.
        if (!Boolean.TRUE.equals(request.getAcceptCgu())) {
            throw new IllegalArgumentException("Vous devez accepter les conditions.");
        }
    }

    private void enforceRateLimit(String email) {
        String key = email == null ? "unknown" : email.trim().toLowerCase(Locale.ROOT);
        AtomicInteger counter = registerAttemptsByEmail.computeIfAbsent(key, k -> new AtomicInteger(0));
        // The counter is incremented before the check, so the fourth attempt for the same email
        // and every later one is refused.
        if (counter.incrementAndGet() > 3) {
            throw new IllegalStateException("Trop de demandes. Réessayez plus tard.");
        }
    }

    private void notifyAdminNewApplication(LocalPartner partner) {
        if (adminNotificationEmail == null || adminNotificationEmail.isBlank()) {
            return;
        }
        // A missing city is shown as "—" in the message.
        notificationService.sendEmail(
                adminNotificationEmail,
                "Nouvelle candidature prestataire — " + partner.getRaisonSociale(),
                "Une nouvelle candidature prestataire a été soumise.\n\n"
                        + "Raison sociale : " + partner.getRaisonSociale() + "\n"
                        + "Email : " + partner.getEmail() + "\n"
                        + "Téléphone : " + partner.getTelephone() + "\n"
                        + "Pays/Ville : " + partner.getPays() + " / " + (partner.getVille() != null ? partner.getVille() : "—") + "\n\n"
                        + "Consultez la console admin pour valider.");
    }

    /**
     * Blank or null becomes null, and anything else is trimmed.
     */
    private static String trimOrNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }
}
