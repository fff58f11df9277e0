package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.CrmClientFormResponse;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Reponses a un formulaire CRM client. Une reponse par (formulaire, client).
 */
public interface CrmClientFormResponseRepository extends JpaRepository<CrmClientFormResponse, String> {

    /** Reponse existante d'un client pour un formulaire (0..1). */
    Optional<CrmClientFormResponse> findByFormIdAndClientId(String formId, String clientId);

    /** Toutes les reponses d'un client dans une structure. */
    List<CrmClientFormResponse> findByClientIdAndStructureId(String clientId, String structureId);
}
