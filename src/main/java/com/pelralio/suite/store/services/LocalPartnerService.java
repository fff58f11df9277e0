/*
 * Contract for the local partner lifecycle: submitting a registration, looking up active partners
 * as public DTOs by filters or by code, fetching the full entity by id, activating an account,
 * resetting a password through a code, and generating a partner code.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.LocalPartnerActivateRequest;
import com.pelralio.suite.store.dto.LocalPartnerPublicDto;
import com.pelralio.suite.store.dto.LocalPartnerRegisterRequest;
import com.pelralio.suite.store.dto.LocalPartnerResetPasswordCodeRequest;
import com.pelralio.suite.store.dto.LocalPartnerResetPasswordRequest;
import com.pelralio.suite.store.models.LocalPartner;

import java.util.List;
import java.util.Optional;

public interface LocalPartnerService {

    LocalPartner submitRegistration(LocalPartnerRegisterRequest request);

    /**
     * Filters active partners by city, category and a free-text query.
     */
    List<LocalPartnerPublicDto> findActivePublic(String city, String category, String query);

    Optional<LocalPartnerPublicDto> findActiveByCode(String code);

    Optional<LocalPartner> findById(String id);

    /**
     * Reports whether the partner with this id is active.
     */
    boolean isActivePartner(String partnerId);

    void activatePartnerAccount(LocalPartnerActivateRequest request);

    void sendPasswordResetCode(LocalPartnerResetPasswordCodeRequest request);

    void resetPartnerPassword(LocalPartnerResetPasswordRequest request);

    String generatePartnerCode(LocalPartner partner);
}
