/*
 * Accepts anonymous product suggestions and moves them through the admin workflow. A submission is
 * checked first, then saved with a random public tracking code, and only then are its files stored
 * under the new id. Each admin action is one conditional repository update followed by
 * afterTransition, which reloads the row and turns a zero row count into an exception. Deletion
 * removes media contents, media rows and the suggestion in the transaction, and removes the stored
 * files only after commit, or at once when no transaction synchronization is active.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.ProductSuggestion;
import com.pelralio.suite.store.models.ProductSuggestionMedia;
import com.pelralio.suite.store.models.enums.ProductSuggestionStatus;
import com.pelralio.suite.store.repositories.ProductSuggestionMediaRepository;
import com.pelralio.suite.store.repositories.ProductSuggestionRepository;
import com.pelralio.suite.store.services.ProductSuggestionMediaService;
import com.pelralio.suite.store.services.ProductSuggestionService;

import jakarta.persistence.EntityNotFoundException;

import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.multipart.MultipartFile;

/**
 * Workflow RECU → VALIDEE (validate) → EN_COURS (take) → TRAITEE (report); refusal from RECU or
 * VALIDEE while not taken. Every transition is a status-guarded update: 0 rows changed means the
 * suggestion is unknown (EntityNotFoundException) or no longer in the expected status
 * (IllegalStateException).
 */
@Service
public class ProductSuggestionServiceImpl implements ProductSuggestionService {

    /**
     * Applied to the stripped text and counted in Java chars, so a body of exactly 10000 chars is
     * accepted and 10001 is refused.
     */
    private static final int MAX_BODY_CHARS = 10_000;
    /**
     * 32 symbols without I, O, 0 and 1, so each of the 8 random positions gives 5 bits and a code
     * has 32^8 (about 1.1 × 10^12) possible values.
     */
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /**
     * Shared by every call of newPublicCode.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ProductSuggestionRepository suggestionRepository;
    private final ProductSuggestionMediaRepository mediaRepository;
    private final ProductSuggestionMediaService mediaService;

    public ProductSuggestionServiceImpl(ProductSuggestionRepository suggestionRepository,
                                        ProductSuggestionMediaRepository mediaRepository,
                                        ProductSuggestionMediaService mediaService) {
        this.suggestionRepository = suggestionRepository;
        this.mediaRepository = mediaRepository;
        this.mediaService = mediaService;
    }

    /**
     * Anonymous submission from the public form: the callers pass the typed text first, then the
     * files. Files are checked before anything is saved; stored files are removed if the
     * submission fails.
     */
    @Override
    @Transactional
    public ProductSuggestion submit(String texte, MultipartFile[] fichiers) {
        // Null text is treated as empty, and strip removes leading and trailing Unicode
        // whitespace, so a body of only spaces counts as no text.
        String body = texte == null ? "" : texte.strip();
        // Called before anything is saved, so a rejected file aborts the submission with nothing
        // persisted; only the returned list is stored later.
        List<MultipartFile> files = mediaService.prepare(fichiers);
        // At least one of the two is required: text alone, files alone or both are accepted.
        if (body.isEmpty() && files.isEmpty()) {
            throw new IllegalArgumentException("Décrivez votre suggestion ou joignez au moins un fichier.");
        }
        if (body.length() > MAX_BODY_CHARS) {
            throw new IllegalArgumentException("Suggestion trop longue (max " + MAX_BODY_CHARS + " caractères).");
        }
        ProductSuggestion suggestion = new ProductSuggestion();
        suggestion.setPublicCode(newPublicCode());
        // A files-only suggestion is stored with a null body rather than an empty string.
        suggestion.setBody(body.isEmpty() ? null : body);
        suggestion.setStatus(ProductSuggestionStatus.RECU);
        // The entity returned by save is kept because its id names the media directory that
        // storeAll fills next.
        suggestion = suggestionRepository.save(suggestion);
        String id = suggestion.getId();
        // If storing fails, the partly written directory is removed and the exception is rethrown;
        // being a RuntimeException, it also rolls back the saved row under @Transactional.
        try {
            mediaService.storeAll(id, files);
        } catch (RuntimeException ex) {
            mediaService.discardSuggestionDirectory(id);
            throw ex;
        }
        return suggestion;
    }

    @Override
    public List<ProductSuggestion> listRecent() {
        // Every status is included; only the 50 newest by creation time are returned.
        return suggestionRepository.findTop50ByOrderByCreatedAtDesc();
    }

    @Override
    public Optional<ProductSuggestion> findByPublicCode(String publicCode) {
        // A null or blank code returns empty without a query; otherwise surrounding spaces are
        // trimmed, so " S-XXXXXXXX " finds "S-XXXXXXXX".
        if (publicCode == null || publicCode.isBlank()) {
            return Optional.empty();
        }
        return suggestionRepository.findByPublicCode(publicCode.trim());
    }

    @Override
    public Optional<ProductSuggestion> findById(String id) {
        // Unlike the public code, the id is not trimmed before lookup.
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        return suggestionRepository.findById(id);
    }

    @Override
    public Page<ProductSuggestion> listForAdmin(ProductSuggestionStatus status, Pageable pageable) {
        // A null status means no filter: every suggestion, newest first, in pages.
        return status == null
                ? suggestionRepository.findAllByOrderByCreatedAtDesc(pageable)
                : suggestionRepository.findByStatusOrderByCreatedAtDesc(status, pageable);
    }

    @Override
    public List<ProductSuggestion> listValidated() {
        // Oldest first, so the longest-waiting validated suggestion comes first.
        return suggestionRepository.findByStatusOrderByCreatedAtAsc(ProductSuggestionStatus.VALIDEE);
    }

    @Override
    public List<ProductSuggestion> listInProgressFor(String userId) {
        if (userId == null || userId.isBlank()) {
            return List.of();
        }
        // All EN_COURS rows are loaded and filtered in memory on takenByAdminId, keeping creation
        // order oldest first.
        return suggestionRepository.findByStatusOrderByCreatedAtAsc(ProductSuggestionStatus.EN_COURS).stream()
                .filter(s -> Objects.equals(userId, s.getTakenByAdminId()))
                .toList();
    }

    @Override
    @Transactional
    public ProductSuggestion validate(String productSuggestionId, String userId) {
        requireText(productSuggestionId, "L'identifiant de la suggestion est requis.");
        requireText(userId, "L'utilisateur est requis.");
        // Arguments after the timestamp are the target status, then the required current status; a
        // suggestion not in RECU leaves 0 rows changed.
        int updated = suggestionRepository.markValidated(productSuggestionId, userId, OffsetDateTime.now(),
                ProductSuggestionStatus.VALIDEE, ProductSuggestionStatus.RECU);
        return afterTransition(productSuggestionId, updated, "valider");
    }

    /** Callers pass (id, acting user, reason). The reason is required (workflow constraint). */
    @Override
    @Transactional
    public ProductSuggestion refuse(String productSuggestionId, String userId, String reason) {
        requireText(productSuggestionId, "L'identifiant de la suggestion est requis.");
        requireText(userId, "L'utilisateur est requis.");
        requireText(reason, "Le motif du refus est obligatoire.");
        // The reason is stored stripped; either of the two listed current statuses lets the update
        // match.
        int updated = suggestionRepository.markRefused(productSuggestionId, userId, reason.strip(), OffsetDateTime.now(),
                ProductSuggestionStatus.REFUSEE, ProductSuggestionStatus.RECU, ProductSuggestionStatus.VALIDEE);
        return afterTransition(productSuggestionId, updated, "refuser");
    }

    @Override
    @Transactional
    public ProductSuggestion take(String productSuggestionId, String userId) {
        requireText(productSuggestionId, "L'identifiant de la suggestion est requis.");
        requireText(userId, "L'utilisateur est requis.");
        // Only a VALIDEE row matches, so when two admins take the same suggestion, the second
        // update changes 0 rows and gets an IllegalStateException.
        int updated = suggestionRepository.markTaken(productSuggestionId, userId, OffsetDateTime.now(),
                ProductSuggestionStatus.EN_COURS, ProductSuggestionStatus.VALIDEE);
        return afterTransition(productSuggestionId, updated, "prendre en charge");
    }

    /** Callers pass (id, acting user, report text). The report is required (workflow constraint). */
    @Override
    @Transactional
    public ProductSuggestion report(String productSuggestionId, String userId, String report) {
        requireText(productSuggestionId, "L'identifiant de la suggestion est requis.");
        requireText(userId, "L'utilisateur est requis.");
        requireText(report, "Le rapport est obligatoire.");
        // Only an EN_COURS row can be closed; the stripped report is stored with the closing user
        // and time.
        int updated = suggestionRepository.markTreated(productSuggestionId, userId, report.strip(), OffsetDateTime.now(),
                ProductSuggestionStatus.TRAITEE, ProductSuggestionStatus.EN_COURS);
        return afterTransition(productSuggestionId, updated, "clôturer");
    }

    /** Removes the suggestion, its media rows and stored bytes; files go once the deletion is committed. */
    @Override
    @Transactional
    public void delete(String productSuggestionId) {
        // A null or blank id also ends here, because findById returns empty for it.
        ProductSuggestion suggestion = findById(productSuggestionId)
                .orElseThrow(() -> new EntityNotFoundException("Suggestion introuvable"));
        String id = suggestion.getId();
        List<ProductSuggestionMedia> medias = mediaService.listForSuggestion(id);
        // The stored paths are read now, before the media rows are deleted, since the after-commit
        // task can no longer load them; null paths are dropped.
        List<String> paths = medias.stream().map(ProductSuggestionMedia::getStoredRelativePath).filter(Objects::nonNull).toList();
        // Contents are removed by media id while those ids still exist, and media rows go before
        // the suggestion row they belong to.
        mediaService.deleteContents(medias.stream().map(ProductSuggestionMedia::getId).toList());
        mediaRepository.deleteBySuggestionId(id);
        suggestionRepository.deleteById(id);
        Runnable removeFiles = () -> {
            mediaService.deleteStoredPaths(paths);
            mediaService.discardSuggestionDirectory(id);
        };
        // Without an active synchronization there is no commit to wait for, so the files are
        // removed right away.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            removeFiles.run();
            return;
        }
        // Files go only after commit; on rollback the rows come back and their files are still
        // there.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                removeFiles.run();
            }
        });
    }

    /**
     * Reloads the row whatever the update count: a missing id gives EntityNotFoundException, 0
     * updated on an existing row gives IllegalStateException naming its current status, and
     * otherwise the fresh state is returned. For example, take on a RECU suggestion fails with
     * "Impossible de prendre en charge cette suggestion" plus that status's display name.
     */
    private ProductSuggestion afterTransition(String id, int updated, String action) {
        ProductSuggestion current = suggestionRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Suggestion introuvable"));
        if (updated == 0) {
            String status = current.getStatus() == null ? "inconnu" : current.getStatus().getDisplayName();
            throw new IllegalStateException("Impossible de " + action + " cette suggestion (statut : " + status + ").");
        }
        return current;
    }

    /**
     * Up to 20 tries, each building "S-" plus 8 alphabet symbols (10 chars) and keeping the first
     * one the repository does not already hold.
     */
    private String newPublicCode() {
        for (int attempt = 0; attempt < 20; attempt++) {
            StringBuilder code = new StringBuilder("S-");
            for (int i = 0; i < 8; i++) {
                code.append(CODE_ALPHABET.charAt(RANDOM.nextInt(CODE_ALPHABET.length())));
            }
            if (!suggestionRepository.existsByPublicCode(code.toString())) {
                return code.toString();
            }
        }
        // Reached only if all 20 candidates were already in use.
        throw new IllegalStateException("Impossible de générer un code de suivi unique.");
    }

    /**
     * Null, empty and whitespace-only values are all rejected with the given message.
     */
    private static void requireText(String value, String message) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(message);
        }
    }
}
