/*
 * Declares the operations on accounting exercises: a paged listing per structure, creation from a
 * request, closing and deletion by exercise id alone, and two lookups of a structure's current
 * exercise. findActif returns an Optional, while getExerciceOuvert returns the DTO directly.
 */
package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.dto.CreateExerciceRequest;
import com.pelralio.suite.store.dto.ExerciceComptableDto;

import java.util.Optional;

import org.springframework.data.domain.Page;

/**
 * Service de gestion des exercices comptables.
 */
public interface ExerciceComptableService {

    Page<ExerciceComptableDto> findAll(String structureId, int page, int pageSize);

    ExerciceComptableDto create(String structureId, CreateExerciceRequest request);

    ExerciceComptableDto cloturer(String exerciceId);

    void delete(String exerciceId);

    Optional<ExerciceComptableDto> findActif(String structureId);

    ExerciceComptableDto getExerciceOuvert(String structureId);
}
