/*
 * Issues short one-time keys, stores only their PasswordEncoder hash with an expiry, and later
 * matches a typed key against the stored hashes. generateAndStore returns the raw key to its
 * caller once. validateRawKey finds the unused, unexpired key that matches. markUsed stamps it so
 * it cannot match again. Hashing and matching both go through normalizeKey, so spacing, hyphens
 * and letter case typed by the user do not matter.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.LocalPartnerActivationKey;
import com.pelralio.suite.store.repositories.LocalPartnerActivationKeyRepository;
import com.pelralio.suite.store.services.LocalPartnerActivationKeyService;

import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.util.Locale;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LocalPartnerActivationKeyServiceImpl implements LocalPartnerActivationKeyService {

    private static final String KEY_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int KEY_LENGTH = 6;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final LocalPartnerActivationKeyRepository activationKeyRepository;
    private final PasswordEncoder passwordEncoder;

    public LocalPartnerActivationKeyServiceImpl(LocalPartnerActivationKeyRepository activationKeyRepository,
                                                PasswordEncoder passwordEncoder) {
        this.activationKeyRepository = activationKeyRepository;
        this.passwordEncoder = passwordEncoder;
    }

    @Override
    @Transactional
    public String generateAndStore(String localPartnerId, String generatedByAdminId, int validityDays) {
        String rawKey = generateRawKey();
        // The normalized key is hashed, so a key typed later as "abc-d23" still matches.
        // validityDays below 1 is raised to 1, so 0 or -5 both give one day.
        LocalPartnerActivationKey entity = LocalPartnerActivationKey.builder()
                .localPartnerId(localPartnerId)
                .keyHash(passwordEncoder.encode(normalizeKey(rawKey)))
                .expireAt(OffsetDateTime.now().plusDays(Math.max(validityDays, 1)))
                .generatedBy(generatedByAdminId)
                .build();
        activationKeyRepository.save(entity);
        return rawKey;
    }

    @Override
    public LocalPartnerActivationKey validateRawKey(String rawKey) {
        if (rawKey == null || rawKey.isBlank()) {
            throw new IllegalArgumentException("Clé d'activation invalide.");
        }
        String normalized = normalizeKey(rawKey);
        // Only hashes are stored, so each live key is tested with matches in turn and the first
        // hit is returned. Keys with usedAt set or with an expiry already past are never
        // candidates.
        return activationKeyRepository.findByUsedAtIsNullAndExpireAtAfter(OffsetDateTime.now()).stream()
                .filter(k -> passwordEncoder.matches(normalized, k.getKeyHash()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Clé d'activation invalide ou expirée."));
    }

    @Override
    @Transactional
    public void markUsed(LocalPartnerActivationKey key) {
        // Once usedAt is set, the repository query in validateRawKey no longer returns this key.
        key.setUsedAt(OffsetDateTime.now());
        activationKeyRepository.save(key);
    }

    private String generateRawKey() {
        StringBuilder sb = new StringBuilder(KEY_LENGTH);
        for (int i = 0; i < KEY_LENGTH; i++) {
            // nextInt(32) picks each character uniformly from KEY_CHARS.
            sb.append(KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length())));
        }
        return sb.toString();
    }

    private static String normalizeKey(String rawKey) {
        // Example: " ab-c d2 " becomes "ab-c d2" after trim, then "AB-C D2", then "AB-CD2", then
        // "ABCD2". Only spaces and hyphens are removed.
        return rawKey.trim().toUpperCase(Locale.ROOT).replace(" ", "").replace("-", "");
    }
}
