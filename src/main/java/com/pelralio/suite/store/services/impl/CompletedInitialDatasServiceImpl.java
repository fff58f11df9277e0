/*
 * Logs a user in by phone and password or by structure and matricule, and builds the bundle the
 * client receives: the subscription, its structures, their user accounts and access roles, and the
 * role-to-structure links. When remote login is enabled, a phone login can go to the remote server
 * first. On success the remote bundle is written into the local tables, together with a fresh
 * BCrypt hash, so that later logins work offline; otherwise the bundle is rebuilt from the local
 * repositories. Licence resend, reset code issue and password reset are forwarded to a remote
 * proxy when it is enabled, and otherwise run against the local user and reset code stores.
 * Failures come back as a ResponseEntity with a ReponseError body, and an expired subscription
 * yields 402 together with the full bundle.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.ConnexionRequest;
import com.pelralio.suite.store.dto.GetCodeResetPassRequest;
import com.pelralio.suite.store.dto.ResetPasswordRequest;
import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.CompletedInitialDatas;
import com.pelralio.suite.store.models.PaymentHistory;
import com.pelralio.suite.store.models.ResetCode;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.AppKey;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.repositories.ResetCodeRepository;
import com.pelralio.suite.store.repositories.SyncLocalContextRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.AbonnementService;
import com.pelralio.suite.store.services.AccessRoleService;
import com.pelralio.suite.store.services.ApiTokenIssuer;
import com.pelralio.suite.store.services.AppKeyRoleMapping;
import com.pelralio.suite.store.services.CompletedInitialDatasService;
import com.pelralio.suite.store.services.MessageService;
import com.pelralio.suite.store.services.NotificationService;
import com.pelralio.suite.store.services.PaymentHistoryService;
import com.pelralio.suite.store.services.RemoteApiProxyService;
import com.pelralio.suite.store.services.RemoteUserService;
import com.pelralio.suite.store.services.RoleIdStructureIdService;
import com.pelralio.suite.store.services.StructureService;

import jakarta.persistence.EntityNotFoundException;

import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton. The three collaborators marked required = false are null when no such bean
 * exists, so every remote call is reached only after isRemoteUserLoginEnabled or isRemoteEnabled
 * has checked for null.
 */
@Service
public class CompletedInitialDatasServiceImpl implements CompletedInitialDatasService {

    private static final Logger logger = LoggerFactory.getLogger(CompletedInitialDatasServiceImpl.class);

    @Autowired
    private UserAccountRepository userAccountRepository;

    @Autowired
    private ResetCodeRepository resetCodeRepository;

    @Autowired
    private AbonnementService abonnementService;

    @Autowired
    private StructureService structureService;

    @Autowired
    private AccessRoleService accessRoleService;

    @Autowired
    private RoleIdStructureIdService roleIdStructureIdService;

    @Autowired
    private PaymentHistoryService paymentHistoryService;

    @Autowired
    private NotificationService notificationService;

    /**
     * Used only for phone and password login. isRemoteUserLoginEnabled guards it, and
     * attemptRemoteLogin is reached only once that guard has returned true.
     */
    @Autowired(required = false)
    private RemoteUserService remoteUserService;

    /**
     * Proxy for licence resend and the reset flows. Its enabled state also decides, in
     * saveCompletedInitialDatasToLocal, whether the subscription is fully updated or only its
     * stats.
     */
    @Autowired(required = false)
    private RemoteApiProxyService remoteApiProxyService;

    @Autowired(required = false)
    private SyncLocalContextRepository syncLocalContextRepository;

    @Autowired
    private MessageService messageService;

    /**
     * Attaches tokens to the bundle's account whose id is passed, on local logins and after a
     * remote login.
     */
    @Autowired
    private ApiTokenIssuer apiTokenIssuer;

    /**
     * Shared by every encode and matches call in this class. BCrypt salts each hash, so encoding
     * the same password twice yields two different strings, yet matches accepts either one.
     */
    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    /**
     * Picks the first payload account whose trimmed phone equals the trimmed phone given and whose
     * id is non-blank, asks the issuer for tokens for that id, then stops. When nothing matches,
     * the payload is left without tokens. Example: " 0701 " matches an account stored as "0701".
     */
    private void attachTokensFromRemoteLogin(CompletedInitialDatas data, String phone) {
        if (data == null || data.getUserAccountList() == null || phone == null) {
            return;
        }
        String normalized = phone.trim();
        for (UserAccount u : data.getUserAccountList()) {
            if (u == null || u.getPhone() == null || !normalized.equals(u.getPhone().trim())) {
                continue;
            }
            if (u.getId() == null || u.getId().isBlank()) {
                continue;
            }
            apiTokenIssuer.attachTokensToMatchingUsers(data, u.getId());
            return;
        }
    }

    /**
     * A whitespace-only value counts as no password. Offline login, the missing-hash checks and
     * keeping an existing hash during sync all rely on this single test.
     */
    private static boolean hasStoredPassword(String encoded) {
        return encoded != null && !encoded.isBlank();
    }

    /**
     * Après un login distant, enregistre le hash BCrypt local pour permettre {@link #loginLocally} hors ligne.
     */
    private void persistPasswordAfterRemoteLogin(String phone, String plainPassword) {
        // Called after a successful remote password reset. A blank phone or a blank new password
        // returns before any hashing, so local rows are never overwritten with a hash of an empty
        // string.
        if (phone == null || phone.isBlank() || plainPassword == null || plainPassword.isBlank()) {
            return;
        }
        // A new salted hash on each call, so writeEncodedPassword will find it differs from any
        // hash already stored and rewrite the rows.
        String encoded = passwordEncoder.encode(plainPassword);
        writeEncodedPassword(phone, encoded);
    }

    /**
     * Stampe le hash dans le payload distant sur les comptes portant ce numéro de téléphone.
     */
    private void stampPasswordOntoPayload(CompletedInitialDatas data, String phone, String encodedPassword) {
        // Every payload account with this trimmed phone gets the hash, not only the first. When
        // saveCompletedInitialDatasToLocal saves them, the non-blank incoming password wins over
        // whatever hash the local row held.
        if (data == null || data.getUserAccountList() == null || phone == null || encodedPassword == null) {
            return;
        }
        String normalized = phone.trim();
        for (UserAccount user : data.getUserAccountList()) {
            if (user != null && user.getPhone() != null && normalized.equals(user.getPhone().trim())) {
                user.setPassword(encodedPassword);
            }
        }
    }

    /**
     * Loads every row with the trimmed phone, skips soft-deleted rows and saves only those whose
     * stored string differs from the new one. Callers must pass a non-null phone because of the
     * trim. Example: three rows, one deleted, one already holding this exact hash and one with an
     * older hash gives updated = 1.
     */
    private void writeEncodedPassword(String phone, String encodedPassword) {
        List<UserAccount> matches = userAccountRepository.findAllByPhoneSorted(phone.trim());
        if (matches == null || matches.isEmpty()) {
            logger.warn("Hash non enregistré : aucun UserAccount pour {}", phone);
            return;
        }
        int updated = 0;
        for (UserAccount user : matches) {
            if (user == null || user.getDeleteAt() != null) {
                continue;
            }
            // Compares hash strings, not passwords. After applySuccessfulRemoteLogin has saved the
            // stamped payload, rows from the payload already hold this exact string and are
            // skipped, so only local rows with the phone that were absent from the payload, or
            // whose save failed, get written here.
            if (!encodedPassword.equals(user.getPassword())) {
                user.setPassword(encodedPassword);
                userAccountRepository.save(user);
                updated++;
            }
        }
        if (updated > 0) {
            logger.info("Hash mot de passe enregistré pour {} ({} compte(s) mis à jour)", phone, updated);
        }
    }

    /**
     * One hash is computed and used twice. It is stamped onto the payload so the bundle save
     * stores it, then written to any other local row with the phone. Saving blanks the access and
     * refresh tokens on the payload's own account objects, so tokens are attached last; otherwise
     * the returned payload would carry empty tokens.
     */
    private void applySuccessfulRemoteLogin(CompletedInitialDatas remoteData, String phone, String plainPassword) {
        String encoded = null;
        if (plainPassword != null && !plainPassword.isBlank()) {
            encoded = passwordEncoder.encode(plainPassword);
            stampPasswordOntoPayload(remoteData, phone, encoded);
        }
        saveCompletedInitialDatasToLocal(remoteData);
        if (encoded != null) {
            writeEncodedPassword(phone, encoded);
        }
        attachTokensFromRemoteLogin(remoteData, phone);
    }

    /**
     * True only when the optional remote user bean exists and reports itself enabled. This is
     * separate from the proxy flag used by the reset and licence flows.
     */
    private boolean isRemoteUserLoginEnabled() {
        return remoteUserService != null && remoteUserService.isEnabled();
    }

    /**
     * Requires exactly 200 and a bundle body. A remote 402, even with data, is not a success here
     * and leads to the local fallback.
     */
    private boolean isSuccessfulRemoteLogin(ResponseEntity<?> response) {
        return response != null
                && response.getStatusCode() == HttpStatus.OK
                && response.getBody() instanceof CompletedInitialDatas;
    }

    /** 200 ou 402 avec données métier (licence expirée mais fonctionnement local autorisé). */
    private boolean isUsableLocalLogin(ResponseEntity<?> response) {
        // Unlike the remote check, a 402 also counts when its body is a bundle, because
        // loginLocally returns the data with 402 for an expired subscription. A 402 carrying a
        // ReponseError (missing licence) is not usable, since its body is not a bundle.
        if (response == null || !(response.getBody() instanceof CompletedInitialDatas)) {
            return false;
        }
        int code = response.getStatusCode().value();
        return code == HttpStatus.OK.value() || code == HttpStatus.PAYMENT_REQUIRED.value();
    }

    /**
     * Calls the remote service and, on success, syncs the result locally. The remote response is
     * returned unchanged whether or not the local sync worked, so a sync failure never turns a
     * remote success into a login failure.
     */
    private ResponseEntity<?> attemptRemoteLogin(String phone, String password, String licenceKey) {
        ResponseEntity<?> remoteResponse = remoteUserService.getCompletedInitialDatasFromRemote(phone, password, licenceKey);
        if (isSuccessfulRemoteLogin(remoteResponse)) {
            CompletedInitialDatas remoteData = (CompletedInitialDatas) remoteResponse.getBody();
            try {
                applySuccessfulRemoteLogin(remoteData, phone, password);
            } catch (Exception e) {
                logger.warn("Erreur synchro locale après login remote pour {}: {}", phone, e.getMessage());
                // applySuccessfulRemoteLogin may have thrown before its own token step, so tokens
                // are attached here too and the client still receives them in the returned
                // payload.
                attachTokensFromRemoteLogin(remoteData, phone);
            }
        }
        return remoteResponse;
    }

    /**
     * Only 502, 503 and 504 are remapped; any other remote status, such as 400, is returned
     * unchanged. Example: remote 504 with a local wrong-password failure becomes a 503 whose
     * message says the local connection was impossible.
     */
    private ResponseEntity<?> mapRemoteThenLocalFailure(
            ResponseEntity<?> remoteResponse,
            String phone,
            boolean localPasswordMissing) {
        int code = remoteResponse.getStatusCode().value();
        if (code != HttpStatus.SERVICE_UNAVAILABLE.value()
                && code != HttpStatus.GATEWAY_TIMEOUT.value()
                && code != HttpStatus.BAD_GATEWAY.value()) {
            return remoteResponse;
        }
        // The hint depends on whether any local row holds a hash: without one the user must log in
        // online once or reset the password, and with one the password itself is suspect.
        String message = localPasswordMissing
                ? "Serveur distant injoignable et aucun mot de passe local enregistré pour ce compte. "
                + "Reconnectez-vous une fois avec Internet, ou réinitialisez le mot de passe."
                : "Serveur distant injoignable et connexion locale impossible. "
                + "Vérifiez le mot de passe, ou réessayez avec Internet.";
        logger.warn("Login remote+local impossible pour {} (passwordLocalMissing={})", phone, localPasswordMissing);
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                .body(new ReponseError(HttpStatus.SERVICE_UNAVAILABLE, message));
    }

    /** Retire les clés de rôle inconnues et renomme FACTURE_MODIFIER en CAN_EDIT_INVOICE. */
    private void sanitizeStoredRoleKeys(List<AccessRole> roles) {
        // The allowed set is built from every RoleKey whose name is non-blank, so it follows the
        // enum as defined at run time.
        Set<String> valid = new LinkedHashSet<>();
        for (RoleKey key : RoleKey.values()) {
            if (key.getName() != null && !key.getName().isBlank()) {
                valid.add(key.getName());
            }
        }
        String editInvoice = RoleKey.CAN_EDIT_INVOICE.getName();
        for (AccessRole role : roles) {
            if (role == null || role.getRoles() == null) {
                continue;
            }
            List<String> current = role.getRoles();
            // A LinkedHashSet keeps the first-seen order and drops duplicates, including the one
            // produced when a role holds both the legacy key and the key it is renamed to.
            // Example: ["FACTURE_MODIFIER", the CAN_EDIT_INVOICE name, a key missing from RoleKey,
            // ""] cleans down to [the CAN_EDIT_INVOICE name].
            LinkedHashSet<String> next = new LinkedHashSet<>();
            for (String raw : current) {
                if (raw == null || raw.isBlank()) {
                    continue;
                }
                String name = raw.trim();
                if ("FACTURE_MODIFIER".equals(name)) {
                    name = editInvoice;
                }
                if (valid.contains(name)) {
                    next.add(name);
                }
            }
            List<String> cleaned = new ArrayList<>(next);
            // List.equals compares element by element in order, so a pure reorder or a removed
            // duplicate also triggers an update, while an already clean role causes no write. The
            // setter also changes the in-memory role that later goes into the bundle.
            if (!cleaned.equals(current)) {
                role.setRoles(cleaned);
                accessRoleService.updateAccessRole(role);
            }
        }
    }

    /**
     * Redonne toutes les clés produit au rôle « Super Admin » s'il lui manque une clé de gestion
     * des rôles ou des collaborateurs, puis active les plugins correspondants.
     */
    private void ensureOwnerCanManageUsers(Abonnement abonnement, List<AccessRole> roles) {
        // An empty product key list means there is nothing to grant, so neither the roles nor the
        // plugins are touched.
        List<String> full = new ArrayList<>(AppKeyRoleMapping.allProductRoleNames());
        if (full.isEmpty()) {
            return;
        }
        boolean repaired = false;
        for (AccessRole role : roles) {
            if (role == null || role.getRoleName() == null) {
                continue;
            }
            // Matching ignores case and surrounding spaces. Every role with that name is checked,
            // not only the first.
            if (!"Super Admin".equalsIgnoreCase(role.getRoleName().trim())) {
                continue;
            }
            List<String> current = role.getRoles() == null ? List.of() : role.getRoles();
            // Missing any one of the six role or collaborator keys counts as broken. A null role
            // list is treated as empty, so it is repaired too.
            boolean missingCore = !current.contains(RoleKey.ROLE_VIEW.getName())
                    || !current.contains(RoleKey.ROLE_AJOUT.getName())
                    || !current.contains(RoleKey.ROLE_MODIFIER.getName())
                    || !current.contains(RoleKey.COLLABORATEUR_VIEW.getName())
                    || !current.contains(RoleKey.COLLABORATEUR_AJOUT.getName())
                    || !current.contains(RoleKey.COLLABORATEUR_MODIFIER.getName());
            if (missingCore) {
                // The whole list is replaced by a copy of the full product list. Any key the role
                // held that is not in that list is dropped.
                role.setRoles(new ArrayList<>(full));
                accessRoleService.updateAccessRole(role);
                repaired = true;
            }
        }
        // Plugins are changed only when at least one role was repaired in this call.
        if (!repaired) {
            return;
        }
        // A copy is edited so the subscription's own list stays unchanged until the setter runs,
        // and only if something was added.
        List<String> keys = abonnement.getPlugInsKeys() == null
                ? new ArrayList<>()
                : new ArrayList<>(abonnement.getPlugInsKeys());
        boolean pluginsChanged = false;
        if (!keys.contains(AppKey.RESSOURCES_HUMAINES.name())) {
            keys.add(AppKey.RESSOURCES_HUMAINES.name());
            pluginsChanged = true;
        }
        if (!keys.contains(AppKey.TABLEAU_DE_BORD.name())) {
            keys.add(AppKey.TABLEAU_DE_BORD.name());
            pluginsChanged = true;
        }
        if (!keys.contains(AppKey.PARAMETRES.name())) {
            keys.add(AppKey.PARAMETRES.name());
            pluginsChanged = true;
        }
        // Saved only when at least one of the three plugin keys was missing.
        if (pluginsChanged) {
            abonnement.setPlugInsKeys(keys);
            abonnementService.updateAbonnement(abonnement);
        }
    }

    /**
     * True only when the optional proxy bean exists and is enabled.
     */
    private boolean isRemoteEnabled() {
        return remoteApiProxyService != null && remoteApiProxyService.isEnabled();
    }

    /**
     * True only for a 401 whose message, lowercased with Locale.ROOT, contains "authentification"
     * or "jeton". The reset flows then continue locally. Any other 401, such as a rejected code,
     * is handed back to the caller.
     */
    private boolean isTokenRequiredResponse(ResponseEntity<?> response) {
        if (response == null || response.getStatusCode() == null) {
            return false;
        }
        if (response.getStatusCode().value() != HttpStatus.UNAUTHORIZED.value()) {
            return false;
        }
        String message = responseMessage(response.getBody());
        if (message == null || message.isBlank()) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("authentification") || lower.contains("jeton");
    }

    /**
     * Extracts the message from a ReponseError, then from a map's "message" key and else its
     * "error" key; any other body falls back to toString. Example: a map {"error": "Jeton expiré"}
     * yields that text, which passes the jeton test above.
     */
    private static String responseMessage(Object body) {
        if (body == null) {
            return null;
        }
        if (body instanceof ReponseError error) {
            return error.getMessage();
        }
        if (body instanceof Map<?, ?> map) {
            Object message = map.get("message");
            if (message == null) {
                message = map.get("error");
            }
            return message == null ? null : message.toString();
        }
        return body.toString();
    }

    /**
     * Chooses between remote and local login. Remote is tried when the caller prefers it and it is
     * enabled, or when it is enabled and no local hash exists. A remote success is returned at
     * once; otherwise local login runs, and a usable local result wins. Failing that, the code
     * picks which error to return from the remote and local failures.
     */
    @Override
    public ResponseEntity<?> getCompletedInitialDatasByPhoneAndPassword(
            String phone,
            String password,
            String licenceKey,
            boolean preferRemote) {
        try {
            boolean remoteEnabled = isRemoteUserLoginEnabled();
            boolean tryRemote = preferRemote && remoteEnabled;
            // Even without preferRemote, remote login is forced when it is enabled and no local
            // row holds a hash, because local login could only fail for lack of a password.
            if (!tryRemote && remoteEnabled && isLocalPasswordMissing(phone)) {
                logger.info(
                        "Aucun hash local pour {} — tentative distante malgré preferRemote={}",
                        phone,
                        preferRemote);
                tryRemote = true;
            }
            ResponseEntity<?> remoteFailure = null;

            if (tryRemote) {
                logger.info("Login online pour {} - tentative serveur distant d'abord", phone);
                ResponseEntity<?> remoteResponse = attemptRemoteLogin(phone, password, licenceKey);
                // On remote success the local login never runs; the local tables were already
                // updated by attemptRemoteLogin.
                if (isSuccessfulRemoteLogin(remoteResponse)) {
                    logger.info("Login remote reussi pour {}", phone);
                    return remoteResponse;
                }

                remoteFailure = remoteResponse;
                logger.info(
                        "Login remote echoue pour {} (status={}) - fallback local",
                        phone,
                        remoteResponse != null ? remoteResponse.getStatusCode() : "null");
            } else {
                logger.info(
                        "Login sans appel distant pour {} (preferRemote={}, remoteLogin={})",
                        phone,
                        preferRemote,
                        remoteEnabled);
            }

            // Local login runs whenever remote was not tried or did not return 200 with a bundle,
            // so an unreachable server still allows offline login with a stored hash.
            ResponseEntity<?> localResponse = loginLocally(phone, password, licenceKey);
            if (isUsableLocalLogin(localResponse)) {
                logger.info("Login local réussi pour {}", phone);
                return localResponse;
            }

            // When remote was not tried, the local response is returned whatever it holds.
            if (!tryRemote || remoteFailure == null) {
                return localResponse;
            }

            int remoteCode = remoteFailure.getStatusCode().value();
            // Checked again after the local attempt, since a remote call that failed after partly
            // syncing may have stored a hash meanwhile.
            boolean localPasswordMissing = isLocalPasswordMissing(phone);

            // Aucun hash local et erreur locale explicite : garder l'erreur locale.
            if (localPasswordMissing
                    && localResponse.getBody() instanceof ReponseError) {
                return localResponse;
            }

            // Both sides rejected the login, and the remote 401 or 403 is returned as the
            // authoritative answer.
            if (remoteCode == HttpStatus.UNAUTHORIZED.value() || remoteCode == HttpStatus.FORBIDDEN.value()) {
                return remoteFailure;
            }

            // Trace: remote 502 and a local wrong password with a hash present gives a 503 saying
            // local connection was impossible; a remote 400 is returned as is.
            return mapRemoteThenLocalFailure(remoteFailure, phone, localPasswordMissing);
        } catch (Exception e) {
            // Any unexpected exception, including one from the repositories, becomes a 500 with
            // the localized error.initial.data message.
            logger.error("Erreur lors de la récupération de CompletedInitialDatas pour le téléphone: {}", phone, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, messageService.get("error.initial.data", e.getMessage())));
        }
    }

    /**
     * True when no row has this phone or none has a non-blank password. Soft-deleted and disabled
     * rows count here too, so one of them holding a hash makes this false.
     */
    private boolean isLocalPasswordMissing(String phone) {
        List<UserAccount> phoneMatches = userAccountRepository.findAllByPhoneSorted(phone);
        if (phoneMatches == null || phoneMatches.isEmpty()) {
            return true;
        }
        return phoneMatches.stream().noneMatch(u -> hasStoredPassword(u.getPassword()));
    }

    /**
     * Three passes over the repository's sorted rows. First, an active row, meaning not deleted
     * and enabled not FALSE (null counts as enabled), whose hash matches. Next, the first active
     * row with any hash, so loginLocally reports a wrong password. Last, the first non-deleted row
     * of any kind, so loginLocally can report disabled or no password. It is empty when there are
     * no rows or all are deleted.
     */
    private Optional<UserAccount> resolveLocalUserForLogin(String phone, String plainPassword) {
        List<UserAccount> phoneMatches = userAccountRepository.findAllByPhoneSorted(phone);
        if (phoneMatches == null || phoneMatches.isEmpty()) {
            return Optional.empty();
        }
        if (phoneMatches.size() > 1) {
            logger.warn("Plusieurs UserAccount pour le téléphone {} ({} lignes)", phone, phoneMatches.size());
        }
        for (UserAccount u : phoneMatches) {
            if (u.getDeleteAt() != null || Boolean.FALSE.equals(u.getEnabled())) {
                continue;
            }
            if (hasStoredPassword(u.getPassword())
                    && passwordEncoder.matches(plainPassword, u.getPassword())) {
                return Optional.of(u);
            }
        }
        for (UserAccount u : phoneMatches) {
            if (u.getDeleteAt() == null
                    && !Boolean.FALSE.equals(u.getEnabled())
                    && hasStoredPassword(u.getPassword())) {
                return Optional.of(u);
            }
        }
        return phoneMatches.stream().filter(u -> u.getDeleteAt() == null).findFirst();
    }

    /** Structures dont l'id correspond à au moins une liaison de rôle active. */
    static List<Structure> structuresMatchingActiveRoles(
            List<Structure> structures,
            List<RoleIdStructureId> activeLinks) {
        // A null or empty input gives an immutable empty list. Deleted links are skipped here as
        // well, so callers may pass unfiltered links.
        if (structures == null || structures.isEmpty() || activeLinks == null || activeLinks.isEmpty()) {
            return List.of();
        }
        Set<String> allowedIds = new HashSet<>();
        for (RoleIdStructureId link : activeLinks) {
            if (link == null || link.getDeleteAt() != null) {
                continue;
            }
            String structureId = link.getStructureId();
            if (structureId != null && !structureId.isBlank()) {
                allowedIds.add(structureId);
            }
        }
        if (allowedIds.isEmpty()) {
            return List.of();
        }
        // Keeps the input order of structures. Example: structures A, B, C with an active link to
        // B and a deleted link to C gives [B].
        List<Structure> matched = new ArrayList<>();
        for (Structure structure : structures) {
            if (structure != null && structure.getId() != null && allowedIds.contains(structure.getId())) {
                matched.add(structure);
            }
        }
        return matched;
    }

    /** Place l'utilisateur authentifié en premier dans la liste. */
    static List<UserAccount> withAuthenticatedUserFirst(List<UserAccount> accounts, UserAccount authenticated) {
        // The authenticated account is always first and appears once; other entries with the same
        // id are dropped. Example: accounts [u2, u1, u3] with u1 authenticated gives [u1, u2, u3].
        // Entries in accounts must be non-null because getId is called on each.
        List<UserAccount> ordered = new ArrayList<>();
        ordered.add(authenticated);
        if (accounts == null || accounts.isEmpty()) {
            return ordered;
        }
        for (UserAccount account : accounts) {
            if (!Objects.equals(account.getId(), authenticated.getId())) {
                ordered.add(account);
            }
        }
        return ordered;
    }

    /**
     * Returns a new mutable list even for null input, dropping null entries and links whose
     * deleteAt is set.
     */
    static List<RoleIdStructureId> withoutSoftDeletedRoleLinks(List<RoleIdStructureId> links) {
        if (links == null || links.isEmpty()) {
            return new ArrayList<>();
        }
        List<RoleIdStructureId> active = new ArrayList<>();
        for (RoleIdStructureId link : links) {
            if (link != null && link.getDeleteAt() == null) {
                active.add(link);
            }
        }
        return active;
    }

    /**
     * Rebuilds the bundle from local tables after a chain of checks, each returning its own 401
     * (or 402 for a missing licence): account found, enabled, hash present, password matching,
     * subscription, structures, users, roles, then the user's role links. It also cleans and
     * repairs role keys in storage before building the result.
     */
    private ResponseEntity<?> loginLocally(String phone, String password, String licenceKey) {
        Optional<UserAccount> userAccountOpt = resolveLocalUserForLogin(phone, password);
        if (userAccountOpt.isEmpty()) {
            logger.warn("Utilisateur non trouvé en local : {}", phone);
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.user.not.found", phone)));
        }

        UserAccount userAccount = userAccountOpt.get();

        // Reachable because the last pass of resolveLocalUserForLogin can return a disabled row.
        if (Boolean.FALSE.equals(userAccount.getEnabled())) {
            logger.warn("Le compte de l'utilisateur avec ce numero de telephone est désactivé");
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.user.disabled")));
        }

        // Reached when the only non-deleted rows have no hash, for example accounts created
        // remotely whose password was never synced.
        if (!hasStoredPassword(userAccount.getPassword())) {
            logger.warn("Aucun mot de passe local pour {} (aucun doublon avec hash)", phone);
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ReponseError(HttpStatus.UNAUTHORIZED,
                            "Aucun mot de passe local enregistré pour ce compte. "
                                    + "Utilisez « Mot de passe oublié » une fois avec Internet, "
                                    + "puis reconnectez-vous pour synchroniser le hash en local."));
        }

        if (!passwordEncoder.matches(password, userAccount.getPassword())) {
            logger.warn("Mot de passe incorrect (local) pour: {}", phone);
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.password.incorrect", phone)));
        }

        Optional<Abonnement> abonnementOpt = abonnementService.getAbonnementByApiObjetId(userAccount.getApiObjetId());
        if (abonnementOpt.isEmpty()) {
            logger.warn("Abonnement non trouvé pour l'apiObjetId: {}", userAccount.getApiObjetId());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.abonnement.not.found", phone)));
        }

        Abonnement abonnement = abonnementOpt.get();

        // A key sent by the client takes priority; a null or empty one falls back to the stored
        // key.
        if (licenceKey == null || licenceKey.isEmpty()) {
           licenceKey = abonnement.getLicenceKey();
        }

        // Only a null key leads to 402. An empty stored key passes this check.
        if (licenceKey == null){
            return ResponseEntity.status(HttpStatus.PAYMENT_REQUIRED)
                    .body(new ReponseError(HttpStatus.PAYMENT_REQUIRED, messageService.get("error.licence.missing")));
        }

        // Expired means expireAt is strictly before now; a null expireAt never expires.
        boolean licenceExpired = abonnement.getExpireAt() != null
                && abonnement.getExpireAt().isBefore(OffsetDateTime.now());

        // The supplied key is stored only on a live subscription. An expired one keeps its stored
        // key, but login still goes on and ends with 402 and the data.
        if (!licenceExpired) {
            abonnement.setLicenceKey(licenceKey);
            abonnementService.updateAbonnement(abonnement);
        }

        List<Structure> structureList = structureService.getStructuresByAbonnementId(abonnement.getId());
        // A subscription with no structures cannot supply users or roles, so it is rejected before
        // any further lookups.
        if (structureList.isEmpty()) {
            logger.warn("Aucune structure trouvée pour l'abonnement: {}", abonnement.getId());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.structure.not.found", phone)));
        }

        List<String> structureIds = structureList.stream()
                .map(Structure::getId)
                .toList();

        List<UserAccount> userAccountList = new ArrayList<>();
        // Users are gathered structure by structure in the order of structureList.
        for (String structureId : structureIds) {
            userAccountList.addAll(userAccountRepository.findByStructureId(structureId));
        }
        if (userAccountList.isEmpty()) {
            logger.warn("Aucun utilisateur trouvé pour l'abonnement: {}", abonnement.getId());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.users.not.found", phone)));
        }

        List<AccessRole> accessRoleList = new ArrayList<>();
        for (String structureId : structureIds) {
            accessRoleList.addAll(accessRoleService.getAccessRolesByStructureId(structureId));
        }
        if (accessRoleList.isEmpty()) {
            logger.warn("Aucun rôle trouvé pour l'abonnement: {}", abonnement.getId());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.roles.not.found")));
        }

        // Cleaning runs before the repair so the Super Admin check sees the renamed and
        // deduplicated keys. Both steps persist their changes and alter the same role objects that
        // are returned below.
        sanitizeStoredRoleKeys(accessRoleList);
        ensureOwnerCanManageUsers(abonnement, accessRoleList);

        List<RoleIdStructureId> userRoleStructureIds =
                roleIdStructureIdService.getRoleIdStructureIdsByUserAccountId(userAccount.getId());
        // This tests the raw links, deleted ones included; the structure filter just below ignores
        // deleted links.
        if (userRoleStructureIds.isEmpty()) {
            logger.warn("L'utilisateur {} n'est associé à aucune structure avec un rôle", phone);
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.user.no.role.structure")));
        }

        List<Structure> accessibleStructures = structuresMatchingActiveRoles(structureList, userRoleStructureIds);
        if (accessibleStructures.isEmpty()) {
            logger.warn("L'utilisateur {} n'a aucune structure active avec un rôle", phone);
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.user.no.role.structure")));
        }

        // These are the links of every structure of the subscription, not only the user's, minus
        // soft-deleted ones.
        List<RoleIdStructureId> roleIdStructureIdList = new ArrayList<>();
        for (String structureId : structureIds) {
            roleIdStructureIdList.addAll(roleIdStructureIdService.getRoleIdStructureIdsByStructureId(structureId));
        }
        roleIdStructureIdList = withoutSoftDeletedRoleLinks(roleIdStructureIdList);
        if (roleIdStructureIdList.isEmpty()) {
            logger.warn("Aucune liaison de rôle trouvée pour l'abonnement: {}", abonnement.getId());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.role.link.not.found", phone)));
        }

        // Structures are limited to those the user holds an active role in, while users and roles
        // come from every structure of the subscription.
        CompletedInitialDatas completedInitialDatas = new CompletedInitialDatas();
        completedInitialDatas.setAbonnement(abonnement);
        completedInitialDatas.setUserAccountList(withAuthenticatedUserFirst(userAccountList, userAccount));
        completedInitialDatas.setStructureList(accessibleStructures);
        completedInitialDatas.setAccessRoleList(accessRoleList);
        completedInitialDatas.setRoleIdStructureIdList(roleIdStructureIdList);
        apiTokenIssuer.attachTokensToMatchingUsers(completedInitialDatas, userAccount.getId());

        // An expired subscription still returns the full data, with 402, which the caller treats
        // as a usable local login.
        if (licenceExpired) {
            return ResponseEntity.status(HttpStatus.PAYMENT_REQUIRED).body(completedInitialDatas);
        }

        return ResponseEntity.ok(completedInitialDatas);
    }

    /**
     * Connexion tablette : structure + matricule.
     */
    @Override
    public ResponseEntity<?> getCompletedInitialDatasByStructureIdAndMatricule(
            String structureId,
            String matricule) {
        // Tablet login. It finds an active account by structure and matricule, checks that it is
        // enabled and has a subscription, the structure and an active role link there, then
        // returns a bundle limited to that one structure. Unlike phone login, no password or
        // licence key is checked.
        try {
            if (structureId == null || structureId.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La structure est requise"));
            }
            if (matricule == null || matricule.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le matricule est requis"));
            }

            // Both ids are trimmed here and in every later lookup, so surrounding spaces from the
            // tablet do not prevent a match.
            Optional<UserAccount> userOpt = userAccountRepository.findActiveByStructureIdAndMatricule(
                    structureId.trim(), matricule.trim());
            if (userOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, "Matricule inconnu pour cette structure"));
            }

            UserAccount userAccount = userOpt.get();
            if (Boolean.FALSE.equals(userAccount.getEnabled())) {
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.user.disabled")));
            }

            Optional<Abonnement> abonnementOpt = abonnementService.getAbonnementByApiObjetId(userAccount.getApiObjetId());
            if (abonnementOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, "Abonnement introuvable"));
            }

            Abonnement abonnement = abonnementOpt.get();
            // Expiry is computed the same way as for phone login and only chooses 402 over 200 at
            // the end.
            boolean licenceExpired = abonnement.getExpireAt() != null
                    && abonnement.getExpireAt().isBefore(OffsetDateTime.now());

            Structure structure = structureService.getStructureById(structureId.trim()).orElse(null);
            if (structure == null) {
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, "Structure introuvable"));
            }

            // Asks for the user's links in this structure first. If there are none, it falls back
            // to all of the user's links, keeping those whose structure id equals the trimmed id,
            // and in both cases drops soft-deleted ones.
            List<RoleIdStructureId> userRoles = withoutSoftDeletedRoleLinks(roleIdStructureIdService.getRoleIdStructureIdsByUserAccountIdAndStructureId(
                    userAccount.getId(), structureId.trim()));
            if (userRoles.isEmpty()) {
                userRoles = withoutSoftDeletedRoleLinks(roleIdStructureIdService.getRoleIdStructureIdsByUserAccountId(userAccount.getId()).stream()
                        .filter(r -> structureId.trim().equals(r.getStructureId()))
                        .toList());
            }
            if (userRoles.isEmpty()) {
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.user.no.role.structure")));
            }

            // The structure list always has exactly the requested structure.
            List<Structure> structureList = List.of(structure);
            // Only active accounts of this structure, oldest first; withAuthenticatedUserFirst
            // then moves the logged-in account to the front.
            List<UserAccount> userAccountList = userAccountRepository
                    .findActiveByStructureIdOrderByCreateAtAsc(structureId.trim());
            List<AccessRole> accessRoleList = accessRoleService.getAccessRolesByStructureId(structureId.trim());
            // These links are passed to the bundle as the service returns them, without the
            // soft-delete filter applied to the user's own links above.
            List<RoleIdStructureId> roleIdStructureIdList =
                    roleIdStructureIdService.getRoleIdStructureIdsByStructureId(structureId.trim());

            // Checked after all lookups, so an empty role list still ends the login with 401.
            if (accessRoleList.isEmpty()) {
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.roles.not.found")));
            }

            List<UserAccount> orderedUsers = withAuthenticatedUserFirst(userAccountList, userAccount);

            CompletedInitialDatas completedInitialDatas = new CompletedInitialDatas();
            completedInitialDatas.setAbonnement(abonnement);
            completedInitialDatas.setUserAccountList(orderedUsers);
            completedInitialDatas.setStructureList(structureList);
            completedInitialDatas.setAccessRoleList(accessRoleList);
            completedInitialDatas.setRoleIdStructureIdList(roleIdStructureIdList);
            // Tokens are attached only for the matricule's account.
            apiTokenIssuer.attachTokensToMatchingUsers(completedInitialDatas, userAccount.getId());

            if (licenceExpired) {
                return ResponseEntity.status(HttpStatus.PAYMENT_REQUIRED).body(completedInitialDatas);
            }
            return ResponseEntity.ok(completedInitialDatas);
        } catch (Exception e) {
            logger.error(
                    "Erreur login tablette structure={} matricule={}",
                    structureId,
                    matricule,
                    e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            messageService.get("error.initial.data", e.getMessage())));
        }
    }

    /**
     * Unlike the login paths, it throws instead of returning a status, filters nothing by
     * deletion, reorders nothing and attaches no tokens.
     */
    @Override
    public CompletedInitialDatas getCompletedInitialDatasByApiObjetId(String apiObjetId) {
        // The blank test trims, but the lookup below uses the id exactly as given.
        if (apiObjetId == null || apiObjetId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'apiObjetId est requis");
        }

        Abonnement abonnement = abonnementService
                .getAbonnementByApiObjetId(apiObjetId)
                .orElseThrow(() ->
                        new EntityNotFoundException("Abonnement introuvable: " + apiObjetId)
                );

        List<Structure> structureList =
                structureService.getStructuresByAbonnementId(abonnement.getId());

        // Structures with a null id stay in the returned list but are skipped for the user, role
        // and link queries.
        List<String> structureIds =
                structureList.stream()
                        .map(Structure::getId)
                        .filter(Objects::nonNull)
                        .toList();

        List<UserAccount> userAccountList = new ArrayList<>();
        List<AccessRole> accessRoleList = new ArrayList<>();
        List<RoleIdStructureId> roleIdStructureIdList = new ArrayList<>();

        for (String structureId : structureIds) {
            userAccountList.addAll(
                    userAccountRepository.findByStructureId(structureId)
            );

            accessRoleList.addAll(
                    accessRoleService.getAccessRolesByStructureId(structureId)
            );

            roleIdStructureIdList.addAll(
                    roleIdStructureIdService.getRoleIdStructureIdsByStructureId(structureId)
            );
        }

        CompletedInitialDatas completedInitialDatas =
                new CompletedInitialDatas();

        completedInitialDatas.setAbonnement(abonnement);
        completedInitialDatas.setStructureList(structureList);
        completedInitialDatas.setUserAccountList(userAccountList);
        completedInitialDatas.setAccessRoleList(accessRoleList);
        completedInitialDatas.setRoleIdStructureIdList(roleIdStructureIdList);

        return completedInitialDatas;
    }

    /**
     * With the proxy enabled the request is forwarded and its response returned untouched.
     * Otherwise it checks the phone and password locally and sends the key from the subscription's
     * latest payment entry by WhatsApp.
     */
    @Override
    public ResponseEntity<?> resendLicence(String phone, String password) {
        try {
            if (isRemoteEnabled()) {
                ConnexionRequest request = new ConnexionRequest();
                request.setPhone(phone);
                request.setPassword(password);
                return remoteApiProxyService.forwardPost("/api/connexion/resend-licence", request, Object.class);
            }
            // Rechercher l'utilisateur par numéro de téléphone
            Optional<UserAccount> userAccountOpt = userAccountRepository.findByPhone(phone);
            
            if (userAccountOpt.isEmpty()) {
                logger.warn("Utilisateur non trouvé avec le numéro de téléphone: {}", phone);
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.user.not.found", phone)));
            }
            
            UserAccount userAccount = userAccountOpt.get();
            
            // Vérifier le mot de passe
            if (userAccount.getPassword() == null || !passwordEncoder.matches(password, userAccount.getPassword())) {
                logger.warn("Mot de passe incorrect pour l'utilisateur avec le numéro de téléphone: {}", phone);
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.password.incorrect", phone)));
            }
            
            // Récupérer l'abonnement
            Optional<Abonnement> abonnementOpt = abonnementService.getAbonnementByApiObjetId(userAccount.getApiObjetId());
            if (abonnementOpt.isEmpty()) {
                logger.warn("Abonnement non trouvé pour l'apiObjetId: {}", userAccount.getApiObjetId());
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.abonnement.not.found", phone)));
            }
            
            Abonnement abonnement = abonnementOpt.get();
            
            // Récupérer le dernier historique de paiement
            List<PaymentHistory> paymentHistoryList = paymentHistoryService.getLastByAbonnementIdOrderByCreateAtDesc(abonnement.getId());
            
            // An empty payment history makes getFirst throw, and the catch below turns that into a
            // 500.
            PaymentHistory paymentHistory = paymentHistoryList.getFirst();
            
            // Envoyer la clé de licence via WhatsApp
            MessagingResponse response = notificationService.sendLicenceKeyWhatsApp(
                    userAccount.getPhone(),
                    userAccount.getFirstName(),
                    paymentHistory.getLicenceKey(),
                    userAccount.getFirstName()
            );
            
            // Success returns 200 with no body; a failed send returns 500 carrying the messaging
            // service's own message.
            if (response.isSuccess()) {
                return ResponseEntity.ok().build();
            }

            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, response.getMessage()));

        } catch (Exception e) {
            logger.error("Erreur lors de la récupération de CompletedInitialDatas pour le téléphone: {}", phone, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, messageService.get("error.initial.data", e.getMessage())));
        }
    }

    /**
     * With the proxy enabled, the remote answer is returned unless it asks for a token, in which
     * case a local code is issued. Locally a four-digit code is saved for the phone and sent by
     * WhatsApp.
     */
    @Override
    public ResponseEntity<?> getResetCode(String phone) {
        try {
            if (isRemoteEnabled()) {
                GetCodeResetPassRequest request = new GetCodeResetPassRequest();
                request.setPhone(phone);
                ResponseEntity<?> remoteResponse = remoteApiProxyService.forwardPost(
                        "/api/connexion/get-code-reset-pass",
                        request,
                        Object.class
                );
                if (!isTokenRequiredResponse(remoteResponse)) {
                    return remoteResponse;
                }
                logger.info("Distant exige un jeton pour le code de reset de {}, poursuite en local", phone);
            }
            // Vérifier que l'utilisateur existe
            Optional<UserAccount> userAccountOpt = userAccountRepository.findByPhone(phone);
            
            if (userAccountOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.user.not.found", phone)));
            }
            
            UserAccount userAccount = userAccountOpt.get();
            
            // Générer un code de 4 chiffres
            SecureRandom random = new SecureRandom();
            // nextInt(10000) gives 0 to 9999, and %04d pads it to four digits, e.g. 42 becomes
            // "0042".
            String code = String.format("%04d", random.nextInt(10000));
            
            // Créer et sauvegarder le reset code
            ResetCode resetCode = new ResetCode();
            resetCode.setPhone(phone);
            resetCode.setCode(code);
            resetCode.setUsed(false);
            // Valid for 15 minutes from now. Older codes for this phone are not touched here.
            resetCode.setExpiresAt(OffsetDateTime.now().plusMinutes(15));
            resetCode.setCreateAt(OffsetDateTime.now());
            resetCode.setUpdateAt(OffsetDateTime.now());
            
            // Saved before sending, so the code stays stored even when the WhatsApp send fails and
            // the caller gets a 500.
            resetCodeRepository.save(resetCode);
            
            // Envoyer le code par WhatsApp
            MessagingResponse response = notificationService.sendResetCodeWhatsApp(
                    userAccount.getPhone(),
                    code
            );
            
            if (response.isSuccess()) {
                logger.info("Code de réinitialisation envoyé avec succès pour le téléphone: {}", phone);
                return ResponseEntity.ok().build();
            }

            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, response.getMessage()));

        } catch (Exception e) {
            logger.error("Erreur lors de la génération du code de réinitialisation pour le téléphone: {}", phone, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, messageService.get("error.reset.code.generation", e.getMessage())));
        }
    }

    /**
     * With the proxy enabled the reset is done remotely unless a token is required. A remote 2xx
     * also stores the new hash locally so offline login uses the new password. Locally it checks
     * the password, the account and the code, then saves the new hash and marks the code used.
     */
    @Override
    public ResponseEntity<?> validateResetCodeAndUpdatePassword(String phone, String code, String newPassword) {
        try {
            if (isRemoteEnabled()) {
                ResetPasswordRequest request = new ResetPasswordRequest();
                request.setPhone(phone);
                request.setCode(code);
                request.setNewPassword(newPassword);
                ResponseEntity<?> remoteResponse = remoteApiProxyService.forwardPost(
                        "/api/connexion/reset-password",
                        request,
                        Object.class
                );
                // Any non-2xx remote answer other than a token demand is returned as is, and the
                // local store is left alone.
                if (!isTokenRequiredResponse(remoteResponse)) {
                    if (remoteResponse.getStatusCode().is2xxSuccessful()) {
                        persistPasswordAfterRemoteLogin(phone, newPassword);
                    }
                    return remoteResponse;
                }
                logger.info("Distant exige un jeton pour le reset de {}, poursuite en local", phone);
            }
            // Vérifier que le mot de passe n'est pas vide
            if (newPassword == null || newPassword.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, messageService.get("error.new.password.required")));
            }
            
            // Vérifier la longueur minimale du mot de passe
            if (newPassword.length() < 6) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, messageService.get("error.password.too.short")));
            }
            
            // Vérifier que l'utilisateur existe
            Optional<UserAccount> userAccountOpt = userAccountRepository.findByPhone(phone);
            if (userAccountOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.user.not.found")));
            }
            
            // Vérifier le code de réinitialisation
            Optional<ResetCode> resetCodeOpt = resetCodeRepository.findByPhoneAndCode(phone, code);
            if (resetCodeOpt.isEmpty() || !resetCodeOpt.get().isValid()) {
                // Un code erroné annule les codes en cours : chaque essai demande un nouveau code.
                List<ResetCode> pendingCodes = resetCodeRepository.findAllValidByPhoneSorted(phone);
                // Marks every still-valid code for this phone as used. After one wrong or stale
                // attempt, the user must request a new code.
                pendingCodes.forEach(pending -> pending.setUsed(true));
                resetCodeRepository.saveAll(pendingCodes);
            }
            if (resetCodeOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, messageService.get("error.reset.code.invalid")));
            }
            
            ResetCode resetCode = resetCodeOpt.get();
            // Expiry is reported before reuse when a code is both expired and used.
            if (!resetCode.isValid()) {
                if (resetCode.isExpired()) {
                    return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                            .body(new ReponseError(HttpStatus.BAD_REQUEST, messageService.get("error.reset.code.expired")));
                } else if (resetCode.getUsed()) {
                    return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                            .body(new ReponseError(HttpStatus.BAD_REQUEST, messageService.get("error.reset.code.already.used")));
                }
            }
            
            // Hasher le nouveau mot de passe et le stocker
            UserAccount userAccount = userAccountOpt.get();
            // The hash is saved before the code is marked used, so a failure between the two saves
            // leaves the code usable for a retry.
            String encodedPassword = passwordEncoder.encode(newPassword);
            userAccount.setPassword(encodedPassword);
            userAccountRepository.save(userAccount);
            
            // Marquer le code comme utilisé
            resetCode.setUsed(true);
            resetCodeRepository.save(resetCode);
            
            logger.info("Mot de passe réinitialisé avec succès pour l'utilisateur: {}", phone);
            return ResponseEntity.ok().build();

        } catch (Exception e) {
            logger.error("Erreur lors de la réinitialisation du mot de passe pour le téléphone: {}", phone, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, messageService.get("error.reset.password", e.getMessage())));
        }
    }

    /**
     * Writes a bundle into local storage in five sections: subscription, users, structures, roles
     * and role links. Each element has its own try, so one failing row is logged and the rest
     * still get saved. Missing timestamps are filled in.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveCompletedInitialDatasToLocal(CompletedInitialDatas completedInitialDatas) {
        // 1. Sauvegarder l'abonnement
        if (completedInitialDatas.getAbonnement() != null) {
            try {
                Abonnement abonnement = completedInitialDatas.getAbonnement();
                if (abonnement.getCreateAt() == null) {
                    abonnement.setCreateAt(OffsetDateTime.now());
                }
                if (abonnement.getUpdateAt() == null) {
                    abonnement.setUpdateAt(OffsetDateTime.now());
                }

                // With the proxy enabled the whole subscription is saved; otherwise only its stats
                // are updated.
                if (isRemoteEnabled()) {
                    System.err.println("LOCAL : reçoit l'abonnement complet depuis le remote → tout sauvegarder");
                    abonnementService.updateAbonnement(abonnement);
                } else {
                    System.err.println("PROD/DEV : reçoit les stats depuis le local → mettre à jour uniquement les stats");
                    abonnementService.updateAbonnementStats(abonnement);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.warn("⚠️ Erreur lors de la sauvegarde de l'abonnement: {}", e.getMessage());
            }
        }

        // 2. Sauvegarder les utilisateurs
        if (completedInitialDatas.getUserAccountList() != null && !completedInitialDatas.getUserAccountList().isEmpty()) {
            for (UserAccount userAccount : completedInitialDatas.getUserAccountList()) {
                try {
                    // Looks up the stored row to keep fields the incoming payload lacks.
                    Optional<UserAccount> existingUser = userAccountRepository.findById(userAccount.getId());
                    if (existingUser.isEmpty()) {
                        if (userAccount.getCreateAt() == null) {
                            userAccount.setCreateAt(OffsetDateTime.now());
                        }
                    } else {
                        UserAccount existing = existingUser.get();
                        // An incoming account without a password keeps the stored hash, so a
                        // remote sync never erases the hash that offline login relies on, while a
                        // stamped hash replaces it.
                        if (!hasStoredPassword(userAccount.getPassword())
                                && hasStoredPassword(existing.getPassword())) {
                            userAccount.setPassword(existing.getPassword());
                        }
                        // The original creation time is kept when the payload omits it.
                        if (userAccount.getCreateAt() == null) {
                            userAccount.setCreateAt(existing.getCreateAt());
                        }
                    }
                    // Tokens are blanked on the payload object itself before saving, so none are
                    // stored and the caller must attach tokens afterwards.
                    userAccount.setAccessToken("");
                    userAccount.setRefreshToken("");
                    if (userAccount.getUpdateAt() == null) {
                        userAccount.setUpdateAt(OffsetDateTime.now());
                    }
                    userAccountRepository.save(userAccount);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.warn("⚠️ Erreur lors de la sauvegarde de l'utilisateur {}: {}", userAccount.getId(), e.getMessage());
                }
            }
        }

        // 3. Sauvegarder les structures
        if (completedInitialDatas.getStructureList() != null && !completedInitialDatas.getStructureList().isEmpty()) {
            for (Structure structure : completedInitialDatas.getStructureList()) {
                try {
                    // Structures, roles and links are handed to their services as received,
                    // without timestamp defaults.
                    structureService.updateStructure(structure);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.warn("⚠️ Erreur lors de la sauvegarde de la structure {}: {}", structure.getId(), e.getMessage());
                }
            }
        }

        // 4. Sauvegarder les rôles d'accès
        if (completedInitialDatas.getAccessRoleList() != null && !completedInitialDatas.getAccessRoleList().isEmpty()) {
            for (AccessRole accessRole : completedInitialDatas.getAccessRoleList()) {
                try {
                    accessRoleService.updateAccessRole(accessRole);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.warn("⚠️ Erreur lors de la sauvegarde du rôle d'accès {}: {}", accessRole.getId(), e.getMessage());
                }
            }
        }

        // 5. Sauvegarder les liaisons roleIdStructureId
        if (completedInitialDatas.getRoleIdStructureIdList() != null && !completedInitialDatas.getRoleIdStructureIdList().isEmpty()) {
            for (RoleIdStructureId roleIdStructureId : completedInitialDatas.getRoleIdStructureIdList()) {
                try {
                    roleIdStructureIdService.updateRoleIdStructureId(roleIdStructureId);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.warn("⚠️ Erreur lors de la sauvegarde de RoleIdStructureId {}: {}", roleIdStructureId.getId(), e.getMessage());
                }
            }
        }

        // 6. Départements : seulement journalisés, pas encore sauvegardés
        if (completedInitialDatas.getDepartementStructureIdList() != null && !completedInitialDatas.getDepartementStructureIdList().isEmpty()) {
            logger.debug("ℹ️ {} départements à sauvegarder (non implémenté pour l'instant)", completedInitialDatas.getDepartementStructureIdList().size());
        }
    }

}
