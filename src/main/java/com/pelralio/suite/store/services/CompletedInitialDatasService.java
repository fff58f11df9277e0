/*
 * Gives access to initial data by phone and password, by structure and matricule, or by api object
 * id; also resends a licence, issues and checks a reset code, and saves a copy locally. Five of
 * the seven methods return ResponseEntity<?>, handing an HTTP status and body back to the caller.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.CompletedInitialDatas;

import org.springframework.http.ResponseEntity;

public interface CompletedInitialDatasService {

    public ResponseEntity<?> getCompletedInitialDatasByPhoneAndPassword(
            final String phone,
            final String password,
            final String uniqueIdentification,
            final boolean allDatas);

    public ResponseEntity<?> getCompletedInitialDatasByStructureIdAndMatricule(
            final String structureId,
            final String userMatricule);

    public CompletedInitialDatas getCompletedInitialDatasByApiObjetId(final String apiObjetId);

    public ResponseEntity<?> resendLicence(final String licenceId, final String phone);

    public ResponseEntity<?> getResetCode(final String phone);

    public ResponseEntity<?> validateResetCodeAndUpdatePassword(final String phone, final String resetCode,
            final String newPassword);

    public void saveCompletedInitialDatasToLocal(final CompletedInitialDatas completedInitialDatas);
}
