/*
 * Administers registration promo codes: searching active and soft-deleted codes, looking one up,
 * listing its subscription usages, and creating, updating, soft-deleting and restoring codes.
 * Create and update first run validateForm and only then applyForm, which copies the form onto the
 * entity in normalized form. Deletion is a timestamp in deleteAt rather than a row removal, and
 * the state of that field decides whether update, softDelete and restore act. Codes must be
 * unique, ignoring case, among codes whose deleteAt is null; both validation and restore enforce
 * this.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.models.RegistrationPromoCode;
import com.pelralio.suite.store.models.RegistrationPromocodeAbonnement;
import com.pelralio.suite.store.models.enums.CodePromoType;
import com.pelralio.suite.store.repositories.AbonnementPromoCodeRepository;
import com.pelralio.suite.store.repositories.RegistrationPromoCodeRepository;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AdminPromoCodeService {

    private final RegistrationPromoCodeRepository promoCodeRepository;
    private final AbonnementPromoCodeRepository promoCodeAbonnementRepository;

    public AdminPromoCodeService(
            RegistrationPromoCodeRepository promoCodeRepository,
            AbonnementPromoCodeRepository promoCodeAbonnementRepository) {
        this.promoCodeRepository = promoCodeRepository;
        this.promoCodeAbonnementRepository = promoCodeAbonnementRepository;
    }

    @Transactional(readOnly = true)
    public Page<RegistrationPromoCode> findActive(String q, Pageable pageable) {
        // The query text is trimmed, and null becomes an empty string, so the repository search
        // always gets a non-null string.
        return promoCodeRepository.searchActive(normalizeQuery(q), pageable);
    }

    @Transactional(readOnly = true)
    public Page<RegistrationPromoCode> findDeleted(String q, Pageable pageable) {
        return promoCodeRepository.searchDeleted(normalizeQuery(q), pageable);
    }

    @Transactional(readOnly = true)
    public Optional<RegistrationPromoCode> findById(String id) {
        return promoCodeRepository.findById(id);
    }

    @Transactional(readOnly = true)
    public List<RegistrationPromocodeAbonnement> findUsages(String promoCodeId) {
        // Usage rows come from the second repository, matched on the promo code id.
        return promoCodeAbonnementRepository.findByIdPromoCode(promoCodeId);
    }

    @Transactional
    public RegistrationPromoCode create(PromoCodeForm form) {
        // A null excludeId makes the duplicate check cover every non-deleted code, since the new
        // entity has no id yet.
        validateForm(form, null);
        RegistrationPromoCode entity = new RegistrationPromoCode();
        applyForm(entity, form);
        // The running totals are set to zero only here; update reuses applyForm, which leaves them
        // alone, so existing totals survive edits.
        entity.setMontantTotal(0.0);
        entity.setMontantAcquit(0.0);
        return promoCodeRepository.save(entity);
    }

    @Transactional
    public RegistrationPromoCode update(String id, PromoCodeForm form) {
        RegistrationPromoCode entity = promoCodeRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Code promo introuvable."));
        // A deleted code is rejected before any validation, so it must be restored before it can
        // be changed.
        if (entity.getDeleteAt() != null) {
            throw new IllegalArgumentException("Impossible de modifier un code promo supprimé.");
        }
        // Passing the entity's own id stops it from counting as a duplicate when its code is saved
        // unchanged.
        validateForm(form, id);
        applyForm(entity, form);
        return promoCodeRepository.save(entity);
    }

    @Transactional
    public void softDelete(String id) {
        RegistrationPromoCode entity = promoCodeRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Code promo introuvable."));
        // Calling this on a code that is already deleted returns early and keeps its original
        // deletion timestamp.
        if (entity.getDeleteAt() != null) {
            return;
        }
        entity.setDeleteAt(OffsetDateTime.now());
        promoCodeRepository.save(entity);
    }

    @Transactional
    public void restore(String id) {
        RegistrationPromoCode entity = promoCodeRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Code promo introuvable."));
        if (entity.getDeleteAt() == null) {
            return;
        }
        String code = entity.getCodePromo() != null ? entity.getCodePromo().trim() : "";
        // This entity is still deleted here, so the check only finds other active codes; for
        // example, restoring "promo" fails while "PROMO" is active. A blank code skips the check.
        if (!code.isEmpty() && promoCodeRepository.existsByCodePromoIgnoreCaseAndDeleteAtIsNull(code)) {
            throw new IllegalArgumentException(
                    "Un code promo actif avec la même valeur existe déjà. Renommez-le avant restauration.");
        }
        entity.setDeleteAt(null);
        promoCodeRepository.save(entity);
    }

    private void validateForm(PromoCodeForm form, String excludeId) {
        // Checks run on the trimmed value; for example, " ab1 " passes as "ab1" (length 3) and is
        // later stored as "AB1".
        String code = form.codePromo() != null ? form.codePromo().trim() : "";
        if (code.isEmpty()) {
            throw new IllegalArgumentException("Le code promo est obligatoire.");
        }
        if (code.length() < 3) {
            throw new IllegalArgumentException("Le code promo doit contenir au moins 3 caractères.");
        }
        // The inline (?i) flag makes the class accept upper- and lowercase ASCII letters, along
        // with digits, underscore and hyphen.
        if (!code.matches("(?i)^[A-Z0-9_-]+$")) {
            throw new IllegalArgumentException(
                    "Le code promo ne peut contenir que des lettres, chiffres, tirets et underscores.");
        }
        // The match ignores case, so it mirrors the uppercase form that applyForm stores.
        boolean duplicate = excludeId == null
                ? promoCodeRepository.existsByCodePromoIgnoreCaseAndDeleteAtIsNull(code)
                : promoCodeRepository.existsByCodePromoIgnoreCaseAndDeleteAtIsNullAndIdNot(code, excludeId);
        if (duplicate) {
            throw new IllegalArgumentException("Ce code promo existe déjà.");
        }

        if (form.codePromoType() == null) {
            throw new IllegalArgumentException("Le type de code promo est obligatoire.");
        }

        // A missing remise counts as 0 and therefore fails the positive check below, while a
        // missing restourne is allowed as 0.
        double remise = form.remise() != null ? form.remise() : 0d;
        double restourne = form.restourne() != null ? form.restourne() : 0d;
        if (remise < 0) {
            throw new IllegalArgumentException("La remise ne peut pas être négative.");
        }
        if (restourne < 0) {
            throw new IllegalArgumentException("La ristourne ne peut pas être négative.");
        }
        if (remise <= 0) {
            throw new IllegalArgumentException("La remise doit être supérieure à 0.");
        }
        // The upper limit depends on the mode: a remise of 150 is rejected in percent mode but
        // accepted as a fixed amount, which is capped at 100,000,000.
        if (Boolean.TRUE.equals(form.remisePercentMode())) {
            if (remise > 100) {
                throw new IllegalArgumentException("La remise en pourcentage ne peut pas dépasser 100.");
            }
        } else if (remise > 100_000_000) {
            throw new IllegalArgumentException("La remise fixe est trop élevée.");
        }
        if (Boolean.TRUE.equals(form.restournePercentMode())) {
            if (restourne > 100) {
                throw new IllegalArgumentException("La ristourne en pourcentage ne peut pas dépasser 100.");
            }
        } else if (restourne > 100_000_000) {
            throw new IllegalArgumentException("La ristourne fixe est trop élevée.");
        }

        // A null expiry is allowed. Because the comparison is against the current time, updating a
        // code whose expiry has already passed needs a new date or a cleared one.
        if (form.expireAt() != null && form.expireAt().isBefore(OffsetDateTime.now())) {
            throw new IllegalArgumentException("La date d'expiration doit être dans le futur.");
        }

        // The duration is checked only when the condition is enabled, and must then lie between 1
        // and 120 months.
        if (Boolean.TRUE.equals(form.monthConditionEnable())) {
            if (form.monthConditionDuration() == null || form.monthConditionDuration() < 1) {
                throw new IllegalArgumentException(
                        "La durée de condition (mois) doit être au moins 1 lorsque la condition est activée.");
            }
            if (form.monthConditionDuration() > 120) {
                throw new IllegalArgumentException("La durée de condition ne peut pas dépasser 120 mois.");
            }
        }

        String email = form.emailPromoteur() != null ? form.emailPromoteur().trim() : "";
        if (!email.isEmpty() && !email.matches("(?i)^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) {
            throw new IllegalArgumentException("L'email du promoteur est invalide.");
        }

        // A promoter contact is required only when a ristourne is actually granted, and any single
        // non-blank field among the three is enough.
        if (restourne > 0) {
            String nom = form.nomDuPromoteur() != null ? form.nomDuPromoteur().trim() : "";
            String tel = form.numeroDuPromoteur() != null ? form.numeroDuPromoteur().trim() : "";
            if (nom.isEmpty() && tel.isEmpty() && email.isEmpty()) {
                throw new IllegalArgumentException(
                        "Avec une ristourne, renseignez au moins un contact promoteur (nom, téléphone ou email).");
            }
        }
    }

    private void applyForm(RegistrationPromoCode entity, PromoCodeForm form) {
        // This relies on validateForm having run first: codePromo is non-null and valid here, and
        // it is stored trimmed and uppercased.
        entity.setCodePromo(form.codePromo().trim().toUpperCase());
        entity.setDescription(nullToEmpty(form.description()));
        entity.setCodePromoType(form.codePromoType() != null ? form.codePromoType() : CodePromoType.REDUCTION);
        entity.setRemise(form.remise() != null ? form.remise() : 0d);
        entity.setRemisePercentMode(Boolean.TRUE.equals(form.remisePercentMode()));
        entity.setRestourne(form.restourne() != null ? form.restourne() : 0d);
        entity.setRestournePercentMode(Boolean.TRUE.equals(form.restournePercentMode()));
        entity.setRecursif(Boolean.TRUE.equals(form.recursif()));
        entity.setExpireAt(form.expireAt());
        entity.setMonthConditionEnable(Boolean.TRUE.equals(form.monthConditionEnable()));
        // When the condition is disabled the duration is stored as null, so an earlier value is
        // not kept.
        entity.setMonthConditionDuration(
                Boolean.TRUE.equals(form.monthConditionEnable()) ? form.monthConditionDuration() : null);
        // Promoter fields are stored trimmed, with null turned into an empty string.
        entity.setNomDuPromoteur(nullToEmpty(form.nomDuPromoteur()));
        entity.setNumeroDuPromoteur(nullToEmpty(form.numeroDuPromoteur()));
        entity.setEmailPromoteur(nullToEmpty(form.emailPromoteur()));
    }

    private static String normalizeQuery(String q) {
        if (q == null) {
            return "";
        }
        return q.trim();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Boxed types let absent inputs arrive as null; validateForm and applyForm treat a null
     * Boolean as false and a null amount as 0.
     */
    public record PromoCodeForm(
            String codePromo,
            String description,
            CodePromoType codePromoType,
            Double remise,
            Boolean remisePercentMode,
            Double restourne,
            Boolean restournePercentMode,
            Boolean recursif,
            OffsetDateTime expireAt,
            Boolean monthConditionEnable,
            Integer monthConditionDuration,
            String nomDuPromoteur,
            String numeroDuPromoteur,
            String emailPromoteur) {
    }
}
