/*
 * Manages how collaborators enrol for presence check-in in a structure, where each enrolment holds
 * a bcrypt hash of a PIN, a badge code, or both. lister merges the structure's active members,
 * found through role links and user accounts, with its active enrolments into one list sorted by
 * name. enregistrer reuses or creates the active enrolment for a collaborator, checks that the PIN
 * and badge are unique within the structure, and saves it. revoquer soft-deletes an enrolment by
 * stamping deleteAt. Listing and the uniqueness checks only consider rows whose deleteAt is null.
 */
package com.pelralio.suite.store.services.presence;

import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.presence.PresenceEnrolement;
import com.pelralio.suite.store.presence.PresenceRefusException;
import com.pelralio.suite.store.repositories.PresenceEnrolementRepository;
import com.pelralio.suite.store.repositories.RoleIdStructureIdRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PresenceEnrolementServiceImpl implements PresenceEnrolementService {

    private final PresenceEnrolementRepository repository;
    private final UserAccountRepository userAccountRepository;
    private final RoleIdStructureIdRepository roleIdStructureIdRepository;
    /**
     * Each encode call produces a salted hash, so the same PIN gives different hashes. For that
     * reason verifierPinUnique has to run matches against every other enrolment instead of
     * comparing stored hashes.
     */
    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    public PresenceEnrolementServiceImpl(PresenceEnrolementRepository repository,
                                         UserAccountRepository userAccountRepository,
                                         RoleIdStructureIdRepository roleIdStructureIdRepository) {
        this.repository = repository;
        this.userAccountRepository = userAccountRepository;
        this.roleIdStructureIdRepository = roleIdStructureIdRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public List<EnrolementVue> lister(String structureId) {
        // Keyed by collaborator id. If two active enrolments share a collaborator, the one
        // returned later overwrites the earlier. LinkedHashMap keeps repository order for the pass
        // that adds leftover enrolments.
        Map<String, PresenceEnrolement> parCollaborateur = new LinkedHashMap<>();
        for (PresenceEnrolement enrolement
                : repository.findByStructureIdAndDeleteAtIsNull(structureId)) {
            parCollaborateur.put(enrolement.getCollaborateurId(), enrolement);
        }

        Map<String, EnrolementVue> vues = new LinkedHashMap<>();
        for (RoleIdStructureId lien
                : roleIdStructureIdRepository.findByStructureIdAndDeleteAtIsNull(structureId)) {
            // Role links without a user account cannot produce a row and are skipped.
            if (lien.getUserAccountId() == null) {
                continue;
            }
            // Missing or soft-deleted accounts are dropped here. Rows are keyed by account id, so
            // an account linked under several roles still yields a single row.
            userAccountRepository.findById(lien.getUserAccountId())
                    .filter(compte -> compte.getDeleteAt() == null)
                    .ifPresent(compte -> {
                        PresenceEnrolement enrolement = parCollaborateur.get(compte.getId());
                        // A member with no enrolment gets a placeholder view with a null id, both
                        // flags false and no badge, so the UI can offer to enrol them.
                        vues.put(compte.getId(), enrolement == null
                                ? new EnrolementVue(
                                        null,
                                        compte.getId(),
                                        nom(compte),
                                        false,
                                        false,
                                        null)
                                : vue(enrolement, nom(compte)));
                    });
        }
        // Adds enrolments whose collaborator was not found as an active member. putIfAbsent keeps
        // any row already built above, and vue looks the name up again, falling back to "" if the
        // account is gone.
        for (PresenceEnrolement enrolement : parCollaborateur.values()) {
            vues.putIfAbsent(enrolement.getCollaborateurId(), vue(enrolement));
        }
        List<EnrolementVue> liste = new ArrayList<>(vues.values());
        // The name is never null here because nom() and vue() both return strings. Rows with an
        // empty name sort first.
        liste.sort(Comparator.comparing(EnrolementVue::nom, String.CASE_INSENSITIVE_ORDER));
        return liste;
    }

    @Override
    @Transactional
    public EnrolementVue enregistrer(String structureId,
                                     String collaborateurId,
                                     String pinClair,
                                     String badgeCode) {
        // Blank ids are rejected before any repository access.
        if (structureId == null || structureId.isBlank()
                || collaborateurId == null || collaborateurId.isBlank()) {
            throw new PresenceRefusException("HORAIRE_INVALIDE",
                    "Le collaborateur et la structure sont requis.");
        }
        // Used only as an existence check and the account is discarded. findById does not filter
        // on deleteAt, so a soft-deleted account still passes.
        userAccountRepository.findById(collaborateurId)
                .orElseThrow(() -> new PresenceRefusException(
                        "EVENEMENT_INTROUVABLE",
                        "Collaborateur introuvable."));

        // A new enrolment has a null id, so the uniqueness checks below skip no row and compare
        // against every active enrolment in the structure.
        PresenceEnrolement enrolement = repository
                .findFirstByStructureIdAndCollaborateurIdAndDeleteAtIsNull(
                        structureId,
                        collaborateurId)
                .orElseGet(() -> {
                    PresenceEnrolement cree = new PresenceEnrolement();
                    cree.setStructureId(structureId);
                    cree.setCollaborateurId(collaborateurId);
                    return cree;
                });

        // A null or blank PIN leaves the existing hash untouched. The PIN is trimmed both here and
        // in verifierPinUnique, so " 1234 " is checked and stored as the hash of "1234".
        if (pinClair != null && !pinClair.isBlank()) {
            verifierPinUnique(structureId, enrolement.getId(), pinClair);
            enrolement.setPinHash(passwordEncoder.encode(pinClair.trim()));
        }

        // A null badge means no change, while a blank string clears the badge. For example, "  "
        // removes it and " AB12 " is stored as "AB12" with its case kept.
        if (badgeCode != null) {
            String badge = badgeCode.trim();
            if (badge.isEmpty()) {
                enrolement.setBadgeCode(null);
            } else {
                verifierBadgeUnique(structureId, enrolement.getId(), badge);
                enrolement.setBadgeCode(badge);
            }
        }

        // Evaluated after the updates, so clearing the badge of an enrolment that has no PIN is
        // refused. A brand-new enrolment with neither is refused before it is ever saved.
        boolean pin = enrolement.getPinHash() != null && !enrolement.getPinHash().isBlank();
        boolean badge = enrolement.getBadgeCode() != null && !enrolement.getBadgeCode().isBlank();
        if (!pin && !badge) {
            throw new PresenceRefusException("MOYEN_ABSENT",
                    "Indiquez un PIN, un badge, ou les deux.");
        }
        // The single-argument vue performs another account lookup to fill in the name.
        return vue(repository.save(enrolement));
    }

    @Override
    @Transactional
    public void revoquer(String structureId, String enrolementId) {
        // Found by id whatever its deleteAt value, so an already revoked enrolment still resolves.
        PresenceEnrolement enrolement = repository.findById(enrolementId)
                .orElseThrow(() -> new PresenceRefusException(
                        "EVENEMENT_INTROUVABLE",
                        "Enrôlement introuvable."));
        // A null structureId skips the scope check. An enrolment from another structure is
        // reported with the same not-found code and message as a missing one.
        if (structureId != null && !structureId.equals(enrolement.getStructureId())) {
            throw new PresenceRefusException(
                    "EVENEMENT_INTROUVABLE",
                    "Enrôlement introuvable.");
        }
        // Revoking twice is a no-op that keeps the first deletion timestamp.
        if (enrolement.getDeleteAt() == null) {
            enrolement.setDeleteAt(OffsetDateTime.now());
            repository.save(enrolement);
        }
    }

    /**
     * Runs one bcrypt matches per other active enrolment in the structure, so its cost grows with
     * the number of enrolments.
     */
    private void verifierPinUnique(String structureId,
                                   String enrolementId,
                                   String pinClair) {
        for (PresenceEnrolement autre
                : repository.findByStructureIdAndDeleteAtIsNull(structureId)) {
            // Skips the enrolment being edited, so saving it again with its own current PIN is
            // allowed.
            if (autre.getId() != null && autre.getId().equals(enrolementId)) {
                continue;
            }
            if (autre.getPinHash() != null && !autre.getPinHash().isBlank()
                    && passwordEncoder.matches(pinClair.trim(), autre.getPinHash())) {
                throw new PresenceRefusException("PIN_DEJA_UTILISE",
                        "Ce PIN est déjà utilisé dans la structure.");
            }
        }
    }

    private void verifierBadgeUnique(String structureId,
                                     String enrolementId,
                                     String badge) {
        // Comparison is trimmed and case-insensitive using Locale.ROOT, so "ab12" conflicts with a
        // stored "AB12".
        String normalise = badge.trim().toLowerCase(Locale.ROOT);
        for (PresenceEnrolement autre
                : repository.findByStructureIdAndDeleteAtIsNull(structureId)) {
            if (autre.getId() != null && autre.getId().equals(enrolementId)) {
                continue;
            }
            if (autre.getBadgeCode() != null && !autre.getBadgeCode().isBlank()
                    && normalise.equals(autre.getBadgeCode().trim().toLowerCase(Locale.ROOT))) {
                throw new PresenceRefusException("BADGE_DEJA_UTILISE",
                        "Ce badge est déjà utilisé dans la structure.");
            }
        }
    }

    /**
     * The name falls back to "" when the collaborator's account no longer exists.
     */
    private EnrolementVue vue(PresenceEnrolement enrolement) {
        String nom = userAccountRepository.findById(enrolement.getCollaborateurId())
                .map(this::nom)
                .orElse("");
        return vue(enrolement, nom);
    }

    /**
     * The flags are true only for non-blank values. The PIN hash itself is never exposed, but the
     * badge code is.
     */
    private EnrolementVue vue(PresenceEnrolement enrolement, String nom) {
        return new EnrolementVue(
                enrolement.getId(),
                enrolement.getCollaborateurId(),
                nom,
                enrolement.getPinHash() != null && !enrolement.getPinHash().isBlank(),
                enrolement.getBadgeCode() != null && !enrolement.getBadgeCode().isBlank(),
                enrolement.getBadgeCode());
    }

    /**
     * Each part is trimmed and the result trimmed again. For example, "Ana" with a null last name
     * gives "Ana", and both names null give "".
     */
    private String nom(UserAccount compte) {
        String prenom = compte.getFirstName() == null ? "" : compte.getFirstName().trim();
        String nom = compte.getLastName() == null ? "" : compte.getLastName().trim();
        return (prenom + " " + nom).trim();
    }
}
