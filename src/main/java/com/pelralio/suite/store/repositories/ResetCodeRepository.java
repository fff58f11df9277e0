package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.ResetCode;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Password reset codes stored per phone number. A code counts as valid only while it is unused and
 * expiresAt is still in the future.
 */
@Repository
public interface ResetCodeRepository extends JpaRepository<ResetCode, String> {

    /**
     * Returns ALL valid (non-used, non-expired) reset codes for a phone, newest first.
     */
    @Query("SELECT r FROM ResetCode r " +
           "WHERE r.phone = :phone AND r.used = false AND r.expiresAt > CURRENT_TIMESTAMP " +
           "ORDER BY r.createAt DESC")
    List<ResetCode> findAllValidByPhoneSorted(@Param("phone") String phone);

    /**
     * Convenience wrapper: returns the most recently created valid code, if any,
     * even when several valid codes exist.
     */
    default Optional<ResetCode> findLatestValidByPhone(String phone) {
        // Only the newest valid code is returned; older valid codes stay valid and are not changed
        // here.
        List<ResetCode> matches = findAllValidByPhoneSorted(phone);
        if (matches == null || matches.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(matches.get(0));
    }

    /**
     * Returns ALL reset codes that match phone + code pair (newest first).
     */
    List<ResetCode> findAllByPhoneAndCodeOrderByCreateAtDesc(String phone, String code);

    /**
     * Convenience wrapper: returns the most recently created matching code, if any,
     * even when several codes match.
     */
    default Optional<ResetCode> findByPhoneAndCode(String phone, String code) {
        // Expiry and used status are not checked here; the caller has to verify both.
        List<ResetCode> matches = findAllByPhoneAndCodeOrderByCreateAtDesc(phone, code);
        if (matches == null || matches.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(matches.get(0));
    }

    /**
     * Find all reset codes for a phone number, newest first
     */
    List<ResetCode> findByPhoneOrderByCreateAtDesc(String phone);

    /**
     * Find used or expired codes
     */
    @Query("SELECT r FROM ResetCode r WHERE r.used = true OR r.expiresAt < CURRENT_TIMESTAMP")
    List<ResetCode> findExpiredAndUsedCodes();
}
