/*
 * Exposes category create, update, delete and scoped reads under /api/category, so requests pass
 * the API security chain. Each handler calls one CategoryService method inside the same try
 * pattern. Most handlers map IllegalArgumentException to 400. Update and delete also map
 * EntityNotFoundException to 404. Any other exception becomes a 500 whose ReponseError message
 * ends with the exception text. The three list endpoints build their Pageable through the shared
 * pageable helper, so their paging and sort rules are identical.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.CategoryTypesSearchRequest;
import com.pelralio.suite.store.models.Category;
import com.pelralio.suite.store.models.enums.CategoryType;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.CategoryService;

import jakarta.persistence.EntityNotFoundException;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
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
 * Categories of a structure (products, services, units, expenses, departments, dishes...). Lookups
 * and lists are scoped by structureId and apiObjetId, as the service's queries are.
 */
@RestController
@RequestMapping("/api/category")
@CrossOrigin(origins = "*")
public class CategoryController {

    private final CategoryService categoryService;

    @Autowired
    public CategoryController(final CategoryService categoryService) {
        this.categoryService = categoryService;
    }

    /**
     * Creation answers 201 with the object the service returns rather than echoing the request
     * body.
     */
    @PostMapping
    public ResponseEntity<?> createCategory(@RequestBody final Category category) {
        try {
            return ResponseEntity.status(HttpStatus.CREATED).body(categoryService.createCategory(category));
        } catch (IllegalArgumentException e) {
            // Validation failures raised by the service come back as 400 with the service's
            // message unchanged.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            // Any other failure becomes 500 with its message appended to a French prefix; a null
            // message shows as the text null.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la création de la catégorie: " + e.getMessage()));
        }
    }

    /**
     * The id from the path overrides any id in the body.
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateCategory(@PathVariable final String id, @RequestBody final Category category) {
        try {
            category.setId(id);
            return ResponseEntity.ok(categoryService.updateCategory(category));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            // 404 when the service reports no such category. Java rejects the generic Exception
            // catch if it is placed before these narrower ones.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la mise à jour de la catégorie: " + e.getMessage()));
        }
    }

    /**
     * A category still used by equipment is refused by the service (400).
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteCategory(@PathVariable final String id) {
        try {
            categoryService.deleteCategory(id);
            // Success answers 200 with an empty body, not 204.
            return ResponseEntity.ok().build();
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la suppression de la catégorie: " + e.getMessage()));
        }
    }

    /**
     * All three values go to the service lookup, and an empty result becomes 404 naming the id.
     * There is no 400 branch here, so an IllegalArgumentException becomes a 500.
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> getCategoryById(
            @PathVariable final String id,
            @RequestParam final String structureId,
            @RequestParam final String apiObjetId) {
        try {
            Optional<Category> category = categoryService.getCategoryById(id, structureId, apiObjetId);
            if (category.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Catégorie non trouvée avec l'identifiant: " + id));
            }
            return ResponseEntity.ok(category.get());
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération de la catégorie: " + e.getMessage()));
        }
    }

    /**
     * Spring rejects a request lacking structureId or apiObjetId with 400 before this runs.
     * Omitted page and size give the first page of 20. filter is passed on as given, possibly
     * null.
     */
    @GetMapping
    public ResponseEntity<?> findAllCategorys(
            @RequestParam final String structureId,
            @RequestParam final String apiObjetId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        try {
            return ResponseEntity.ok(categoryService.findAllCategorys(
                    structureId, apiObjetId, pageable(page, size, sortBy, isAscending), filter));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des catégories: " + e.getMessage()));
        }
    }

    /**
     * categoryType binds from the query text to a CategoryType constant by name. An unknown name
     * fails conversion, and Spring answers 400 before the method runs.
     */
    @GetMapping("/by-type")
    public ResponseEntity<?> findAllCategorysByType(
            @RequestParam final CategoryType categoryType,
            @RequestParam final String structureId,
            @RequestParam final String apiObjetId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        try {
            return ResponseEntity.ok(categoryService.findAllCategorysByType(
                    categoryType, structureId, apiObjetId, pageable(page, size, sortBy, isAscending), filter));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des catégories: " + e.getMessage()));
        }
    }

    /**
     * Several types at once, with the per-column filters of the body.
     */
    @PostMapping("/search")
    public ResponseEntity<?> findAllCategorysByListType(
            @RequestParam final String structureId,
            @RequestParam final String apiObjetId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestBody final CategoryTypesSearchRequest body) {
        try {
            // The type list and column filters come from the JSON body. Scope, paging, sort and
            // the free-text filter stay in the query string, and a missing body is rejected with
            // 400 by Spring.
            return ResponseEntity.ok(categoryService.findAllCategorysByListType(
                    body.getCategoryTypes(), structureId, apiObjetId, pageable(page, size, sortBy, isAscending),
                    filter, body.getColumnFilters()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la recherche des catégories: " + e.getMessage()));
        }
    }

    /**
     * By priority then title unless sortBy (snake_case accepted) is given; descending when
     * isAscending is not true.
     */
    private static Pageable pageable(int page, int size, String sortBy, Boolean isAscending) {
        // The default order is priority ascending, with titre ascending breaking ties. isAscending
        // has no effect while sortBy is absent.
        Sort sort = Sort.by(Sort.Direction.ASC, "priority").and(Sort.by(Sort.Direction.ASC, "titre"));
        if (sortBy != null && !sortBy.trim().isEmpty()) {
            // E.g. ?sortBy=titre alone sorts titles from Z to A, and adding isAscending=true
            // reverses that.
            Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
            // A given sortBy replaces the whole default order, tie-breaker included, with the
            // single property that Utils.snakeToCamel returns for it.
            sort = Sort.by(direction, Utils.snakeToCamel(sortBy));
        }
        // PageRequest.of throws IllegalArgumentException for a negative page or a size below 1.
        // Each caller runs this inside its try, so that exception answers 400.
        return PageRequest.of(page, size, sort);
    }
}
