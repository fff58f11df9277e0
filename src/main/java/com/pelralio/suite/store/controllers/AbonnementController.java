/*
 * REST handlers under /api/abonnement that read and update subscriptions, set their enabled app
 * keys, merge client-sent initial data and assemble a full data bundle for another client. Each
 * handler checks its ids first, delegates to the injected services and maps outcomes to HTTP
 * statuses: 400 for blank input, 404 for absent entities or EntityNotFoundException, and 500 with
 * the exception message otherwise. The bundle handler checks the user, structure and subscription
 * in that order. It then requires the requester to belong to the subscription's apiObjetId before
 * loading the related lists.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.config.security.api.ApiSecurityContext;
import com.pelralio.suite.store.dto.UpdateAbonnementPluginsRequest;
import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.CompletedInitialDatas;
import com.pelralio.suite.store.models.DepartementStructureid;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.AppKey;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.AbonnementService;
import com.pelralio.suite.store.services.AccessRoleService;
import com.pelralio.suite.store.services.RemoteApiProxyService;
import com.pelralio.suite.store.services.RoleIdStructureIdService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.services.SyncDeviceClockSkewService;
import com.pelralio.suite.store.services.UserAccountService;
import com.pelralio.suite.store.sync.SyncCompletedInitialDatasService;

import jakarta.persistence.EntityNotFoundException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/abonnement")
@CrossOrigin(origins = "*")
public class AbonnementController {
    
    private final AbonnementService abonnementService;
    private final UserAccountService userAccountService;
    private final StructureService structureService;
    private final AccessRoleService accessRoleService;
    private final RoleIdStructureIdService roleIdStructureIdService;
    /**
     * Used only by mergeAndGetAbonnement.
     */
    private final SyncCompletedInitialDatasService syncCompletedInitialDatasService;
    /**
     * The two optional beans stay null when no such bean exists. Field injection sets them after
     * the constructor has run. getCompletedAbonnement null-checks both before using them.
     */
    @Autowired(required = false)
    private RemoteApiProxyService remoteApiProxyService;

    /**
     * Only read by getCompletedAbonnement, together with remoteApiProxyService.
     */
    @Autowired(required = false)
    private SyncDeviceClockSkewService syncDeviceClockSkewService;

    /**
     * Constructeur pour l'injection de dépendances
     * 
     * @param abonnementService Service de gestion des abonnements
     * @param userAccountService Service de gestion des comptes utilisateurs
     * @param structureService Service de gestion des structures
     * @param accessRoleService Service de gestion des rôles d'accès
     * @param roleIdStructureIdService Service de gestion des rôles par structure
     * @param syncCompletedInitialDatasService Service de sauvegarde des données initiales inter pc
     */
    public AbonnementController(AbonnementService abonnementService,
                                UserAccountService userAccountService,
                                StructureService structureService,
                                AccessRoleService accessRoleService,
                                RoleIdStructureIdService roleIdStructureIdService,
                                SyncCompletedInitialDatasService syncCompletedInitialDatasService) {
        this.abonnementService = abonnementService;
        this.userAccountService = userAccountService;
        this.structureService = structureService;
        this.accessRoleService = accessRoleService;
        this.roleIdStructureIdService = roleIdStructureIdService;
        this.syncCompletedInitialDatasService = syncCompletedInitialDatasService;
    }
    
    /**
     * Endpoint 1: Récupère l'abonnement actuel d'un utilisateur
     * 
     * @param userId L'identifiant de l'utilisateur
     * @return L'objet Abonnement ou 404 si non trouvé
     */
    @GetMapping("/current")
    public ResponseEntity<?> getCurrentAbonnement(@RequestParam(required = false) String userId) {
        // Blank means null, empty or whitespace only after trim; such ids get 400 before any
        // service call.
        try {
            if (userId == null || userId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                                "L'identifiant de l'utilisateur est requis"));
            }
            
            // An absent subscription gives 404 with a fixed message rather than an empty body.
            Optional<Abonnement> abonnementOpt = abonnementService.getCurrentAbonnement(userId);
            if (abonnementOpt.isPresent()) {
                return ResponseEntity.ok(abonnementOpt.get());
            }

            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, 
                            "Abonnement introuvable"));
            
        } catch (Exception e) {
            // Any exception from the lookup, runtime ones included, becomes a 500. Its message has
            // e.getMessage() appended, which is the text "null" when the exception has no message.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la récupération de l'abonnement: " + e.getMessage()));
        }
    }
    
    /**
     * Endpoint 2: Met à jour les statistiques d'un abonnement
     * 
     * @param abonnement Objet Abonnement contenant les nouvelles statistiques
     * @return L'objet Abonnement mis à jour
     */
    @PutMapping("/stats")
    public ResponseEntity<?> updateAbonnementStats(@RequestBody Abonnement abonnement) {
        try {
            // Rejects a null body, a null id and a whitespace-only id with 400; no other field is
            // checked here.
            if (abonnement == null || abonnement.getId() == null || 
                abonnement.getId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                                "L'abonnement avec un identifiant est requis"));
            }
            
            // The EntityNotFoundException catch must stay before the generic Exception catch: Java
            // requires this, and that order is what keeps the 404 apart from the 500.
            Abonnement updated = abonnementService.updateAbonnementStats(abonnement);
            return ResponseEntity.ok(updated);
            
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la mise à jour des statistiques: " + e.getMessage()));
        }
    }

    /**
     * Merges the client's CompletedInitialDatas for the given apiObjetId through the sync service
     * and returns the server-side result. Unlike the other handlers, it also prints the stack
     * trace on unexpected errors.
     */
    @PostMapping(value = "/merge/all/{apiObjetId}")
    public ResponseEntity<?> mergeAndGetAbonnement(
            @PathVariable(name = "apiObjetId") String apiObjetId,
            @RequestBody CompletedInitialDatas localData) {
        try {
            // Catches a whitespace-only path segment; localData is passed on to the service
            // without any checks here.
            if (apiObjetId == null || apiObjetId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'identifiant de l'abonnement est requis"));
            }

            // The service result is returned as is, with 200.
            CompletedInitialDatas serverData = syncCompletedInitialDatasService.syncAndReturn(localData, apiObjetId);
            return ResponseEntity.ok(serverData);

        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            // The stack trace goes to standard error in addition to the 500 response body.
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la fusion de l'abonnement: " + e.getMessage()));
        }
    }

    /**
     * Endpoint 3: Récupère un abonnement par son identifiant
     * 
     * @param id L'identifiant de l'abonnement
     * @return L'objet Abonnement ou 404 si non trouvé
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> getAbonnementById(@PathVariable String id) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                                "L'identifiant de l'abonnement est requis"));
            }
            
            // Looks up by the subscription's own id; getCompletedAbonnement makes this same call
            // before switching to the apiObjetId key.
            Optional<Abonnement> abonnementOpt = abonnementService.getAbonnementById(id);
            if (abonnementOpt.isPresent()) {
                return ResponseEntity.ok(abonnementOpt.get());
            }
            
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, 
                            "Abonnement introuvable"));
            
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la récupération de l'abonnement: " + e.getMessage()));
        }
    }

    /**
     * Endpoint 6: Définit la liste des applications (plugInsKeys) actives pour l'abonnement
     * Body: PUT /{id}/plugins { "appKeys": ["FACTURES", "INVENTAIRES", ...] }
     */
    @PutMapping("/{id}/plugins")
    public ResponseEntity<?> updatePlugInsKeys(
            @PathVariable String id,
            @RequestBody UpdateAbonnementPluginsRequest request
    ) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'identifiant de l'abonnement est requis"));
            }

            // A missing subscription throws here, and the catch below turns it into a 404, so an
            // unknown id never reaches the list update.
            Abonnement abo = abonnementService.getAbonnementById(id)
                    .orElseThrow(() -> new EntityNotFoundException("Abonnement introuvable"));

            // Ne garder que les clés reconnues, sans doublon, dans l'ordre reçu
            Set<String> ordered = new LinkedHashSet<>();
            // A null request or null appKeys leaves the set empty before the mandatory keys are
            // added. Names for which AppKey.fromName gives null are dropped without error. The
            // stored value is key.name(), the enum's own name, not the raw string. The
            // LinkedHashSet keeps the first occurrence of each key in the order received, so
            // recognised keys A, B, A become A, B.
            if (request != null && request.appKeys() != null) {
                for (String raw : request.appKeys()) {
                    AppKey key = AppKey.fromName(raw);
                    if (key != null) {
                        ordered.add(key.name());
                    }
                }
            }

            // S'assurer que les apps incontournables sont présentes
            ordered.add(AppKey.TABLEAU_DE_BORD.name());
            // Both mandatory keys are added after the client's keys. A key the client already sent
            // keeps its earlier place; otherwise it goes at the end. For example, [PARAMETRES, K]
            // becomes [PARAMETRES, K, TABLEAU_DE_BORD].
            ordered.add(AppKey.PARAMETRES.name());

            // Copies the set into a new ArrayList, so the entity gets a list in the set's
            // insertion order.
            abo.setPlugInsKeys(new ArrayList<>(ordered));
            // Saves the whole entity through updateAbonnement; the body is the entity that the
            // service returns.
            Abonnement updated = abonnementService.updateAbonnement(abo);
            return ResponseEntity.ok(updated);
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la mise à jour des applications: " + e.getMessage()));
        }
    }

    /**
     * Endpoint 7: Active la période de mode découverte pour un abonnement
     * 
     * @param id L'identifiant de l'abonnement
     * @return L'objet Abonnement mis à jour
     */
    @PostMapping("/{id}/activate-discovery")
    public ResponseEntity<?> activerLaDecouverte(@PathVariable String id) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                                "L'identifiant de l'abonnement est requis"));
            }
            
            // The service both finds and updates the subscription; its EntityNotFoundException
            // becomes a 404 below.
            Abonnement updated = abonnementService.activerLaDecouverte(id);
            return ResponseEntity.ok(updated);
            
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de l'activation de la découverte: " + e.getMessage()));
        }
    }

    /**
     * Endpoint: Récupère les données complètes d'un abonnement pour inter pc
     * 
     * Cet endpoint retourne tous les objets liés à un abonnement nécessaire pour
     * une connexion depuis une autre application :
     * - Abonnement lui-même
     * - Liste des utilisateurs (UserAccount)
     * - Liste des structures (Structure)
     * - Liste des rôles d'access (AccessRole)
     * - Liste des affectations rôle-structure (RoleIdStructureId)
     * - Liste des départements par structure (DepartementStructureid)
     * 
     * @param abonnementId L'identifiant de l'abonnement
     * @param structureId L'identifiant de la structure active
     * @param userId L'identifiant de l'utilisateur
     * @return CompletedInitialDatas contenant toutes les données nécessaires
     */
    @GetMapping("/{abonnementId}/completed")
    public ResponseEntity<?> getCompletedAbonnement(@PathVariable String abonnementId,
                                                    @RequestParam String structureId,
                                                    @RequestParam String userId) {
        try {
            // Validation des paramètres
            if (abonnementId == null || abonnementId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'identifiant de l'abonnement est requis"));
            }
            // structureId and userId are required request parameters, so Spring rejects a request
            // without them before this method runs; these checks only catch empty or whitespace
            // values.
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'identifiant de la structure est requis"));
            }
            if (userId == null || userId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'identifiant de l'utilisateur est requis"));
            }
            
            // Vérifier que l'utilisateur existe
            Optional<UserAccount> userAccountOpt = userAccountService.getUserAccountById(userId);
            // This is only an existence check. It is the membership check further down that ties
            // the user to this subscription.
            if (userAccountOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND,
                                "Utilisateur non trouvé"));
            }
            
            // Vérifier que la structure existe
            Optional<Structure> structureOpt = structureService.getStructureById(structureId);
            // Existence check only; gives 404 if the structure is absent.
            if (structureOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND,
                                "Structure non trouvée"));
            }
            
            // Vérifier que l'abonnement existe
            Optional<Abonnement> abonnementOpt = abonnementService.getAbonnementById(abonnementId);
            if (abonnementOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND,
                                "Abonnement non trouvé"));
            }
            
            Abonnement abonnement = abonnementOpt.get();
            // Every related list is keyed by apiObjetId, not by the subscription's id. A
            // subscription without one cannot be expanded and gets 400.
            String apiObjetId = abonnement.getApiObjetId();
            
            // Vérifier que l'apiObjetId est présent
            if (apiObjetId == null || apiObjetId.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "Abonnement sans apiObjetId"));
            }
            
            // Récupérer toutes les données liées à l'apiObjetId
            List<UserAccount> userAccountList = userAccountService.findAllByApiObjetId(apiObjetId);
            // The authenticated API principal's id is used when there is one. Without an
            // ApiUserPrincipal in the security context, the userId query parameter is used
            // instead. For example, a token for user U1 with userId=U2 is checked as U1.
            String requesterId = ApiSecurityContext.currentUserId().orElse(userId);
            // Gives 403 when the list is null or when no non-null account has an id equal to
            // requesterId. Null entries are skipped. requesterId cannot be null here: the
            // principal's id is non-null by construction, and userId passed the blank check.
            if (userAccountList == null || userAccountList.stream().noneMatch(u -> u != null && requesterId.equals(u.getId()))) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ReponseError(HttpStatus.FORBIDDEN,
                                "Utilisateur non rattaché à cet abonnement"));
            }
            // The remaining lists load only after the membership check passes, each from its own
            // service and all keyed by the same apiObjetId. The department list comes through
            // userAccountService.
            List<Structure> structureList = structureService.getStructuresByApiObjetId(apiObjetId);
            List<AccessRole> accessRoleList = accessRoleService.getAllAccessByApiObjetId(apiObjetId);
            List<RoleIdStructureId> roleIdStructureIdList = roleIdStructureIdService.getRoleIdStructureIdsByApiObjetId(apiObjetId);
            List<DepartementStructureid> departementStructureIdList = userAccountService.getAllDepartementStructureIdByApiObjetId(apiObjetId);

            // Construire l'objet CompletedInitialDatas
            CompletedInitialDatas completedInitialDatas = new CompletedInitialDatas();
            completedInitialDatas.setAbonnement(abonnement);
            // This is the same full account list used for the membership check, so it holds every
            // account under the apiObjetId, not just the requester.
            completedInitialDatas.setUserAccountList(userAccountList);
            completedInitialDatas.setStructureList(structureList);
            completedInitialDatas.setAccessRoleList(accessRoleList);
            completedInitialDatas.setRoleIdStructureIdList(roleIdStructureIdList);
            completedInitialDatas.setDepartementStructureIdList(departementStructureIdList);

            // Clock-skew data is attached only when both optional beans exist and the proxy
            // reports enabled; otherwise the bundle is sent without it. attachTo receives the
            // bundle object itself.
            if (remoteApiProxyService != null && remoteApiProxyService.isEnabled() && syncDeviceClockSkewService != null) {
                syncDeviceClockSkewService.attachTo(completedInitialDatas);
            }

            return ResponseEntity.ok(completedInitialDatas);
            
        } catch (Exception e) {
            // A failure in any later service call, the clock-skew step included, ends as a 500
            // rather than a partial bundle.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération de l'abonnement complet: " + e.getMessage()));
        }
    }

}
