/*
 * Exposes REST endpoints under /api/user-account for linking accounts to structures, switching a
 * user's current structure, creating collaborators, listing, updating, enabling and disabling
 * accounts, reading role and department links, and changing passwords. Each handler validates its
 * inputs, asks ApiAuthorizationService for the required right, and only then delegates to
 * UserAccountService. Blank required inputs get a 400 before any authorization or service call,
 * except in the two self-service handlers, which resolve and check the caller first. Failures are
 * turned into a ReponseError body with a status that depends on the exception type, and
 * MultiStructureException keeps its own status everywhere.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.config.security.api.ApiSecurityContext;
import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.AssociateRequest;
import com.pelralio.suite.store.dto.ChangePasswordRequest;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.ColumnFilterRequest;
import com.pelralio.suite.store.dto.CreateUserAccountRequest;
import com.pelralio.suite.store.exception.RemoteApiException;
import com.pelralio.suite.store.models.DepartementStructureid;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.MultiStructureException;
import com.pelralio.suite.store.services.UserAccountService;

import java.util.Collections;
import java.util.List;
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
 * Keeps no state of its own between requests; both services are injected by Spring and shared by
 * every handler.
 */
@RestController
@RequestMapping("/api/user-account")
@CrossOrigin(origins = "*")
public class UserAccountController {

	/**
	 * Performs every persistence and business step; the controller never modifies a UserAccount
	 * directly.
	 */
	@Autowired
	private UserAccountService userAccountService;

	/**
	 * Called before each service write or read of another user's data; its require methods signal
	 * refusal by throwing, which the handlers turn into responses.
	 */
	@Autowired
	private ApiAuthorizationService apiAuthorizationService;

	/**
	 * Links an existing account to a structure with the role given in the body; the changer flag
	 * from the body is passed through to the service unchanged.
	 */
	@PostMapping("/{userId}/structure/{structureId}")
	public ResponseEntity<?> associateUserToStructure(
			@PathVariable String userId,
			@PathVariable String structureId,
			@RequestBody AssociateRequest request) {
		try {
			// Blank checks use trim, so an id of only spaces is rejected with 400 just like a
			// missing one.
			if (userId == null || userId.trim().isEmpty()) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST)
						.body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'utilisateur est requis"));
			}
			if (structureId == null || structureId.trim().isEmpty()) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST)
						.body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
			}
			// The request body itself, its roleId and a blank roleId all give the same 400
			// message.
			if (request == null || request.getRoleId() == null || request.getRoleId().trim().isEmpty()) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST)
						.body(new ReponseError(HttpStatus.BAD_REQUEST, "Le roleId est requis"));
			}

			// Passes when the caller has either COLLABORATEUR_MODIFIER or COLLABORATEUR_AJOUT on
			// the target structure or on a structure of the same subscription, as the method name
			// states.
			apiAuthorizationService.requirePermissionOnStructureOrSameAbonnementIfAuthenticated(structureId,
					RoleKey.COLLABORATEUR_MODIFIER, RoleKey.COLLABORATEUR_AJOUT);

			UserAccount updated = userAccountService.associateUserToStructure(
					userId,
					structureId,
					request.getRoleId(),
					request.isChanger());
			return ResponseEntity.ok(updated);
		} catch (MultiStructureException e) {
			// A MultiStructureException keeps the status it carries, so authorization refusals are
			// not reported as 404 by the broader handler below.
			return ResponseEntity.status(e.getStatus())
					.body(new ReponseError(e.getStatus(), e.getMessage()));
		} catch (RuntimeException e) {
			// Any other runtime error, such as an unknown user, is reported as 404 with the
			// exception's own message.
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
		} catch (Exception e) {
			// Checked exceptions end here as 500 with the message prefixed.
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de l'association: " + e.getMessage()));
		}
	}

	/**
	 * Same flow as associateUserToStructure, but the account is found by phone number and the
	 * body's emailOrPhone value is forwarded as an extra argument.
	 */
	@PostMapping("/phone/{phone}/structure/{structureId}")
	public ResponseEntity<?> associateUserToStructureByPhone(
			@PathVariable String phone,
			@PathVariable String structureId,
			@RequestBody AssociateRequest request) {
		try {
			if (phone == null || phone.trim().isEmpty()) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST)
						.body(new ReponseError(HttpStatus.BAD_REQUEST, "Le numéro de téléphone est requis"));
			}
			if (structureId == null || structureId.trim().isEmpty()) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST)
						.body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
			}
			if (request == null || request.getRoleId() == null || request.getRoleId().trim().isEmpty()) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST)
						.body(new ReponseError(HttpStatus.BAD_REQUEST, "Le roleId est requis"));
			}

			apiAuthorizationService.requirePermissionOnStructureOrSameAbonnementIfAuthenticated(structureId,
					RoleKey.COLLABORATEUR_MODIFIER, RoleKey.COLLABORATEUR_AJOUT);

			// Rights are checked on the path structure only; finding or creating the account for
			// this phone is left to the service.
			UserAccount updated = userAccountService.associateUserToStructureByPhone(
					phone,
					structureId,
					request.getRoleId(),
					request.isChanger(),
					request.getEmailOrPhone());
			return ResponseEntity.ok(updated);
		} catch (MultiStructureException e) {
			return ResponseEntity.status(e.getStatus())
					.body(new ReponseError(e.getStatus(), e.getMessage()));
		} catch (RuntimeException e) {
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
		} catch (Exception e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de l'association: " + e.getMessage()));
		}
	}

	/**
	 * Removes a user's link to a structure and returns the updated account; needs
	 * COLLABORATEUR_SUPPRIMER or COLLABORATEUR_MODIFIER.
	 */
	@DeleteMapping("/{userId}/structure/{structureId}")
	public ResponseEntity<?> dissociateUserToStructure(
			@PathVariable String userId,
			@PathVariable String structureId) {
		try {
			if (userId == null || userId.trim().isEmpty()) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST)
						.body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'utilisateur est requis"));
			}
			if (structureId == null || structureId.trim().isEmpty()) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST)
						.body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
			}

			// Checked before the service call so a refused caller causes no change to the link.
			apiAuthorizationService.requirePermissionOnStructureOrSameAbonnementIfAuthenticated(structureId,
					RoleKey.COLLABORATEUR_SUPPRIMER, RoleKey.COLLABORATEUR_MODIFIER);

			UserAccount updated = userAccountService.dissociateUserToStructure(userId, structureId);
			return ResponseEntity.ok(updated);
		} catch (MultiStructureException e) {
			return ResponseEntity.status(e.getStatus())
					.body(new ReponseError(e.getStatus(), e.getMessage()));
		} catch (RuntimeException e) {
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
		} catch (Exception e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la dissociation: " + e.getMessage()));
		}
	}

	/**
	 * Lets a user switch their own active structure; no collaborator right is involved, only
	 * identity and membership.
	 */
	@PutMapping("/{userId}/current-structure/{structureId}")
	public ResponseEntity<?> changeCurrentStructure(
			@PathVariable String userId,
			@PathVariable String structureId) {
		try {
			// The path id is replaced by the resolved id before anything else, so the blank check
			// below applies to the value returned here.
			userId = apiAuthorizationService.resolveUserId(userId);
			apiAuthorizationService.requireSameUser(userId);

			// Runs after resolveUserId and requireSameUser, so a blank id reaches those calls
			// first.
			if (userId == null || userId.trim().isEmpty()) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST)
						.body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'utilisateur est requis"));
			}
			if (structureId == null || structureId.trim().isEmpty()) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST)
						.body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
			}

			// Ensures the user is already linked to the target structure before the service
			// switches to it.
			apiAuthorizationService.requireLinkedIfAuthenticated(userId, structureId);

			UserAccount updated = userAccountService.changeCurrentStructure(userId, structureId);
			return ResponseEntity.ok(updated);
		} catch (MultiStructureException e) {
			return ResponseEntity.status(e.getStatus())
					.body(new ReponseError(e.getStatus(), e.getMessage()));
		} catch (RuntimeException e) {
			// Unlike the association endpoints, a runtime error here yields 400, not 404.
			return ResponseEntity.status(HttpStatus.BAD_REQUEST)
					.body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
		} catch (Exception e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors du changement de structure: " + e.getMessage()));
		}
	}

    /**
     * Creates a collaborator account from the request and answers 201 with the created account.
     */
    @PostMapping("/create-collaborateur")
    public ResponseEntity<?> createUserAccountCollaborateur(@RequestBody CreateUserAccountRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les informations de l'utilisateur sont requises"));
            }

			// With a null structureId no right is checked here and the request goes straight to
			// the service.
			if (request.getStructureId() != null) {
				apiAuthorizationService.requirePermissionOnStructureOrSameAbonnementIfAuthenticated(
						request.getStructureId(),
						RoleKey.COLLABORATEUR_AJOUT,
						RoleKey.COLLABORATEUR_MODIFIER);
			}

            UserAccount created = userAccountService.createUserAccountCollaborateur(request);
            return ResponseEntity.status(HttpStatus.CREATED).body(created);
		} catch (MultiStructureException e) {
			return ResponseEntity.status(e.getStatus())
					.body(new ReponseError(e.getStatus(), e.getMessage()));
		} catch (RemoteApiException e) {
			// Errors from a remote API are relayed with that API's status and body unchanged, not
			// wrapped in ReponseError.
			return ResponseEntity.status(e.getStatus()).body(e.getBody());
        } catch (IllegalArgumentException e) {
            // Invalid data reported by the service as IllegalArgumentException becomes 400; other
            // runtime errors fall to the 500 branch below, since there is no RuntimeException
            // handler here.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la création du compte utilisateur: " + e.getMessage()));
        }
    }

	/**
	 * Returns one account; a missing id gives 404 before any rights check.
	 */
	@GetMapping("/{id}")
	public ResponseEntity<?> getUserById(@PathVariable String id) {
		try {
			Optional<UserAccount> user = userAccountService.getUserAccountById(id);
			if (user.isEmpty()) {
				return ResponseEntity.status(HttpStatus.NOT_FOUND)
						.body(new ReponseError(HttpStatus.NOT_FOUND, "Utilisateur introuvable avec l'identifiant: " + id));
			}
			// Rights are checked against the single structure stored on the account, after loading
			// it, because that structure is only known once the account is read.
			requireSameUserOrCollaboratorRights(id, Collections.singletonList(user.get().getStructureId()));
			return ResponseEntity.ok(user.get());
		} catch (MultiStructureException e) {
			return ResponseEntity.status(e.getStatus())
					.body(new ReponseError(e.getStatus(), e.getMessage()));
		} catch (Exception e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération de l'utilisateur: " + e.getMessage()));
		}
	}


	/**
	 * GET variant of the paged listing; it has no column filters, so it passes null for them.
	 */
	@GetMapping("/all")
	public ResponseEntity<?> getAllUser(
			@RequestParam String structureId,
			@RequestParam(defaultValue = "0") int page,
			@RequestParam(defaultValue = "20") int size,
			@RequestParam(required = false) String sortBy,
			@RequestParam(required = false) Boolean isAscending,
			@RequestParam(required = false) String filter) {
		// Shares all sorting, paging and error handling with the POST search variant.
		return getAllUserInternal(structureId, page, size, sortBy, isAscending, filter, null);
	}

	/**
	 * Liste des utilisateurs avec filtres par colonne (body JSON optionnel).
	 */
	@PostMapping("/all/search")
	public ResponseEntity<?> getAllUserPost(
			@RequestParam String structureId,
			@RequestParam(defaultValue = "0") int page,
			@RequestParam(defaultValue = "20") int size,
			@RequestParam(required = false) String sortBy,
			@RequestParam(required = false) Boolean isAscending,
			@RequestParam(required = false) String filter,
			@RequestBody(required = false) ColumnFilterRequest body) {
		// The body is optional; with no body the call behaves exactly like the GET listing.
		final List<ColumnFilterDTO> columnFilters = body != null ? body.getColumnFilters() : null;
		return getAllUserInternal(structureId, page, size, sortBy, isAscending, filter, columnFilters);
	}

	/**
	 * Builds a Pageable from the query parameters and returns the service's Page as the response
	 * body.
	 */
	private ResponseEntity<?> getAllUserInternal(
			final String structureId,
			final int page,
			final int size,
			final String sortBy,
			final Boolean isAscending,
			final String filter,
			final List<ColumnFilterDTO> columnFilters) {
		try {
			// Default order is newest first on createAt, used whenever sortBy is null or blank.
			Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
			if (sortBy != null && !sortBy.trim().isEmpty()) {
				// The requested column is passed through Utils.snakeToCamel before being used as
				// the Sort property name.
				String camelCaseSortBy = Utils.snakeToCamel(sortBy);
				// Only an explicit isAscending=true sorts ascending; null or false both give DESC,
				// e.g. sortBy set with isAscending omitted sorts descending.
				sort = Sort.by(
						isAscending != null && isAscending ? Sort.Direction.ASC : Sort.Direction.DESC,
						camelCaseSortBy);
			}

			// PageRequest.of throws IllegalArgumentException for a negative page or a size below
			// 1; that reaches the generic handler and is answered with 500.
			Pageable pageable = PageRequest.of(page, size, sort);

			// The free-text filter and the column filters are both forwarded together, either of
			// which may be null.
			Page<UserAccount> users = userAccountService.findAllUserAccounts(structureId, filter, pageable, columnFilters);
			return ResponseEntity.ok(users);
		} catch (MultiStructureException e) {
			return ResponseEntity.status(e.getStatus())
					.body(new ReponseError(e.getStatus(), e.getMessage()));
		} catch (Exception e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des utilisateurs: " + e.getMessage()));
		}
	}

	/**
	 * Updates an account from the full body; the checks depend on whether the caller is editing
	 * their own account or someone else's.
	 */
	@PutMapping
	public ResponseEntity<?> updateUser(@RequestBody UserAccount userAccount) {
		try {
			// Mise à jour d'un autre utilisateur -> exiger une permission dans la structure cible
			if (userAccount != null && userAccount.getId() != null) {
				// When no current user id is available, orElse(true) sends the request down the
				// self branch, where requireSameUser makes the decision.
				boolean self = ApiSecurityContext.currentUserId()
						.map(principal -> principal.equals(userAccount.getId()))
						.orElse(true);
				if (self) {
					apiAuthorizationService.requireSameUser(userAccount.getId());
				} else {
					// A missing target account throws here, and with no RuntimeException handler
					// it is answered with 500 and the "Utilisateur introuvable" message.
					UserAccount existing = userAccountService.getUserAccountById(userAccount.getId())
							.orElseThrow(() -> new RuntimeException("Utilisateur introuvable"));
					// The caller needs rights on the structure the account currently belongs to.
					apiAuthorizationService.requirePermissionOnStructureOrSameAbonnementIfAuthenticated(
							existing.getStructureId(),
							RoleKey.COLLABORATEUR_MODIFIER,
							RoleKey.COLLABORATEUR_AJOUT);
					// If the body moves the account to another structure, rights on the
					// destination are also required; e.g. existing "S1", body "S2" checks both S1
					// and S2, while body "S1" or null checks S1 only.
					if (userAccount.getStructureId() != null && !userAccount.getStructureId().equals(existing.getStructureId())) {
						apiAuthorizationService.requirePermissionOnStructureOrSameAbonnementIfAuthenticated(
								userAccount.getStructureId(),
								RoleKey.COLLABORATEUR_MODIFIER,
								RoleKey.COLLABORATEUR_AJOUT);
					}
				}
			}
			// A null body or a body without id skips every check above and is handed to the
			// service as is.
			UserAccount updated = userAccountService.updateUserAccount(userAccount);
			return ResponseEntity.ok(updated);
		} catch (MultiStructureException e) {
			return ResponseEntity.status(e.getStatus())
					.body(new ReponseError(e.getStatus(), e.getMessage()));
		} catch (Exception e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la mise à jour de l'utilisateur: " + e.getMessage()));
		}
	}

	// Désactiver un utilisateur
	@PutMapping("/{id}/disable")
	public ResponseEntity<?> disableUser(@PathVariable String id) {
		try {
			// The account is loaded first because the rights check needs its structure; not found
			// ends as 500 via the generic handler.
			UserAccount existing = userAccountService.getUserAccountById(id)
					.orElseThrow(() -> new RuntimeException("Utilisateur introuvable"));

				// Disabling accepts COLLABORATEUR_MODIFIER or COLLABORATEUR_SUPPRIMER, whereas
				// enableUser accepts MODIFIER or AJOUT.
				apiAuthorizationService.requirePermissionOnStructureOrSameAbonnementIfAuthenticated(existing.getStructureId(),
					RoleKey.COLLABORATEUR_MODIFIER,
					RoleKey.COLLABORATEUR_SUPPRIMER);

			UserAccount disabled = userAccountService.disableUser(id);
			return ResponseEntity.ok(disabled);
		} catch (MultiStructureException e) {
			return ResponseEntity.status(e.getStatus())
					.body(new ReponseError(e.getStatus(), e.getMessage()));
		} catch (Exception e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la désactivation de l'utilisateur: " + e.getMessage()));
		}
	}

	// Réactiver un utilisateur
	@PutMapping("/{id}/enable")
	public ResponseEntity<?> enableUser(@PathVariable String id) {
		try {
			// Same load-then-check order as disableUser, with the same 500 outcome for an unknown
			// id.
			UserAccount existing = userAccountService.getUserAccountById(id)
					.orElseThrow(() -> new RuntimeException("Utilisateur introuvable"));

				// Re-enabling is tied to the add right rather than the delete right used for
				// disabling.
				apiAuthorizationService.requirePermissionOnStructureOrSameAbonnementIfAuthenticated(existing.getStructureId(),
					RoleKey.COLLABORATEUR_MODIFIER,
					RoleKey.COLLABORATEUR_AJOUT);

			UserAccount enabled = userAccountService.enableUser(id);
			return ResponseEntity.ok(enabled);
		} catch (MultiStructureException e) {
			return ResponseEntity.status(e.getStatus())
					.body(new ReponseError(e.getStatus(), e.getMessage()));
		} catch (Exception e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de l'activation de l'utilisateur: " + e.getMessage()));
		}
	}

	// Récupérer tous les rôles d'un utilisateur dans toutes ses structures
	@GetMapping("/{userId}/roles")
	public ResponseEntity<?> getAllRoleIdStructureId(@PathVariable String userId) {
		try {
			// The roles are loaded before the check because their structure ids are the structures
			// on which rights are verified.
			List<RoleIdStructureId> roles = userAccountService.getAllRoleIdStructureId(userId);
			// The caller must be the user or hold collaborator rights on every structure in the
			// list, not just one of them.
			requireSameUserOrCollaboratorRights(userId, roles.stream().map(RoleIdStructureId::getStructureId).toList());
			return ResponseEntity.ok(roles);
		} catch (MultiStructureException e) {
			return ResponseEntity.status(e.getStatus())
					.body(new ReponseError(e.getStatus(), e.getMessage()));
		} catch (Exception e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des rôles: " + e.getMessage()));
		}
	}

	/**
	 * Returns the role link of one user in one structure; both ids are required and checked for
	 * blanks.
	 */
	@GetMapping("/{userId}/role-structure")
	public ResponseEntity<?> getRoleIdStructureIdByUserAndStructure(
			@PathVariable String userId,
			@RequestParam String structureId) {
		try {
			if (userId == null || userId.trim().isEmpty()) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST)
						.body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'utilisateur est requis"));
			}
			if (structureId == null || structureId.trim().isEmpty()) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST)
						.body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
			}

			// Here the structure is known from the request, so rights are checked before any data
			// is read.
			requireSameUserOrCollaboratorRights(userId, Collections.singletonList(structureId));
			List<RoleIdStructureId> roles = userAccountService.getRoleIdStructureIdsByUserAccountIdAndStructureId(userId, structureId);
			// No link between this user and structure gives 404 rather than an empty list.
			if (roles.isEmpty()) {
				return ResponseEntity.status(HttpStatus.NOT_FOUND)
						.body(new ReponseError(HttpStatus.NOT_FOUND, "Aucune association trouvée pour cet utilisateur et cette structure"));
			}
			// Only the first element is returned even if the service finds several links.
			return ResponseEntity.ok(roles.get(0));
		} catch (MultiStructureException e) {
			return ResponseEntity.status(e.getStatus())
					.body(new ReponseError(e.getStatus(), e.getMessage()));
		} catch (Exception e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération du rôle-structure: " + e.getMessage()));
		}
	}

	// Récupérer tous les départements d'un utilisateur dans toutes ses structures
	@GetMapping("/{userId}/departements")
	public ResponseEntity<?> getAllDepartementStructureId(@PathVariable String userId) {
		try {
			// Same pattern as getAllRoleIdStructureId: read the links, then require rights on
			// every structure they mention.
			List<DepartementStructureid> departements = userAccountService.getAllDepartementStructureId(userId);
			requireSameUserOrCollaboratorRights(userId, departements.stream().map(DepartementStructureid::getStructureId).toList());
			return ResponseEntity.ok(departements);
		} catch (MultiStructureException e) {
			return ResponseEntity.status(e.getStatus())
					.body(new ReponseError(e.getStatus(), e.getMessage()));
		} catch (Exception e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des départements: " + e.getMessage()));
		}
	}

	// Changer le mot de passe
	@PutMapping("/{userId}/change-password")
	public ResponseEntity<?> changePassword(
			@PathVariable String userId,
			@RequestBody ChangePasswordRequest request) {
		try {
			// Only the user themself may change the password; the resolved id is checked before
			// the body is looked at.
			userId = apiAuthorizationService.resolveUserId(userId);
			apiAuthorizationService.requireSameUser(userId);

			// Checked after resolution, so it tests the id returned by resolveUserId, not the raw
			// path value.
			if (userId == null || userId.trim().isEmpty()) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST)
						.body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'utilisateur est requis"));
			}
			// The new password is only checked for being non-blank here; any further rule is left
			// to the service.
			if (request == null || request.getNewPassword() == null || request.getNewPassword().trim().isEmpty()) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST)
						.body(new ReponseError(HttpStatus.BAD_REQUEST, "Le nouveau mot de passe est requis"));
			}

			UserAccount updated = userAccountService.changePassword(userId, request.getNewPassword());
			return ResponseEntity.ok(updated);
		} catch (MultiStructureException e) {
			return ResponseEntity.status(e.getStatus())
					.body(new ReponseError(e.getStatus(), e.getMessage()));
		} catch (IllegalArgumentException e) {
			// Handled before the RuntimeException branch so invalid-input errors give 400 instead
			// of 404.
			return ResponseEntity.status(HttpStatus.BAD_REQUEST)
					.body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
		} catch (RemoteApiException e) {
			// Remote API errors keep their original status and body, as in
			// createUserAccountCollaborateur.
			return ResponseEntity.status(e.getStatus()).body(e.getBody());
		} catch (RuntimeException e) {
		// Remaining runtime errors, such as an unknown user, are reported as 404.
		return ResponseEntity.status(HttpStatus.NOT_FOUND)
				.body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
		} catch (Exception e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors du changement de mot de passe: " + e.getMessage()));
		}
	}

	/**
	 * Les données d'un autre utilisateur ne sont visibles qu'avec les droits collaborateur sur chacune des structures
	 * (ou une structure du même abonnement).
	 */
	private void requireSameUserOrCollaboratorRights(String userId, List<String> structureIds) {
		// Any one of COLLABORATEUR_DETAILS, COLLABORATEUR_MODIFIER or COLLABORATEUR_AJOUT is
		// enough; the refusal is thrown and handled by the calling endpoint's catch blocks.
		apiAuthorizationService.requireSameUserOrPermissionOnStructuresIfAuthenticated(userId, structureIds,
				RoleKey.COLLABORATEUR_DETAILS, RoleKey.COLLABORATEUR_MODIFIER, RoleKey.COLLABORATEUR_AJOUT);
	}
}
