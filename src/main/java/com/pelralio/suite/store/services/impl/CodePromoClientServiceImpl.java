/*
 * Manages promo codes per structure: create, update, soft delete, lookups, and paged searches
 * built from CodePromoClientSpecification. A code must be unique among non-deleted codes of the
 * same structure, which is checked on create and when an update changes the code. Every read path
 * passes its results through fillNombreUtilisations, which sets nombreUtilisations from one
 * grouped usage-count query. The entities returned by create and update do not go through that
 * step. Deletion sets deleteAt, and the lookups by id and by code skip codes that have one.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.CodePromoClient;
import com.pelralio.suite.store.repositories.CodePromoClientRepository;
import com.pelralio.suite.store.repositories.CodePromoUsageRepository;
import com.pelralio.suite.store.services.CodePromoClientService;
import com.pelralio.suite.store.specifications.CodePromoClientSpecification;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@Slf4j
public class CodePromoClientServiceImpl implements CodePromoClientService {

        @Autowired
        private CodePromoClientRepository codePromoClientRepository;

        @Autowired
        private CodePromoUsageRepository codePromoUsageRepository;

        /**
         * Counts usages for a whole list in one query rather than one query per code. Null and
         * blank ids are dropped and duplicates removed before the query.
         */
        private void fillNombreUtilisations(List<CodePromoClient> codePromoClients) {
                if (codePromoClients == null || codePromoClients.isEmpty()) {
                        return;
                }
                List<String> ids = codePromoClients.stream()
                                .map(CodePromoClient::getId)
                                .filter(id -> id != null && !id.isBlank())
                                .distinct()
                                .toList();
                Map<String, Long> countByCodePromoId = new HashMap<>();
                if (!ids.isEmpty()) {
                        // Each row is [codePromoId, count]. The count is read through Number, so
                        // any numeric type the query returns is accepted.
                        for (Object[] row : codePromoUsageRepository.countActiveUsagesByCodePromoIds(ids)) {
                                countByCodePromoId.put((String) row[0], ((Number) row[1]).longValue());
                        }
                }
                // Codes without a row get 0. For ids A and B with a single row [A, 3], A gets 3
                // and B gets 0. When no valid ids remain, the query is skipped and every code gets
                // 0.
                for (CodePromoClient codePromoClient : codePromoClients) {
                        codePromoClient.setNombreUtilisations(
                                        countByCodePromoId.getOrDefault(codePromoClient.getId(), 0L));
                }
        }

        @Override
        public CodePromoClient createCodePromoClient(CodePromoClient codePromoClient) {
                // Validation: check required fields
                if (codePromoClient.getStructureId() == null || codePromoClient.getStructureId().trim().isEmpty()) {
                        throw new IllegalArgumentException("L'identifiant de la structure est requis");
                }
                // trim() is used only for the emptiness check. The code is stored and compared for
                // duplicates exactly as sent, so "ABC " and "ABC" count as different codes.
                if (codePromoClient.getCodePromo() == null || codePromoClient.getCodePromo().trim().isEmpty()) {
                        throw new IllegalArgumentException("Le code promo est requis");
                }

                // Check for duplicate codePromo within the same structure
                Optional<CodePromoClient> existing = codePromoClientRepository
                                .findByCodePromoAndStructureIdAndDeleteAtIsNull(
                                                codePromoClient.getCodePromo(),
                                                codePromoClient.getStructureId());
                // The duplicate check only sees non-deleted codes, so the code of a soft-deleted
                // entry can be reused.
                if (existing.isPresent()) {
                        throw new IllegalArgumentException("Un code promo avec ce code existe déjà pour cette structure");
                }

                // Set timestamps
                codePromoClient.setCreateAt(OffsetDateTime.now());
                codePromoClient.setUpdateAt(OffsetDateTime.now());

                return codePromoClientRepository.save(codePromoClient);
        }

        @Override
        public CodePromoClient updateCodePromoClient(CodePromoClient codePromoClient) {
                // Validate that ID is present
                if (codePromoClient.getId() == null || codePromoClient.getId().trim().isEmpty()) {
                        throw new IllegalArgumentException("L'identifiant du code promo est requis pour la mise à jour");
                }

                // Check if entity exists
                CodePromoClient existingCodePromoClient = codePromoClientRepository.findByIdAndDeleteAtIsNull(codePromoClient.getId())
                                .orElseThrow(() -> new EntityNotFoundException(
                                                "Code promo non trouvé avec l'ID: " + codePromoClient.getId()));

                // Check for duplicate codePromo within the same structure (excluding current
                // record)
                if (!existingCodePromoClient.getCodePromo().equals(codePromoClient.getCodePromo())) {
                        Optional<CodePromoClient> existing = codePromoClientRepository
                                        .findByCodePromoAndStructureIdAndDeleteAtIsNull(
                                                        codePromoClient.getCodePromo(),
                                                        codePromoClient.getStructureId());
                        if (existing.isPresent() && !existing.get().getId().equals(codePromoClient.getId())) {
                                throw new IllegalArgumentException(
                                                "Un code promo avec ce code existe déjà pour cette structure");
                        }
                }

                // If remisePercentMode is not provided, keep the existing value
                if (codePromoClient.getRemisePercentMode() == null) {
                        codePromoClient.setRemisePercentMode(existingCodePromoClient.getRemisePercentMode());
                }

                // If restournePercentMode is not provided, keep the existing value
                if (codePromoClient.getRestournePercentMode() == null) {
                        codePromoClient.setRestournePercentMode(existingCodePromoClient.getRestournePercentMode());
                }

                // If codePromoType is not provided, keep the existing value
                if (codePromoClient.getCodePromoType() == null) {
                        codePromoClient.setCodePromoType(existingCodePromoClient.getCodePromoType());
                }

                // Preserve createAt timestamp
                codePromoClient.setCreateAt(existingCodePromoClient.getCreateAt());

                // Update timestamp
                codePromoClient.setUpdateAt(OffsetDateTime.now());

                return codePromoClientRepository.save(codePromoClient);
        }

        @Override
        public void deleteCodePromoClient(String id) {
                // findById also finds already-deleted codes, so deleting one again only moves its
                // deleteAt to the current time. An unknown id throws.
                CodePromoClient codePromoClient = codePromoClientRepository.findById(id)
                                .orElseThrow(
                                                () -> new EntityNotFoundException(
                                                                "Code promo non trouvé avec l'ID: " + id));
                // Soft delete by setting deleteAt
                codePromoClient.setDeleteAt(OffsetDateTime.now());
                codePromoClientRepository.save(codePromoClient);
        }

        @Override
        public Optional<CodePromoClient> getCodePromoClientById(String id) {
                Optional<CodePromoClient> codePromoClient = codePromoClientRepository.findByIdAndDeleteAtIsNull(id);
                // The usage count is filled only when a code is found.
                codePromoClient.ifPresent(value -> fillNombreUtilisations(Collections.singletonList(value)));
                return codePromoClient;
        }

        @Override
        public Optional<CodePromoClient> getCodePromoClientByCode(String codePromo, String structureId) {
                Optional<CodePromoClient> codePromoClient = codePromoClientRepository
                                .findByCodePromoAndStructureIdAndDeleteAtIsNull(codePromo, structureId);
                codePromoClient.ifPresent(value -> fillNombreUtilisations(Collections.singletonList(value)));
                return codePromoClient;
        }

        @Override
        public Page<CodePromoClient> findAllCodePromoClients(String structureId, Pageable pageable, String filter) {
                // A null columnFilters list means only the free-text filter applies.
                return findAllCodePromoClients(structureId, pageable, filter, null);
        }

        @Override
        public Page<CodePromoClient> findAllCodePromoClients(String structureId, Pageable pageable, String filter,
                        List<ColumnFilterDTO> columnFilters) {
                Page<CodePromoClient> page = codePromoClientRepository.findAll(
                                CodePromoClientSpecification.findByStructureIdWithFilters(structureId, filter, columnFilters),
                                pageable);
                // Counts are filled for the current page's content only, in one query for that
                // page.
                fillNombreUtilisations(page.getContent());
                return page;
        }

        @Override
        public Page<CodePromoClient> findAllCodePromoClientsByCreateDateBetween(String structureId,
                        OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable, String filter) {
                // Same delegation as the plain listing: no column filters.
                return findAllCodePromoClientsByCreateDateBetween(structureId, startDate, endDate, pageable, filter, null);
        }

        @Override
        public Page<CodePromoClient> findAllCodePromoClientsByCreateDateBetween(String structureId,
                        OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable, String filter,
                        List<ColumnFilterDTO> columnFilters) {
                Page<CodePromoClient> page = codePromoClientRepository.findAll(
                                CodePromoClientSpecification.findByStructureIdAndCreateDateBetweenWithFilters(
                                                structureId, startDate, endDate, filter, columnFilters),
                                pageable);
                fillNombreUtilisations(page.getContent());
                return page;
        }
}
