/*
 * Exposes each structure's chart of accounts over REST, most endpoints taking a structureId and
 * handing it to ComptaPlanComptableService for paging, listing, searching, CRUD, default accounts
 * and initialisation. Nearly every handler wraps its service call in the same try block, which
 * turns an IllegalArgumentException into a 400 carrying an ErrorResponseDto, while the four
 * defauts endpoints widen that catch to any Exception. The two UI list endpoints at the end need
 * no structure and no service: they build label lists straight from the ComptaCategorieCompte and
 * ClasseComptable enums.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.dto.compta.CategorieCompteUiItemDto;
import com.pelralio.suite.store.dto.compta.ClasseComptableUiItemDto;
import com.pelralio.suite.store.dto.compta.ErrorResponseDto;
import com.pelralio.suite.store.dto.compta.MessageResponseDto;
import com.pelralio.suite.store.dto.compta.MouvementableResponseDto;
import com.pelralio.suite.store.dto.compta.ValidationSensResponseDto;
import com.pelralio.suite.store.models.compta.ComptaComptePlan;
import com.pelralio.suite.store.models.enums.ClasseComptable;
import com.pelralio.suite.store.models.enums.ComptaCategorieCompte;
import com.pelralio.suite.store.models.enums.SensComptable;
import com.pelralio.suite.store.services.compta.ComptaPlanComptableService;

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
 * Controller REST pour le référentiel comptable.
 *
 * Utilise ComptaPlanComptableService.
 */
@Slf4j
@RestController
@RequestMapping("/api/compta/referentiel")
@RequiredArgsConstructor
public class ComptaReferentielController {

    /**
     * Only collaborator, injected by Lombok's RequiredArgsConstructor; the controller holds no
     * other state.
     */
    private final ComptaPlanComptableService planComptableService;

    /**
     * Builds the paging request for getPlansOhada, capping size at 200: a client asking for
     * size=500 gets 200 rows per page, while size=20 passes through unchanged.
     */
    private Pageable buildPageable(int page, int size, String sortBy, boolean isAscending) {
        Sort sort = isAscending
                ? Sort.by(sortBy).ascending()
                : Sort.by(sortBy).descending();
        // PageRequest.of throws IllegalArgumentException for a negative page or a size below 1
        // (size=0, for example), and because the caller invokes this inside its try block, that
        // becomes a 400 response.
        return PageRequest.of(page, Math.min(size, 200), sort);
    }

    // =========================================================================
    // PLAN COMPTABLE OHADA — CRUD
    // =========================================================================

    @GetMapping("/plan-ohada")
    public ResponseEntity<?> getPlansOhada(
            @RequestParam String structureId,
            @RequestParam(required = false) String filter,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(defaultValue = "numeroCompte") String sortBy,
            @RequestParam(defaultValue = "true") boolean isAscending) {
        try {
            Pageable pageable = buildPageable(page, size, sortBy, isAscending);
            // filter is passed as null when omitted, and sortBy comes straight from the request
            // with numeroCompte as the default.
            Page<ComptaComptePlan> result = planComptableService.getPlansOhada(structureId, filter, pageable);
            return ResponseEntity.ok(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    /**
     * Spring matches literal paths such as /plan-ohada/all, /search, /by-numero, /actifs and
     * /prefix ahead of the /plan-ohada/{id} pattern, so these words are never read as an id.
     */
    @GetMapping("/plan-ohada/all")
    public ResponseEntity<?> getAllPlans(@RequestParam String structureId) {
        try {
            // Unpaged counterpart of getPlansOhada: the service's list is returned whole, without
            // the 200-row cap applied in buildPageable.
            List<ComptaComptePlan> result = planComptableService.getAll(structureId);
            return ResponseEntity.ok(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/plan-ohada/{id}")
    public ResponseEntity<?> getPlanById(@PathVariable String id, @RequestParam String structureId) {
        try {
            // The service takes structureId first and then id, the reverse of this handler's
            // parameter order.
            ComptaComptePlan result = planComptableService.getById(structureId, id);
            return ResponseEntity.ok(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @PostMapping("/plan-ohada")
    public ResponseEntity<?> createPlan(
            @RequestParam String structureId,
            @RequestBody ComptaComptePlan compte) {
        try {
            // The body is handed over as received; unlike the tampon save endpoint, this handler
            // does not copy the query structureId into the body.
            ComptaComptePlan result = planComptableService.create(structureId, compte);
            return ResponseEntity.ok(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @PutMapping("/plan-ohada/{id}")
    public ResponseEntity<?> updatePlan(
            @PathVariable String id,
            @RequestParam String structureId,
            @RequestBody ComptaComptePlan data) {
        try {
            // id comes from the path and data from the body; as with getPlanById, the service
            // receives structureId first.
            ComptaComptePlan result = planComptableService.update(structureId, id, data);
            return ResponseEntity.ok(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @DeleteMapping("/plan-ohada/{id}")
    public ResponseEntity<?> deletePlan(@PathVariable String id, @RequestParam String structureId) {
        try {
            // On success a fixed confirmation message is returned rather than the deleted account.
            planComptableService.delete(structureId, id);
            return ResponseEntity.ok(MessageResponseDto.builder().message("Compte supprimé avec succès").build());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/plan-ohada/search")
    public ResponseEntity<?> searchPlans(
            @RequestParam String structureId,
            @RequestParam String q) {
        try {
            // q is required, so Spring rejects a request without it before this block runs, but an
            // empty q still reaches the service.
            List<ComptaComptePlan> result = planComptableService.search(structureId, q);
            return ResponseEntity.ok(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/plan-ohada/by-numero")
    public ResponseEntity<?> findByNumero(@RequestParam String structureId, @RequestParam Long numero) {
        try {
            ComptaComptePlan result = planComptableService.findByNumero(structureId, numero);
            return ResponseEntity.ok(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/plan-ohada/by-categorie")
    public ResponseEntity<?> findByCategorie(
            @RequestParam String structureId,
            @RequestParam ComptaCategorieCompte categorie) {
        try {
            List<ComptaComptePlan> result = planComptableService.findByCategorie(structureId, categorie);
            return ResponseEntity.ok(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/plan-ohada/by-classe")
    public ResponseEntity<?> findByClasse(
            @RequestParam String structureId,
            @RequestParam ClasseComptable classe) {
        try {
            List<ComptaComptePlan> result = planComptableService.findByClasse(structureId, classe);
            return ResponseEntity.ok(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/plan-ohada/actifs")
    public ResponseEntity<?> findActifs(@RequestParam String structureId) {
        try {
            return ResponseEntity.ok(planComptableService.findActifs(structureId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/plan-ohada/lettrables")
    public ResponseEntity<?> findLettrables(@RequestParam String structureId) {
        try {
            return ResponseEntity.ok(planComptableService.findLettrables(structureId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/plan-ohada/prefix")
    public ResponseEntity<?> findByPrefix(
            @RequestParam String structureId,
            @RequestParam String prefix) {
        try {
            // prefix is bound as a String, so leading zeros and any characters are passed to the
            // service unchanged.
            return ResponseEntity.ok(planComptableService.findByNumeroPrefix(structureId, prefix));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/plan-ohada/{id}/is-mouvementable")
    public ResponseEntity<?> isMouvementable(@PathVariable String id, @RequestParam String structureId) {
        try {
            // The account is loaded first and then passed to isMouvementable; if getById throws
            // IllegalArgumentException, the second call never runs and the client gets 400.
            ComptaComptePlan compte = planComptableService.getById(structureId, id);
            boolean mouvementable = planComptableService.isMouvementable(compte);
            return ResponseEntity.ok(MouvementableResponseDto.builder().mouvementable(mouvementable).build());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @PostMapping("/plan-ohada/{id}/validate-sens")
    public ResponseEntity<?> validateSens(
            @PathVariable String id,
            @RequestParam String structureId,
            @RequestParam SensComptable sens) {
        try {
            ComptaComptePlan compte = planComptableService.getById(structureId, id);
            // The result is never read here: a sens counts as valid exactly when validateSens
            // returns without throwing, which the handler reports as valid=true.
            planComptableService.validateSens(compte, sens);
            return ResponseEntity.ok(ValidationSensResponseDto.builder().valid(true).build());
        } catch (IllegalArgumentException e) {
            // Unlike the other handlers, a failure keeps the ValidationSensResponseDto shape, with
            // valid=false plus the message, so clients read one response type for both outcomes;
            // this catch also covers an IllegalArgumentException from the getById call.
            return ResponseEntity.badRequest().body(
                    ValidationSensResponseDto.builder().valid(false).error(e.getMessage()).build());
        }
    }

    @GetMapping("/plan-ohada/defauts/client")
    public ResponseEntity<?> getCompteClientDefaut(@RequestParam String structureId) {
        try {
            // These four default-account lookups catch Exception, not just
            // IllegalArgumentException, so any failure thrown by the service comes back as a 400
            // with its message instead of a 500.
            return ResponseEntity.ok(planComptableService.getCompteClientDefaut(structureId));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/plan-ohada/defauts/fournisseur")
    public ResponseEntity<?> getCompteFournisseurDefaut(@RequestParam String structureId) {
        try {
            return ResponseEntity.ok(planComptableService.getCompteFournisseurDefaut(structureId));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/plan-ohada/defauts/banque")
    public ResponseEntity<?> getCompteBanqueDefaut(@RequestParam String structureId) {
        try {
            return ResponseEntity.ok(planComptableService.getCompteBanqueDefaut(structureId));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/plan-ohada/defauts/caisse")
    public ResponseEntity<?> getCompteCaisseDefaut(@RequestParam String structureId) {
        try {
            return ResponseEntity.ok(planComptableService.getCompteCaisseDefaut(structureId));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @PostMapping("/plan-ohada/init")
    public ResponseEntity<?> initPlanOhada(
            @RequestParam String structureId,
            @RequestParam(required = false, defaultValue = "") String apiObjetId) {
        try {
            // When apiObjetId is omitted it defaults to the empty string rather than null, so the
            // service never receives null for it.
            planComptableService.initPlanOHADA(structureId, apiObjetId);
            return ResponseEntity.ok(MessageResponseDto.builder()
                    .message("Plan OHADA initialisé avec succès").build());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    // =========================================================================
    // UI HELPERS PLAN COMPTABLE
    // =========================================================================

    @GetMapping("/plan-ohada/ui/clients")
    public ResponseEntity<?> getComptesClients(@RequestParam String structureId) {
        try {
            // The four UI account lists follow the same pattern as the lookups above: one service
            // call for the structure, and a 400 on IllegalArgumentException.
            return ResponseEntity.ok(planComptableService.getComptesClients(structureId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/plan-ohada/ui/fournisseurs")
    public ResponseEntity<?> getComptesFournisseurs(@RequestParam String structureId) {
        try {
            return ResponseEntity.ok(planComptableService.getComptesFournisseurs(structureId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/plan-ohada/ui/debiteurs")
    public ResponseEntity<?> getComptesDebiteurs(@RequestParam String structureId) {
        try {
            return ResponseEntity.ok(planComptableService.getComptesDebiteurs(structureId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/plan-ohada/ui/crediteurs")
    public ResponseEntity<?> getComptesCrediteurs(@RequestParam String structureId) {
        try {
            return ResponseEntity.ok(planComptableService.getComptesCrediteurs(structureId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/plan-ohada/ui/categories")
    public ResponseEntity<?> getCategories() {
        // Builds one UI item per ComptaCategorieCompte constant in declaration order; value is the
        // constant name a client can send back to /by-categorie, and a constant with no classe or
        // sens yields null in those fields rather than failing.
        List<CategorieCompteUiItemDto> categories = Arrays.stream(ComptaCategorieCompte.values())
                .map(c -> CategorieCompteUiItemDto.builder()
                        .value(c.name())
                        .label(c.getDisplayName())
                        .classeComptable(c.getClasseComptable() != null
                                ? c.getClasseComptable().name()
                                : null)
                        .sensNormal(c.getSensNormal() != null
                                ? c.getSensNormal().name()
                                : null)
                        .build())
                .toList();
        return ResponseEntity.ok(categories);
    }

    @GetMapping("/plan-ohada/ui/classes")
    public ResponseEntity<?> getClasses() {
        // Same approach for ClasseComptable: value holds the constant name accepted by /by-classe
        // and label holds its display text, with no structureId needed because the enum fixes the
        // list.
        List<ClasseComptableUiItemDto> classes = Arrays.stream(ClasseComptable.values())
                .map(c -> ClasseComptableUiItemDto.builder()
                        .value(c.name())
                        .label(c.getLabel())
                        .build())
                .toList();
        return ResponseEntity.ok(classes);
    }
}
