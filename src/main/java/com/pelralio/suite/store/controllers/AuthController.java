/*
 * Serves HTTP endpoints under /api/auth: phone-and-password login, tablet login by structure and
 * matricule, refresh-token renewal, and loading the full data bundle tied to one subscription.
 * Both login endpoints get their body from completedInitialDatasService. When that body is a
 * CompletedInitialDatas holding a usable user, they pass the response and a chosen user id to
 * apiTokenIssuer. Refresh parses the token with apiJwtService and issues a new pair. Failures
 * become a ReponseError body with a matching HTTP status, and most messages are resolved through
 * messageSource for the request Locale.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.config.security.api.ApiJwtService;
import com.pelralio.suite.store.config.security.api.ApiPublic;
import com.pelralio.suite.store.dto.LoginRequest;
import com.pelralio.suite.store.dto.LoginTabletteRequest;
import com.pelralio.suite.store.dto.RefreshTokenRequest;
import com.pelralio.suite.store.dto.TokenResponse;
import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.CompletedInitialDatas;
import com.pelralio.suite.store.models.DepartementStructureid;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.AbonnementService;
import com.pelralio.suite.store.services.AccessRoleService;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.ApiTokenIssuer;
import com.pelralio.suite.store.services.CompletedInitialDatasService;
import com.pelralio.suite.store.services.MultiStructureException;
import com.pelralio.suite.store.services.RoleIdStructureIdService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.services.UserAccountService;

import io.jsonwebtoken.JwtException;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/auth")
@CrossOrigin(origins = "*")
public class AuthController {

    /**
     * Shared by every endpoint to log unexpected exceptions before a 500 is returned, and by
     * ensureLoginJwt to warn when no tokens can be attached.
     */
    private static final Logger logger = LoggerFactory.getLogger(AuthController.class);

    @Autowired
    private UserAccountService userAccountService;

    @Autowired
    private StructureService structureService;

    @Autowired
    private AbonnementService abonnementService;

    @Autowired
    private AccessRoleService accessRoleService;

    @Autowired
    private RoleIdStructureIdService roleIdStructureIdService;

    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    @Autowired
    private CompletedInitialDatasService completedInitialDatasService;

    @Autowired
    private MessageSource messageSource;

    @Autowired
    private ApiJwtService apiJwtService;

    @Autowired
    private ApiTokenIssuer apiTokenIssuer;

    @Autowired
    private ApiAuthorizationService apiAuthorizationService;

    /**
     * Checks in order for a missing body, then a blank identifier, then a blank password, and the
     * first failure returns 400 with a localized message. It then loads the initial data for the
     * credentials and routes the result through ensureLoginJwt. A BadCredentialsException becomes
     * 401 with a fixed French message. Any other exception becomes 500, whose text is the
     * localized prefix followed by the exception message.
     */
    @ApiPublic
    @PostMapping("/login")
    public ResponseEntity<?> login(@RequestBody LoginRequest request, Locale locale) {
        try {
            // Validation des paramètres
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                                messageSource.getMessage("error.request.body.required", null, locale)));
            }

            // The emailOrphone value is used as the phone, both for the service lookup and later
            // for digit matching in ensureLoginJwt.
            String phone = request.getEmailOrphone();
            String password = request.getPassword();
            String licenceKey = request.getLicenceKey();
            
            // Trimming applies only to the blank check; the untrimmed value is what gets passed
            // on.
            if (phone == null || phone.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                                messageSource.getMessage("error.phone.required", null, locale)));
            }
            if (password == null || password.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                                messageSource.getMessage("error.password.required", null, locale)));
            }

            // An absent flag defaults to true: null gives true, TRUE gives true, and only an
            // explicit FALSE gives false.
            boolean preferRemote = request.getPreferRemote() == null || Boolean.TRUE.equals(request.getPreferRemote());
            ResponseEntity<?> loginResponse = completedInitialDatasService.getCompletedInitialDatasByPhoneAndPassword(
                    phone, password, licenceKey, preferRemote);

            // If the service returned something other than CompletedInitialDatas, such as an error
            // entity, ensureLoginJwt hands it back unchanged.
            return ensureLoginJwt(loginResponse, phone);
        } catch (BadCredentialsException e) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ReponseError(HttpStatus.UNAUTHORIZED, "Identifiants invalides"));
        } catch (Exception e) {
            logger.error("Erreur lors de la récupération de CompletedInitialDatas", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            messageSource.getMessage("error.completedInitialDatas", null, locale) + " : " + e.getMessage()));
        }
    }

    /**
     * A missing body or a blank token gives 400. The token is trimmed before parsing. Parse
     * failures that surface as JwtException or IllegalArgumentException give 401, and any other
     * exception gives 500 with a fixed message.
     */
    @ApiPublic
    @PostMapping("/refresh")
    public ResponseEntity<?> refresh(@RequestBody RefreshTokenRequest request) {
        try {
            if (request == null || request.getRefreshToken() == null || request.getRefreshToken().isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "refreshToken requis"));
            }
            ApiJwtService.ParsedToken parsed = apiJwtService.parseRefresh(request.getRefreshToken().trim());
            Optional<UserAccount> userOpt = userAccountService.getUserAccountById(parsed.userId());
            // Rejection happens only for an unknown id or enabled explicitly FALSE; a user whose
            // enabled is null still gets new tokens.
            if (userOpt.isEmpty() || Boolean.FALSE.equals(userOpt.get().getEnabled())) {
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, "Utilisateur invalide"));
            }
            // The new pair and the echoed userId come from the parsed token, not from anything
            // else in the request body.
            ApiJwtService.TokenPair pair = apiJwtService.issueTokenPair(parsed.userId());
            return ResponseEntity.ok(new TokenResponse(pair.accessToken(), pair.refreshToken(), parsed.userId()));
        } catch (JwtException | IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ReponseError(HttpStatus.UNAUTHORIZED, "Refresh token invalide ou expiré"));
        } catch (Exception e) {
            logger.error("Erreur refresh token", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors du refresh"));
        }
    }

    /**
     * Passes structureId and matricule to the service without checking them here. Tokens are
     * attached only when the body is CompletedInitialDatas with a non-empty user list whose first
     * entry has a non-blank id; otherwise the service response is returned as it is. Any exception
     * yields 500 with the localized prefix and the exception message.
     */
    @ApiPublic
    @PostMapping("/login-tablette")
    public ResponseEntity<?> loginTablette(@RequestBody LoginTabletteRequest request, Locale locale) {
        try {
            // Validation des paramètres
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                                messageSource.getMessage("error.request.body.required", null, locale)));
            }

            ResponseEntity<?> loginResponse = completedInitialDatasService.getCompletedInitialDatasByStructureIdAndMatricule(
                    request.getStructureId(), request.getMatricule());
            if (loginResponse.getBody() instanceof CompletedInitialDatas data
                    && data.getUserAccountList() != null
                    && !data.getUserAccountList().isEmpty()) {
                // Only the first user in the list is considered; there is no phone matching as in
                // ensureLoginJwt.
                UserAccount u = data.getUserAccountList().get(0);
                if (u != null && u.getId() != null && !u.getId().isBlank()) {
                    return apiTokenIssuer.attachToLoginResponse(loginResponse, u.getId());
                }
            }
            return loginResponse;
        } catch (Exception e) {
            logger.error("Erreur login tablette", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            messageSource.getMessage("error.completedInitialDatas", null, locale) + " : " + e.getMessage()));
        }
    }

    /**
     * Runs the authorization checks first, then existence checks for user, structure and
     * subscription in that order. The first one missing returns 404. After that it confirms the
     * requester belongs to the subscription's apiObjetId and assembles every list sharing that key
     * into one CompletedInitialDatas.
     */
    @GetMapping("/completed-abonnement")
    public ResponseEntity<?> getCompletedAbonnement(
            @RequestParam String userId,
            @RequestParam String structureId,
            @RequestParam String abonnementId,
            Locale locale) {
        try {
            // userId is replaced by the resolved value, so every later check and lookup uses that
            // value rather than the raw query parameter.
            userId = apiAuthorizationService.resolveUserId(userId);
            apiAuthorizationService.requireSameUser(userId);
            // If these checks throw MultiStructureException, the catch below returns its own
            // status and message; any other exception from them becomes 500.
            apiAuthorizationService.requireLinkedIfAuthenticated(userId, structureId);
            // Vérifier que l'utilisateur existe
            Optional<UserAccount> userAccountOpt = userAccountService.getUserAccountById(userId);
            if (userAccountOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, 
                                messageSource.getMessage("error.user.not.found", null, locale)));
            }
            
            // Vérifier que la structure existe
            Optional<Structure> structureOpt = structureService.getStructureById(structureId);
            if (structureOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, 
                                messageSource.getMessage("error.structure.not.found", null, locale)));
            }
            Optional<Abonnement> abonnementOpt = abonnementService.getAbonnementById(abonnementId);
            if (abonnementOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, 
                                messageSource.getMessage("error.subscription.not.found", null, locale)));
            }
            
            // Récupérer l'apiObjetId de l'abonnement qui sert de clé pour tout
            Abonnement abonnement = abonnementOpt.get();
            // apiObjetId is the single key for all following lookups, so a null or blank value
            // stops the request with 400 before any list is fetched.
            String apiObjetId = abonnement.getApiObjetId();
            
            if (apiObjetId == null || apiObjetId.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                                messageSource.getMessage("error.subscription.without.apiobjectid", null, locale)));
            }
            
            // 2. Récupérer les utilisateurs par apiObjetId
            List<UserAccount> userAccountList = userAccountService.findAllByApiObjetId(apiObjetId);
            // A copy is needed because userId was reassigned above and is therefore not
            // effectively final, which the lambda below requires.
            final String requesterId = userId;
            // Returns 403 when the list is null or no non-null entry has the requester's id. For
            // example, requester "u1" against users "u2" and "u3" is refused.
            if (userAccountList == null || userAccountList.stream()
                    .noneMatch(u -> u != null && requesterId.equals(u.getId()))) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ReponseError(HttpStatus.FORBIDDEN, "Accès refusé"));
            }
            
            // 3. Récupérer les structures par apiObjetId
            List<Structure> structureList = structureService.getStructuresByApiObjetId(apiObjetId);
            
            // 4. Récupérer les AccessRoles par apiObjetId
            List<AccessRole> accessRoleList = accessRoleService.getAllAccessByApiObjetId(apiObjetId);
            
            // 5. Récupérer les RoleIdStructureId par apiObjetId
            List<RoleIdStructureId> roleIdStructureIdList = roleIdStructureIdService.getRoleIdStructureIdsByApiObjetId(apiObjetId);
            
            // 6. Récupérer les DepartementStructureid par apiObjetId
            List<DepartementStructureid> departementStructureIdList = userAccountService.getAllDepartementStructureIdByApiObjetId(apiObjetId);
         
            // Créer l'objet CompletedInitialDatas
            CompletedInitialDatas completedInitialDatas = new CompletedInitialDatas();

            // The lists are stored as returned by the services, without null or emptiness checks.
            completedInitialDatas.setAbonnement(abonnement);
            completedInitialDatas.setUserAccountList(userAccountList);
            completedInitialDatas.setStructureList(structureList);
            completedInitialDatas.setAccessRoleList(accessRoleList);
            completedInitialDatas.setRoleIdStructureIdList(roleIdStructureIdList);
            completedInitialDatas.setDepartementStructureIdList(departementStructureIdList);

            return ResponseEntity.ok(completedInitialDatas);
            
        } catch (MultiStructureException e) {
            // Status and message come from the exception itself, not from a fixed value.
            return ResponseEntity.status(e.getStatus())
                    .body(new ReponseError(e.getStatus(), e.getMessage()));
        } catch (Exception e) {
            logger.error("Erreur lors de la récupération des données complètes", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            messageSource.getMessage("error.during.retrieving.datas", null, locale) + " : " + e.getMessage()));
        }
    }

    // Attache les jetons JWT à l'utilisateur dont le téléphone correspond, sinon au premier utilisateur valide
    private ResponseEntity<?> ensureLoginJwt(ResponseEntity<?> loginResponse, String phone) {
        // Returns the response untouched when the body is not CompletedInitialDatas or its user
        // list is null, so error responses pass straight through.
        if (!(loginResponse.getBody() instanceof CompletedInitialDatas data)
                || data.getUserAccountList() == null) {
            return loginResponse;
        }
        // Strips every non-digit, so "+33 6 12-34" becomes "3361234"; a null phone gives the empty
        // string.
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        String userId = null;
        for (UserAccount u : data.getUserAccountList()) {
            if (u == null || u.getId() == null || u.getId().isBlank()) {
                continue;
            }
            String uDigits = u.getPhone() == null ? "" : u.getPhone().replaceAll("\\D", "");
            // A user matches when the digit strings are equal or either one ends with the other.
            // For example, input "612345678" matches stored "+33 6 12 34 56 78", whose digits
            // "33612345678" end with it. Empty digits on either side never match, which leaves the
            // fallback below.
            if (!digits.isEmpty() && !uDigits.isEmpty()
                    && (digits.equals(uDigits) || uDigits.endsWith(digits) || digits.endsWith(uDigits))) {
                userId = u.getId();
                // The first match in list order wins, even if later users would also match.
                break;
            }
        }
        // With no phone match, the first user with a non-blank id receives the tokens.
        if (userId == null) {
            for (UserAccount u : data.getUserAccountList()) {
                if (u != null && u.getId() != null && !u.getId().isBlank()) {
                    userId = u.getId();
                    break;
                }
            }
        }
        // No usable id at all means no tokens: the response is returned as loaded, with a warning
        // that includes the phone.
        if (userId == null) {
            logger.warn("api_jwt_skip: aucun userId pour attacher les jetons (phone={})", phone);
            return loginResponse;
        }
        return apiTokenIssuer.attachToLoginResponse(loginResponse, userId);
    }
}
