/*
 * Declares the admin operations on local partner applications. They cover filtered listing by
 * status tab, lookup, and moves between review statuses through approve, reject, suspend and
 * reactivate. The rest are reissuing an activation key and editing profile fields.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.models.LocalPartner;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface AdminLocalPartnerService {

    Page<LocalPartner> listByTab(String tab, String q, String country, String city, Pageable pageable);

    List<String> listCountries();

    List<String> listCities();

    LocalPartner getById(String id);

    LocalPartner approve(String id, String adminId, Double tauxRistourne, int keyValidityDays);

    LocalPartner reject(String id, String motif);

    LocalPartner suspend(String id);

    LocalPartner reactivate(String id);

    String resendActivationKey(String id, String adminId, int keyValidityDays);

    LocalPartner update(String id, LocalPartner form);
}
