package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.CustomPrise;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.CustomPriseService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.validation.Valid;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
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
 * Contrôleur REST pour gérer les opérations CRUD sur les prises personnalisées
 */
@RestController
@RequestMapping("/api/custom-prise")
@CrossOrigin(origins = "*")
public class CustomPriseController {

    /**
     * The service is injected once through the constructor and never reassigned, so every request
     * shares the same instance.
     */
    private final CustomPriseService customPriseService;

    @Autowired
    public CustomPriseController(CustomPriseService customPriseService) {
        this.customPriseService = customPriseService;
    }

    /**
     * Crée une nouvelle prise personnalisée
     *
     * @param customPrise L'objet CustomPrise à créer
     * @return Une réponse HTTP contenant la prise personnalisée créée ou un message d'erreur
     */
    @PostMapping
    public ResponseEntity<?> createCustomPrise(@RequestBody @Valid CustomPrise customPrise) {
        try {
            // Vérifier si le corps de la requête est fourni
            if (customPrise == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            // Vérifier si l'ID de l'équipement est fourni
            if (customPrise.getEquipementId() == null || customPrise.getEquipementId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'équipement est requis"));
            }

            // Créer la prise personnalisée via le service
            CustomPrise createdCustomPrise = customPriseService.createCustomPrise(customPrise);

            // Retourner la prise personnalisée créée avec le statut 201 CREATED
            return ResponseEntity.status(HttpStatus.CREATED).body(createdCustomPrise);
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException raised by the service is treated as a client error and its
            // message is returned as is, while any other exception gives 500.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            // The exception message is appended to the 500 response body, so whatever text the
            // service or persistence layer puts in it reaches the client.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la création de la prise personnalisée: " + e.getMessage()));
        }
    }

    /**
     * Met à jour une prise personnalisée existante
     *
     * @param id L'identifiant de la prise personnalisée à mettre à jour
     * @param customPrise L'objet CustomPrise avec les nouvelles valeurs
     * @return Une réponse HTTP contenant la prise personnalisée mise à jour ou un message d'erreur
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateCustomPrise(@PathVariable String id, @RequestBody @Valid CustomPrise customPrise) {
        try {
            // Vérifier si l'ID est fourni
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la prise personnalisée est requis"));
            }

            // Vérifier si le corps de la requête est fourni
            if (customPrise == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            // S'assurer que l'ID dans le corps correspond à l'ID dans le chemin
            customPrise.setId(id);

            // Mettre à jour la prise personnalisée via le service
            CustomPrise updatedCustomPrise = customPriseService.updateCustomPrise(customPrise);

            // Retourner la prise personnalisée mise à jour avec le statut 200 OK
            return ResponseEntity.ok(updatedCustomPrise);
        } catch (EntityNotFoundException e) {
            // The EntityNotFoundException handler must stay before the generic Exception handler,
            // otherwise a missing entity would be answered with 500 instead of 404.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la mise à jour de la prise personnalisée: " + e.getMessage()));
        }
    }

    /**
     * Supprime une prise personnalisée
     *
     * @param id L'identifiant de la prise personnalisée à supprimer
     * @return Une réponse HTTP avec statut 200 si supprimé ou un message d'erreur
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteCustomPrise(@PathVariable String id) {
        try {
            // Vérifier si l'ID est fourni
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la prise personnalisée est requis"));
            }

            // Supprimer la prise personnalisée via le service
            customPriseService.deleteCustomPrise(id);

            // Retourner une réponse de succès avec le statut 200 OK
            return ResponseEntity.ok().body("Prise personnalisée supprimée avec succès");
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la suppression de la prise personnalisée: " + e.getMessage()));
        }
    }

    /**
     * Désactive logiquement une prise personnalisée (soft delete)
     *
     * @param id L'identifiant de la prise personnalisée à désactiver
     * @return Une réponse HTTP avec statut 200 si désactivé ou un message d'erreur
     */
    @DeleteMapping("/{id}/soft")
    public ResponseEntity<?> softDeleteCustomPrise(@PathVariable String id) {
        try {
            // Vérifier si l'ID est fourni
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la prise personnalisée est requis"));
            }

            // Désactiver la prise personnalisée via le service
            customPriseService.softDeleteCustomPrise(id);

            // Retourner une réponse de succès avec le statut 200 OK
            return ResponseEntity.ok().body("Prise personnalisée désactivée avec succès");
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la suppression logique de la prise personnalisée: " + e.getMessage()));
        }
    }

    /**
     * Récupère une prise personnalisée par son ID
     *
     * @param id L'identifiant de la prise personnalisée à récupérer
     * @return Une réponse HTTP contenant la prise personnalisée ou un message d'erreur
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> findCustomPriseById(@PathVariable String id) {
        try {
            // Vérifier si l'ID est fourni
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la prise personnalisée est requis"));
            }

            // Récupérer la prise personnalisée via le service
            Optional<CustomPrise> customPriseOpt = customPriseService.getCustomPriseById(id);

            // A missing entity is reported here through an empty Optional rather than an
            // exception, so this endpoint has no EntityNotFoundException handler, unlike update
            // and delete.
            if (customPriseOpt.isPresent()) {
                // Retourner la prise personnalisée avec le statut 200 OK
                return ResponseEntity.ok(customPriseOpt.get());
            } else {
                // Retourner une réponse 404 NOT FOUND si aucune prise n'est trouvée
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Prise personnalisée non trouvée avec l'identifiant: " + id));
            }
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération de la prise personnalisée: " + e.getMessage()));
        }
    }

    /**
     * Récupère toutes les prises personnalisées d'un équipement avec pagination
     *
     * @param equipementId L'identifiant de l'équipement
     * @param page Numéro de page (0-based)
     * @param size Taille de la page
     * @param sortBy Champ de tri (optionnel)
     * @param isAscending Ordre de tri (true pour ascendant, false pour descendant)
     * @return Une réponse HTTP contenant une page de prises personnalisées ou un message d'erreur
     */
    @GetMapping("/equipement/{equipementId}")
    public ResponseEntity<?> findAllCustomPrisesByEquipement(
            @PathVariable String equipementId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            // Vérifier si l'ID de l'équipement est fourni
            if (equipementId == null || equipementId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'équipement est requis"));
            }

            // Configurer le tri
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            // The default sort, newest first on createAt, is kept only when sortBy is absent or
            // blank; a given sortBy replaces it entirely rather than adding a second key.
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // A sortBy parameter without isAscending sorts descending, the same direction as
                // the default; only an explicit true gives ascending order.
                Sort.Direction direction = (isAscending != null && isAscending) ? 
                    Sort.Direction.ASC : Sort.Direction.DESC;
                // The sortBy value is passed through unchecked as a property name, so an unknown
                // field can fail only later, when the service runs the query.
                sort = Sort.by(direction, sortBy);
            }

            // Créer l'objet Pageable
            Pageable pageable = PageRequest.of(page, size, sort);

            // Récupérer les prises personnalisées via le service
            Page<CustomPrise> customPrises = customPriseService.findAllCustomPrisesByEquipement(equipementId, pageable);

            // Retourner la page de prises personnalisées avec le statut 200 OK
            return ResponseEntity.ok(customPrises);
        } catch (IllegalArgumentException e) {
            // PageRequest.of throws IllegalArgumentException when page is negative or size is
            // below one, so for example page=-1 or size=0 lands here as 400 rather than 500.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des prises personnalisées: " + e.getMessage()));
        }
    }

    /**
     * Calcule la valeur des prises personnalisées d'un équipement pour une quantité donnée
     *
     * @param qte La quantité
     * @param equipementId L'identifiant de l'équipement
     * @return La valeur calculée par le service
     */
    @GetMapping
    public Double returCustomPrisesByQte(@RequestParam  Double qte, @RequestParam String equipementId){
        return  customPriseService.returCustomPrisesByQte(qte, equipementId);
    }
}
