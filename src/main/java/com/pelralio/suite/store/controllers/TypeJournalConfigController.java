/*
 * Scopes every accounting journal operation to a structure id taken from the query, except the
 * category list, which does not depend on one. Each handler delegates to TypeJournalConfigService
 * and returns its result as 200. An IllegalArgumentException from the service or from paging is
 * turned into a 400 with an ErrorResponseDto. Other exceptions are not caught here. Categories
 * come from the ComptaTypeJournal enum and are returned as api value and label pairs, both for the
 * full list and for a single journal.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.dto.compta.ErrorResponseDto;
import com.pelralio.suite.store.dto.compta.JournalCategorieResponseDto;
import com.pelralio.suite.store.dto.compta.JournalTypeUiItemDto;
import com.pelralio.suite.store.dto.compta.MessageResponseDto;
import com.pelralio.suite.store.models.compta.ComptaTypeJournal;
import com.pelralio.suite.store.models.compta.ComptaTypeJournalConfig;
import com.pelralio.suite.store.services.compta.TypeJournalConfigService;

import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API — Journaux comptables configurés par structure.
 *
 * Base URL : /api/compta/journaux
 *
 * Chaque endpoint exige {@code structureId} en paramètre de requête
 * afin d'isoler les données par structure.
 *
 * Endpoints :
 *   GET    /api/compta/journaux                — liste paginée avec filtre optionnel
 *   GET    /api/compta/journaux/list           — liste complète (sans pagination)
 *   GET    /api/compta/journaux/{id}           — détail
 *   POST   /api/compta/journaux/init           — initialiser journaux par défaut
 *   POST   /api/compta/journaux/creer          — créer un journal
 *   PUT    /api/compta/journaux/{id}           — modifier un journal
 *   DELETE /api/compta/journaux/{id}           — supprimer un journal
 *   GET    /api/compta/journaux/actifs         — journaux actifs uniquement
 *   GET    /api/compta/journaux/by-categorie    — journaux par catégorie
 *   GET    /api/compta/journaux/categories     — catégories disponibles
 *   GET    /api/compta/journaux/{id}/categorie — catégorie d'un journal
 */
@RestController
@RequestMapping("/api/compta/journaux")
@RequiredArgsConstructor
@Slf4j
public class TypeJournalConfigController {

    /**
     * Final, so Lombok's generated constructor injects it; each endpoint delegates through this
     * one service.
     */
    private final TypeJournalConfigService journalService;

    // ── helper ──────────────────────────────────────────────────────

    private Pageable buildPageable(int page, int size, String sortBy, boolean asc) {
        // Caps the page size at 200 but sets no lower bound. For size 500, page 1, sortBy "nom",
        // asc true, the result is page 1 of 200 sorted by nom ascending. A blank sortBy, a
        // negative page or a size below one makes Sort.by or PageRequest.of throw
        // IllegalArgumentException.
        Sort sort = asc ? Sort.by(sortBy).ascending() : Sort.by(sortBy).descending();
        return PageRequest.of(page, Math.min(size, 200), sort);
    }

    // ── LIST (paginated) ────────────────────────────────────────────

    @GetMapping
    public ResponseEntity<?> getAll(
            @RequestParam String structureId,
            @RequestParam(required = false) String filter,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(defaultValue = "nom") String sortBy,
            @RequestParam(defaultValue = "true") boolean isAscending) {

        try {
            // Building the pageable inside the try means bad paging or sort input also comes back
            // as a 400 ErrorResponseDto instead of escaping the handler.
            Pageable pageable = buildPageable(page, size, sortBy, isAscending);
            Page<ComptaTypeJournalConfig> result = journalService.getAll(structureId, filter, pageable);
            return ResponseEntity.ok(result);
        } catch (IllegalArgumentException e) {
            // Same error shape as every other handler here: 400 with the exception message in the
            // error field.
            return ResponseEntity.badRequest().body(
                ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    // ── LIST (non-paginated) ────────────────────────────────────────

    @GetMapping("/list")
    public ResponseEntity<?> getAllList(@RequestParam String structureId) {
        try {
            // Returns every journal of the structure without paging, so the size cap in
            // buildPageable does not apply here.
            return ResponseEntity.ok(journalService.getAllList(structureId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(
                ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    // ── GET BY ID ───────────────────────────────────────────────────

    @GetMapping("/{id}")
    public ResponseEntity<?> getById(
            @PathVariable String id,
            @RequestParam String structureId) {
        try {
            // Literal paths such as /list, /actifs, /by-categorie and /categories take precedence
            // over this {id} pattern in Spring MVC, so those words never reach getById as ids.
            return ResponseEntity.ok(journalService.getById(structureId, id));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(
                ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    // ── INIT DEFAULTS ───────────────────────────────────────────────

    @PostMapping("/init")
    public ResponseEntity<?> initJournauxDefaut(@RequestParam String structureId) {
        try {
            // The service returns nothing here, so success is reported with a fixed message body
            // rather than the created journals.
            journalService.initJournauxDefaut(structureId);
            return ResponseEntity.ok(MessageResponseDto.builder().message("Journaux par défaut initialisés").build());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(
                ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    // ── CREATE ──────────────────────────────────────────────────────

    @PostMapping("/creer")
    public ResponseEntity<?> create(
            @RequestParam String structureId,
            @RequestBody ComptaTypeJournalConfig journal) {
        try {
            // The journal body is bound straight to the entity type and passed with the structure
            // id; the service's result is returned as the body.
            return ResponseEntity.ok(journalService.create(structureId, journal));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(
                ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    // ── UPDATE ──────────────────────────────────────────────────────

    @PutMapping("/{id}")
    public ResponseEntity<?> update(
            @PathVariable String id,
            @RequestParam String structureId,
            @RequestBody ComptaTypeJournalConfig data) {
        try {
            // The path id and structure id together select the journal; the request body carries
            // the new values.
            return ResponseEntity.ok(journalService.update(structureId, id, data));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(
                ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    // ── DELETE ──────────────────────────────────────────────────────

    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(
            @PathVariable String id,
            @RequestParam String structureId) {
        try {
            // On success only a confirmation message is returned, not the deleted journal.
            journalService.delete(structureId, id);
            return ResponseEntity.ok(MessageResponseDto.builder().message("Journal supprimé avec succès").build());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(
                ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    // ── FIND ACTIFS ─────────────────────────────────────────────────

    @GetMapping("/actifs")
    public ResponseEntity<?> findActifs(@RequestParam String structureId) {
        try {
            // Which journals count as active is decided by the service; this handler only wraps
            // the result.
            return ResponseEntity.ok(journalService.findActifs(structureId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(
                ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    // ── FIND BY CATEGORIE ───────────────────────────────────────────

    @GetMapping("/by-categorie")
    public ResponseEntity<?> findByCategorie(
            @RequestParam String structureId,
            @RequestParam ComptaTypeJournal categorie) {
        try {
            // Spring converts the categorie query value into the enum before this method runs, so
            // an unknown value is rejected by the framework and never reaches this catch block.
            return ResponseEntity.ok(journalService.findByCategorie(structureId, categorie));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(
                ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    // ── GET CATEGORIES (all available types) ─────────────────────────

    @GetMapping("/categories")
    public ResponseEntity<?> getCategories() {
        // Produces one item per enum constant, in declaration order, exposing the API value and
        // label instead of the enum constant name. No structure id is needed and nothing here
        // throws, hence no try.
        List<JournalTypeUiItemDto> categories = Arrays.stream(ComptaTypeJournal.values())
            .map(c -> JournalTypeUiItemDto.builder()
                .value(c.getApiValue())
                .label(c.getLabel())
                .build())
            .toList();
        return ResponseEntity.ok(categories);
    }

    // ── GET CATEGORIE BY JOURNAL ID ──────────────────────────────────

    @GetMapping("/{id}/categorie")
    public ResponseEntity<?> getCategorieById(
            @PathVariable String id,
            @RequestParam String structureId) {
        try {
            ComptaTypeJournal cat = journalService.getCategorieById(structureId, id);
            // A null category from the service still gives 200, with categorie and label set to
            // null and journalId echoing the path id.
            return ResponseEntity.ok(
                JournalCategorieResponseDto.builder()
                    .journalId(id)
                    .categorie(cat != null ? cat.getApiValue() : null)
                    .label(cat != null ? cat.getLabel() : null)
                    .build());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(
                ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }
}
