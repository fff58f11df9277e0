/*
 * A REST controller under /api/produit-forfaits that creates, reads, updates and deletes
 * ProduitForfaits records. It does this only by delegating to ProduitForfaitsService. Every
 * handler follows the same pattern: check the input for null or blank, call exactly one service
 * method, then turn the outcome into an HTTP status with a ReponseError body on failure.
 * Exceptions map the same way throughout: IllegalArgumentException becomes 400,
 * EntityNotFoundException becomes 404 in the handlers that catch it, and anything else becomes 500
 * with the exception message added after a fixed French prefix. The only state is the injected
 * service, and CORS is open to any origin.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.ProduitForfaits;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.ProduitForfaitsService;

import jakarta.persistence.EntityNotFoundException;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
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

@RestController
@RequestMapping("/api/produit-forfaits")
@CrossOrigin(origins = "*")
public class ProduitForfaitsController {

    /**
     * The controller's only collaborator. It is set once in the constructor and shared by every
     * handler.
     */
    private final ProduitForfaitsService produitForfaitsService;

    @Autowired
    public ProduitForfaitsController(ProduitForfaitsService produitForfaitsService) {
        this.produitForfaitsService = produitForfaitsService;
    }

    /**
     * Crée un nouveau produit forfait
     * POST /api/produit-forfaits
     *
     * @param produitForfaits Les données du produit forfait à créer
     * @return ResponseEntity avec le produit forfait créé ou message d'erreur
     */
    @PostMapping
    public ResponseEntity<?> createProduitForfaits(@RequestBody ProduitForfaits produitForfaits) {
        // The try covers both the guard and the service call, so a service exception becomes a
        // JSON error response instead of going to Spring's default error handling.
        try {
            // This guard returns 400 before the service is reached when no object was bound from
            // the body.
            if (produitForfaits == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les informations du produit forfait sont requises"));
            }

            // Validation and the lookup of linked records belong to the service, which signals
            // problems through the two exception types caught below.
            ProduitForfaits createdProduitForfaits = produitForfaitsService.createProduitForfaits(produitForfaits);
            // Answers 201 with the object the service returned, not the request object, so any
            // values set during persistence appear in the response.
            return ResponseEntity.status(HttpStatus.CREATED).body(createdProduitForfaits);

        } catch (IllegalArgumentException e) {
            // The service's own message is returned as is, with no prefix, so clients see exactly
            // the service's validation text.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            // This catch must stay above the generic Exception catch, because Java rejects a
            // subclass catch placed after its superclass.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            // This is the fallback for every other failure. The message is appended to a fixed
            // prefix, so a null exception message shows up as the text "null".
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la création du produit forfait: " + e.getMessage()));
        }
    }

    /**
     * Récupère tous les produits forfaits d'un équipement avec pagination
     * GET /api/produit-forfaits?equipementId={equipementId}&page={page}&size={size}
     *
     * @param equipementId Identifiant de l'équipement
     * @param page         Numéro de page (défaut: 0)
     * @param size         Taille de page (défaut: 20)
     * @return ResponseEntity avec la page des produits forfaits ou message d'erreur
     */
    @GetMapping
    public ResponseEntity<?> getAllProduitForfaits(
            @RequestParam String equipementId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size) {
        try {
            // equipementId is a required request parameter, so Spring rejects a request that omits
            // it before this method runs. This check catches a value that is present but empty or
            // made only of spaces.
            if (equipementId == null || equipementId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'équipement est requis"));
            }

            // PageRequest.of throws IllegalArgumentException for a negative page or a size below
            // 1. For example, page=-1 or size=0 ends up in the 400 catch below with Spring's
            // message.
            Pageable pageable = PageRequest.of(page, size);
            // The Page returned by the service is serialized directly, so the response holds the
            // content list plus paging metadata such as total elements and total pages.
            Page<ProduitForfaits> produitForfaits = produitForfaitsService.getAllProduitForfaits(equipementId, pageable);
            return ResponseEntity.ok(produitForfaits);

        } catch (IllegalArgumentException e) {
            // This covers both the PageRequest bounds errors and validation errors from the
            // service.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des produits forfaits: " + e.getMessage()));
        }
    }

    /**
     * Récupère un produit forfait par son identifiant
     * GET /api/produit-forfaits/{id}
     *
     * @param id Identifiant du produit forfait
     * @return ResponseEntity avec le produit forfait ou message d'erreur
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> getProduitForfaitsById(@PathVariable String id) {
        try {
            // A path variable is always bound on this route, so in practice this catches an id
            // made only of whitespace, such as an encoded space.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du produit forfait est requis"));
            }

            // A missing record comes back as an empty Optional, not as an exception. That is why
            // this handler has no EntityNotFoundException catch.
            Optional<ProduitForfaits> produitForfaits = produitForfaitsService.getProduitForfaitsById(id);
            if (produitForfaits.isEmpty()) {
                // Answers 404 and echoes the requested id in the message.
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Produit forfait introuvable avec l'identifiant: " + id));
            }

            // get() cannot throw here, because the empty case already returned above.
            return ResponseEntity.ok(produitForfaits.get());

        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération du produit forfait: " + e.getMessage()));
        }
    }

    /**
     * Met à jour un produit forfait existant
     * PUT /api/produit-forfaits/{id}
     *
     * @param id              Identifiant du produit forfait
     * @param produitForfaits Les nouvelles données du produit forfait
     * @return ResponseEntity avec le produit forfait mis à jour ou message d'erreur
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateProduitForfaits(@PathVariable String id, @RequestBody ProduitForfaits produitForfaits) {
        try {
            // Only the body is checked here. The path id is not checked for blank in this handler.
            if (produitForfaits == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les informations du produit forfait sont requises"));
            }

            // The path id overwrites any id inside the body, so the URL alone decides which record
            // is updated.
            produitForfaits.setId(id);
            // The service receives the whole object. A record that does not exist is expected to
            // come back as EntityNotFoundException, which maps to 404.
            ProduitForfaits updatedProduitForfaits = produitForfaitsService.updateProduitForfaits(produitForfaits);
            // Answers 200 with the object returned by the service after the update.
            return ResponseEntity.ok(updatedProduitForfaits);

        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la mise à jour du produit forfait: " + e.getMessage()));
        }
    }

    /**
     * Supprime un produit forfait par son identifiant
     * DELETE /api/produit-forfaits/{id}
     *
     * @param id Identifiant du produit forfait à supprimer
     * @return ResponseEntity sans contenu ou message d'erreur
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteProduitForfaits(@PathVariable String id) {
        try {
            // This is the same blank-id guard as the single read.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du produit forfait est requis"));
            }

            // The service returns nothing, so success means no exception was thrown.
            produitForfaitsService.deleteProduitForfaits(id);
            // Answers 200 with an empty body, not 204.
            return ResponseEntity.ok().build();

        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            // An id with no matching record reaches the client as 404, carrying the service's
            // message.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la suppression du produit forfait: " + e.getMessage()));
        }
    }

    /**
     * Récupère les produits forfaits par type d'équipement
     * GET /api/produit-forfaits/by-type?equipementType={equipementType}
     *
     * @param equipementType Type d'équipement
     * @return ResponseEntity avec la liste des produits forfaits ou message d'erreur
     */
    @GetMapping("/by-type")
    public ResponseEntity<?> getProduitForfaitsByType(@RequestParam String equipementType) {
        try {
            // equipementType is a required parameter, so this check only rejects an empty or
            // whitespace-only value.
            if (equipementType == null || equipementType.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le type d'équipement est requis"));
            }

            // An empty list from the service is still returned with 200, not 404.
            List<ProduitForfaits> produitForfaits = produitForfaitsService.getProduitForfaitsByType(equipementType);
            return ResponseEntity.ok(produitForfaits);

        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des produits forfaits par type: " + e.getMessage()));
        }
    }

    /**
     * Recherche des produits forfaits par nom
     * GET /api/produit-forfaits/search?name={searchTerm}
     *
     * @param name Terme de recherche
     * @return ResponseEntity avec la liste des produits forfaits ou message d'erreur
     */
    @GetMapping("/search")
    public ResponseEntity<?> searchProduitForfaitsByName(@RequestParam String name) {
        try {
            // A term made only of spaces is rejected. Any other term is passed to the service
            // untrimmed.
            if (name == null || name.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le nom de recherche est requis"));
            }

            // How the name matches, for example case handling or partial matching, is decided
            // entirely by the service.
            List<ProduitForfaits> produitForfaits = produitForfaitsService.searchProduitForfaitsByName(name);
            return ResponseEntity.ok(produitForfaits);

        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la recherche des produits forfaits: " + e.getMessage()));
        }
    }

    /**
     * Récupère les produits forfaits par identifiant de équipement
     * GET /api/produit-forfaits/by-equipement/{equipementId}
     *
     * @param equipementId Identifiant de l'équipement
     * @return ResponseEntity avec la liste des produits forfaits ou message d'erreur
     */
    @GetMapping("/by-equipement/{equipementId}")
    public ResponseEntity<?> getProduitForfaitsByEquipementId(@PathVariable("equipementId") String equipementId) {
        try {
            // This is the path-variable version of the equipment lookup. It returns a plain list
            // with no paging, unlike the paged list at the collection root.
            if (equipementId == null || equipementId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'équipement est requis"));
            }

            // The result is returned as a list, and an empty list still gets 200.
            List<ProduitForfaits> produitForfaits = produitForfaitsService.getProduitForfaitsByEquipementId(equipementId);
            return ResponseEntity.ok(produitForfaits);

        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des produits forfaits par équipement: " + e.getMessage()));
        }
    }

    /**
     * Récupère les produits forfaits par identifiant de forfait
     * GET /api/produit-forfaits/by-forfait/{forfaitId}
     *
     * @param forfaitId Identifiant du forfait
     * @return ResponseEntity avec la liste des produits forfaits ou message d'erreur
     */
    @GetMapping("/by-forfait/{forfaitId}")
    public ResponseEntity<?> getProduitForfaitsByForfaitId(@PathVariable String forfaitId) {
        try {
            // This is the same blank check as the other id-based handlers, applied to the forfait
            // id.
            if (forfaitId == null || forfaitId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du forfait est requis"));
            }

            // As with the other list queries, no matches gives 200 with an empty list.
            List<ProduitForfaits> produitForfaits = produitForfaitsService.getProduitForfaitsByForfaitId(forfaitId);
            return ResponseEntity.ok(produitForfaits);

        } catch (IllegalArgumentException e) {
            // This handler alone prints the stack trace to standard error before answering. The
            // other handlers return the error without logging it.
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            // The trace is printed for unexpected failures too, before the 500 response.
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des produits forfaits par forfait: " + e.getMessage()));
        }
    }


    /**
     * Supprime tous les produits forfaits associés à un équipement
     * DELETE /api/produit-forfaits/by-equipement/{equipementId}
     *
     * @param equipementId Identifiant de l'équipement
     * @return ResponseEntity sans contenu ou message d'erreur
     */
    @DeleteMapping("/by-equipement/{equipementId}")
    public ResponseEntity<?> deleteProduitForfaitsByEquipementId(@PathVariable String equipementId) {
        try {
            // The guard stops an empty id from reaching a bulk delete in the service.
            if (equipementId == null || equipementId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'équipement est requis"));
            }

            // Deletes every record linked to the equipment. There is no EntityNotFoundException
            // catch here, so the only error statuses are 400 and 500.
            produitForfaitsService.deleteProduitForfaitsByEquipementId(equipementId);
            // Answers 200 with an empty body, whether or not anything was deleted as far as this
            // handler can tell.
            return ResponseEntity.ok().build();

        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la suppression des produits forfaits: " + e.getMessage()));
        }
    }

    /**
     * Supprime tous les produits forfaits associés à un forfait
     * DELETE /api/produit-forfaits/by-forfait/{forfaitId}
     *
     * @param forfaitId Identifiant du forfait
     * @return ResponseEntity sans contenu ou message d'erreur
     */
    @DeleteMapping("/by-forfait/{forfaitId}")
    public ResponseEntity<?> deleteProduitForfaitsByForfaitId(@PathVariable String forfaitId) {
        try {
            // This is the same blank check, applied before a bulk delete by forfait.
            if (forfaitId == null || forfaitId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du forfait est requis"));
            }

            // Removes every record linked to the forfait. The only error statuses are 400 and 500.
            produitForfaitsService.deleteProduitForfaitsByForfaitId(forfaitId);
            return ResponseEntity.ok().build();

        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la suppression des produits forfaits: " + e.getMessage()));
        }
    }
}
