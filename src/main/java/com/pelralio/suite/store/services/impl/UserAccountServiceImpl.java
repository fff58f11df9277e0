package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.ChangePasswordRequest;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.CreateUserAccountRequest;
import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.DepartementStructureid;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.repositories.AccessRoleRepository;
import com.pelralio.suite.store.repositories.DepartementStructureidRepository;
import com.pelralio.suite.store.repositories.RoleIdStructureIdRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.SyncLocalContextRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.RemoteApiProxyService;
import com.pelralio.suite.store.services.UserAccountService;
import com.pelralio.suite.store.specifications.UserAccountSpecification;
import com.pelralio.suite.store.sync.local.SyncLocalContext;
import com.pelralio.suite.store.sync.local.SyncLocalService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.criteria.Predicate;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class UserAccountServiceImpl implements UserAccountService {
    private static final Logger log = LoggerFactory.getLogger(UserAccountServiceImpl.class);
    @Autowired
    private UserAccountRepository userAccountRepository;
    @Autowired
    private RoleIdStructureIdRepository roleIdStructureIdRepository;
    @Autowired
    private StructureRepository structureRepository;
    @Autowired
    private AccessRoleRepository accessRoleRepository;
    @Autowired
    private DepartementStructureidRepository departementStructureidRepository;
    @Autowired(required = false)
    private SyncLocalContextRepository syncLocalContextRepository;
    @Autowired(required = false)
    private RemoteApiProxyService remoteApiProxyService;
    @Autowired(required = false)
    private SyncLocalService syncLocalService;

    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    /**
     * Crée un nouvel utilisateur dans la base de données.
     *
     * @param userAccount L'utilisateur à créer
     * @return L'utilisateur créé
     * @throws IllegalArgumentException si le matricule existe déjà dans la
     *                                  structure
     */
    @Override
    public UserAccount createUserAccount(UserAccount userAccount) {
        if (userAccount != null) {
            assertMatriculeUnique(userAccount.getStructureId(), userAccount.getMatricule(), null);
            userAccount.setMatricule(normalizeMatricule(userAccount.getMatricule()));
        }
        userAccount.setCreateAt(OffsetDateTime.now());
        userAccount.setUpdateAt(OffsetDateTime.now());
        // The pre-check and the save can race. A constraint violation raised by the save is
        // reported with the same message as the pre-check.
        try {
            return userAccountRepository.save(userAccount);
        } catch (DataIntegrityViolationException e) {
            throw new IllegalArgumentException(
                    "Un collaborateur avec ce matricule existe déjà dans cette structure", e);
        }
    }

    /**
     * Crée un nouvel utilisateur collaborateur avec validation et encodage du
     * mot de passe.
     * Cette méthode effectue les validations suivantes :
     * - Vérifie que tous les champs obligatoires sont remplis
     * - Encode le mot de passe avant l'enregistrement
     * - Vérifie que le numéro de téléphone n'existe pas déjà
     *
     * @param request La requête contenant les informations de l'utilisateur à
     *                créer
     * @return L'utilisateur créé
     * @throws IllegalArgumentException si la requête est null, si un champ
     *                                  obligatoire est manquant,
     *                                  ou si le numéro de téléphone existe déjà
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public UserAccount createUserAccountCollaborateur(CreateUserAccountRequest request) {
        // Validation de la requête
        if (request == null) {
            throw new IllegalArgumentException("Les informations de l'utilisateur sont requises");
        }

        // Validation des champs obligatoires
        if (request.getFirstName() == null || request.getFirstName().trim().isEmpty()) {
            throw new IllegalArgumentException("Le prénom est requis");
        }
        if (request.getLastName() == null || request.getLastName().trim().isEmpty()) {
            throw new IllegalArgumentException("Le nom est requis");
        }
        if (request.getPhone() == null || request.getPhone().trim().isEmpty()) {
            throw new IllegalArgumentException("Le numéro de téléphone est requis");
        }
        if (request.getPassword() == null || request.getPassword().trim().isEmpty()) {
            throw new IllegalArgumentException("Le mot de passe est requis");
        }
        if (request.getStructureId() == null || request.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // Vérifier que le numéro de téléphone n'existe pas déjà
        if (userAccountRepository.existsByPhone(request.getPhone())) {
            throw new IllegalArgumentException("Un utilisateur avec ce numéro de téléphone existe déjà");
        }

        assertMatriculeUnique(request.getStructureId(), request.getMatricule(), null);

        // Créer l'UserAccount à partir de la requête
        UserAccount userAccount = new UserAccount();
        userAccount.setFirstName(request.getFirstName());
        userAccount.setLastName(request.getLastName());
        userAccount.setPhone(request.getPhone());
        userAccount.setRole(request.getRole());
        userAccount.setRoleId(request.getRoleId());

        userAccount.setProfileImage(request.getUrlImage());
        userAccount.setStructureId(request.getStructureId());
        userAccount.setApiObjetId(request.getApiObjetId());
        userAccount.setMatricule(normalizeMatricule(request.getMatricule()));

        // Définir les statuts par défaut
        userAccount.setAccountNonExpired(true);
        userAccount.setCredentialsNonExpired(true);
        userAccount.setEnabled(true);
        userAccount.setAccountNonLocked(true);

        // Définir les dates
        userAccount.setCreateAt(OffsetDateTime.now());
        userAccount.setUpdateAt(OffsetDateTime.now());
        userAccount.setLastConnectedAt(OffsetDateTime.now());

        // Encoder le mot de passe
        userAccount.setPassword(passwordEncoder.encode(request.getPassword()));

        // Générer une couleur basée sur le prénom
        userAccount.setColor(generateColorFromName(request.getFirstName()));

        // Sauvegarder l'utilisateur
        UserAccount createdUserAccount;
        try {
            createdUserAccount = userAccountRepository.save(userAccount);
        } catch (DataIntegrityViolationException e) {
            throw new IllegalArgumentException(
                    "Un collaborateur avec ce matricule existe déjà dans cette structure", e);
        }

        // Runs inside the same transaction as the save. A failure while replacing departments
        // rolls back the new account too.
        syncUserDepartments(
                createdUserAccount.getId(),
                createdUserAccount.getApiObjetId(),
                createdUserAccount.getStructureId(),
                request.getStructureDepartementListIds(),
                request.getDepartementId(),
                request.getDepartementName(),
                true);

        return createdUserAccount;
    }

    /**
     * Met à jour un utilisateur existant
     * - Validation de base (identifiant requis)
     * - Vérification de l'existence de l'utilisateur
     * - Conservation du mot de passe existant
     *
     * @param userAccount L'utilisateur à mettre à jour
     * @return L'utilisateur mis à jour
     * @throws IllegalArgumentException si l'utilisateur ou son identifiant est
     *                                  null/vide
     * @throws EntityNotFoundException  si l'utilisateur n'existe pas
     */
    @Override
    public UserAccount updateUserAccount(UserAccount userAccount) {
        if (userAccount == null || userAccount.getId() == null || userAccount.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }

        // Vérifier que l'utilisateur existe
        UserAccount existingUser = userAccountRepository.findById(userAccount.getId())
                .orElseThrow(
                        () -> new EntityNotFoundException("Utilisateur introuvable avec l'identifiant: "
                                + userAccount.getId()));

        // When the incoming entity has no structure, the stored one is used. This keeps the
        // matricule check scoped even on partial updates.
        assertMatriculeUnique(
                userAccount.getStructureId() != null ? userAccount.getStructureId() : existingUser.getStructureId(),
                userAccount.getMatricule(),
                userAccount.getId());

        userAccount.setMatricule(normalizeMatricule(userAccount.getMatricule()));
        // Le mot de passe n'est jamais modifié ici : on conserve celui existant
        userAccount.setPassword(existingUser.getPassword());

        // Préserver la date de création de l'utilisateur existant
        userAccount.setCreateAt(existingUser.getCreateAt());

        // Mettre à jour la date de modification
        userAccount.setUpdateAt(OffsetDateTime.now());

        // Sauvegarder les modifications
        UserAccount updatedUserAccount;
        try {
            updatedUserAccount = userAccountRepository.save(userAccount);
        } catch (DataIntegrityViolationException e) {
            throw new IllegalArgumentException(
                    "Un collaborateur avec ce matricule existe déjà dans cette structure", e);
        }

        // A null department list leaves department links untouched. An empty list clears them all,
        // because no fallback is requested here.
        if (userAccount.getStructureDepartementListIds() != null) {
            syncUserDepartments(
                    updatedUserAccount.getId(),
                    updatedUserAccount.getApiObjetId(),
                    updatedUserAccount.getStructureId(),
                    userAccount.getStructureDepartementListIds(),
                    null,
                    null,
                    false);
        }

        return updatedUserAccount;
    }

    /**
     * Suppression logique (corbeille) : remplit {@code deleteAt} au lieu d'effacer la ligne.
     */
    @Override
    public void deleteUserAccount(String id) {
        // Delegates to softDeleteUser, so the row stays and only deleteAt, enabled and
        // accountNonLocked change.
        softDeleteUser(id);
    }

    /**
     * Récupère un utilisateur par son identifiant.
     *
     * @param id L'identifiant de l'utilisateur
     * @return Un Optional contenant l'utilisateur s'il existe, empty sinon
     */
    @Override
    public Optional<UserAccount> getUserAccountById(String id) {
        return userAccountRepository.findById(id);
    }

    /**
     * Récupère un utilisateur par son numéro de téléphone.
     *
     * @param phone Le numéro de téléphone de l'utilisateur
     * @return Un Optional contenant l'utilisateur s'il existe, empty sinon
     */
    @Override
    public Optional<UserAccount> getUserAccountByPhone(String phone) {
        return userAccountRepository.findByPhone(phone);
    }

    /**
     * Récupère un utilisateur par son email.
     *
     * @param email L'email de l'utilisateur
     * @return Un Optional contenant l'utilisateur s'il existe, empty sinon
     */
    @Override
    public Optional<UserAccount> getUserAccountByEmail(String email) {
        return userAccountRepository.findByEmail(email);
    }

    /**
     * Récupère tous les utilisateurs de la base de données.
     *
     * @return Liste de tous les utilisateurs
     */
    @Override
    public List<UserAccount> getAllUserAccounts() {
        return userAccountRepository.findAll();
    }

    /**
     * Récupère tous les utilisateurs associés à un objet API spécifique.
     *
     * @param apiObjetId L'identifiant de l'objet API
     * @return Liste des utilisateurs associés à l'apiObjetId
     */
    @Override
    public List<UserAccount> findAllByApiObjetId(String apiObjetId) {
        return userAccountRepository.findAllByApiObjetId(apiObjetId);
    }

    /**
     * Récupère tous les utilisateurs associés à une structure spécifique.
     *
     * @param structureId L'identifiant de la structure
     * @param pageable    Les paramètres de pagination
     * @return Page des utilisateurs associés à la structure
     */
    @Override
    public Page<UserAccount> getUserAccountsByStructureId(String structureId, Pageable pageable) {
        return userAccountRepository.findByStructureId(structureId, pageable);
    }

    /**
     * Vérifie si un numéro de téléphone existe déjà dans la base de
     * données.
     *
     * @param phone Le numéro de téléphone à vérifier
     * @return true si le numéro existe, false sinon
     */
    @Override
    public boolean existsByPhone(String phone) {
        return userAccountRepository.existsByPhone(phone);
    }

    /**
     * Vérifie si un email existe déjà dans la base de données.
     *
     * @param email L'email à vérifier
     * @return true si l'email existe, false sinon
     */
    @Override
    public boolean existsByEmail(String email) {
        return userAccountRepository.existsByEmail(email);
    }

    @Override
    public boolean existsActiveMatriculeInStructure(String structureId, String matricule, String excludeUserId) {
        // Blank structure or matricule means "no conflict" rather than an error. Both values are
        // trimmed before the query.
        if (!StringUtils.hasText(structureId) || !StringUtils.hasText(matricule)) {
            return false;
        }
        return userAccountRepository.existsActiveMatriculeInStructure(
                structureId.trim(), matricule.trim(), excludeUserId);
    }

    @Override
    public Optional<UserAccount> findActiveByStructureIdAndMatricule(String structureId, String matricule) {
        // Blank input yields an empty result without querying.
        if (!StringUtils.hasText(structureId) || !StringUtils.hasText(matricule)) {
            return Optional.empty();
        }
        return userAccountRepository.findActiveByStructureIdAndMatricule(
                structureId.trim(), matricule.trim());
    }

    /**
     * Null becomes "" and other values are trimmed. The stored matricule therefore never has
     * surrounding spaces and never holds null after create or update.
     */
    private static String normalizeMatricule(String matricule) {
        if (matricule == null) {
            return "";
        }
        return matricule.trim();
    }

    /**
     * A blank matricule skips the check entirely, so any number of users may share an empty
     * matricule. A non-blank one requires a structure. excludeUserId lets an update keep its own
     * matricule.
     */
    private void assertMatriculeUnique(String structureId, String matricule, String excludeUserId) {
        String normalized = normalizeMatricule(matricule);
        if (!StringUtils.hasText(normalized)) {
            return;
        }
        if (!StringUtils.hasText(structureId)) {
            throw new IllegalArgumentException("La structure est requise pour valider le matricule");
        }
        if (userAccountRepository.existsActiveMatriculeInStructure(
                structureId.trim(), normalized, excludeUserId)) {
            throw new IllegalArgumentException(
                    "Un collaborateur avec ce matricule existe déjà dans cette structure");
        }
    }

    /**
     * Associe un utilisateur à une structure avec un rôle spécifique.
     *
     * @param userId      L'identifiant de l'utilisateur
     * @param structureId L'identifiant de la structure
     * @param roleId      L'identifiant du rôle à attribuer
     * @param changer     si true, met à jour structureId et roleId de l'utilisateur
     *                    principal
     * @return L'utilisateur mis à jour
     */
    @Override
    @Transactional
    public UserAccount associateUserToStructure(String userId, String structureId, String roleId, boolean changer) {
        UserAccount userAccount = userAccountRepository.findById(userId)
                .orElseThrow(() -> new RuntimeException("UserAccount not found"));
        Structure structure = structureRepository.findById(structureId)
                .orElseThrow(() -> new RuntimeException("Structure not found"));
        AccessRole accessRole = accessRoleRepository.findById(roleId)
                .orElseThrow(() -> new RuntimeException("AccessRole not found"));

        List<RoleIdStructureId> existingAssociations = roleIdStructureIdRepository
                .findByUserAccountIdAndStructureId(userId, structureId);

        RoleIdStructureId associationToKeep = null;
        for (RoleIdStructureId association : existingAssociations) {
            if (association.getDeleteAt() != null) {
                continue;
            }
            // Préférer l'association déjà au rôle demandé, sinon la première active
            if (associationToKeep == null || roleId.equals(association.getRoleId())) {
                associationToKeep = association;
            }
        }

        // Reached only when every link for this pair is soft-deleted. The first one is revived
        // rather than a new row being created.
        if (associationToKeep == null) {
            for (RoleIdStructureId association : existingAssociations) {
                associationToKeep = association;
                break;
            }
        }

        if (associationToKeep == null) {
            RoleIdStructureId roleIdStructureId = new RoleIdStructureId();
            roleIdStructureId.setApiObjetId(userAccount.getApiObjetId());
            roleIdStructureId.setUserAccountId(userAccount.getId());
            roleIdStructureId.setRoleId(accessRole.getId());
            roleIdStructureId.setStructureId(structure.getId());
            roleIdStructureId.setRoleName(accessRole.getRoleName());
            roleIdStructureId.setStructureName(structure.getName());
            roleIdStructureId.setCreateAt(OffsetDateTime.now());
            roleIdStructureId.setUpdateAt(OffsetDateTime.now());
            roleIdStructureIdRepository.save(roleIdStructureId);
        } else {
            // Reviving clears deleteAt. It also overwrites the role and the cached names, so the
            // kept row always reflects the requested role.
            associationToKeep.setDeleteAt(null);
            associationToKeep.setRoleId(accessRole.getId());
            associationToKeep.setRoleName(accessRole.getRoleName());
            associationToKeep.setStructureName(structure.getName());
            associationToKeep.setUpdateAt(OffsetDateTime.now());
            roleIdStructureIdRepository.save(associationToKeep);

            // Supprimer logiquement les autres associations de la même structure
            List<RoleIdStructureId> associationsToDelete = new ArrayList<>();
            for (RoleIdStructureId association : existingAssociations) {
                if (association.getId() != null && !association.getId().equals(associationToKeep.getId())
                        && association.getDeleteAt() == null) {
                    associationsToDelete.add(association);
                }
            }
            if (!associationsToDelete.isEmpty()) {
                OffsetDateTime now = OffsetDateTime.now();
                for (RoleIdStructureId association : associationsToDelete) {
                    association.setDeleteAt(now);
                    association.setUpdateAt(now);
                }
                roleIdStructureIdRepository.saveAll(associationsToDelete);
            }
        }

        // Without changer, only the link changes and the user's current structure and role stay as
        // they were.
        if (changer) {
            userAccount.setStructureId(structureId);
            userAccount.setRoleId(roleId);
        }

        // Recomputed from the database after the link writes above, so structureListIds includes
        // the link just saved or revived.
        syncStructureListIds(userAccount);
        return userAccountRepository.save(userAccount);
    }

    /**
     * Associe un utilisateur à une structure via son numéro de téléphone ou son
     * email.
     *
     * @param phone       Le numéro de téléphone ou l'email de l'utilisateur à
     *                    associer
     * @param structureId L'identifiant de la structure
     * @param roleId      L'identifiant du rôle à attribuer
     * @param changer     si true, met à jour structureId et roleId de l'utilisateur
     *                    principal
     * @return L'utilisateur mis à jour
     * @throws RuntimeException si l'utilisateur avec le numéro de téléphone
     *                          spécifié n'est pas trouvé
     */
    @Override
    @Transactional
    public UserAccount associateUserToStructureByPhone(String phone, String structureId, String roleId,
            boolean changer) {
        return associateUserToStructureByPhone(phone, structureId, roleId, changer, null);
    }

    @Override
    @Transactional
    public UserAccount associateUserToStructureByPhone(String phone, String structureId, String roleId, boolean changer,
            String emailOrPhone) {
        String lookup = resolveAssociateLookup(phone, emailOrPhone);
        UserAccount userAccount;

        // The "@" test decides between the email and the phone lookup. It must match the rule in
        // resolveAssociateLookup.
        if (lookup.contains("@")) {
            userAccount = userAccountRepository.findByEmail(lookup)
                    .orElseThrow(() -> new RuntimeException("UserAccount not found with email: " + lookup));
        } else {
            userAccount = userAccountRepository.findByPhone(lookup)
                    .orElseThrow(() -> new RuntimeException("UserAccount not found with phone: " + lookup));
        }

        return associateUserToStructure(userAccount.getId(), structureId, roleId, changer);
    }

      /**
       * Normalises the lookup key. A non-blank emailOrPhone wins over the path value. Anything
       * containing "@" is treated as an email and only trimmed. Otherwise every non-digit is
       * removed, so "+33 6 12" becomes "33612" and a null path value becomes "".
       */
      static String resolveAssociateLookup(String pathPhone, String emailOrPhone) {
        String raw;
        if (emailOrPhone != null && !emailOrPhone.isBlank()) {
            raw = emailOrPhone.trim();
        } else {
            raw = pathPhone == null ? "" : pathPhone;
        }
        if (raw.contains("@")) {
            return raw.trim();
        }
        return raw.replaceAll("\\D", "");
    }

    /**
     * Dissocie un utilisateur d'une structure.
     *
     * @param userId      L'identifiant de l'utilisateur
     * @param structureId L'identifiant de la structure
     * @return L'utilisateur mis à jour
     */
    @Override
    @Transactional
    public UserAccount dissociateUserToStructure(String userId, String structureId) {

        UserAccount userAccount = userAccountRepository.findById(userId)
                .orElseThrow(() -> new RuntimeException("UserAccount not found"));

        List<RoleIdStructureId> links = roleIdStructureIdRepository
                .findByUserAccountIdAndStructureId(userId, structureId);

        OffsetDateTime now = OffsetDateTime.now();
        List<RoleIdStructureId> toClose = new ArrayList<>();

        for (RoleIdStructureId link : links) {
            if (link.getDeleteAt() == null) {
                link.setDeleteAt(now);
                link.setUpdateAt(now);
                toClose.add(link);
            }
        }

        if (!toClose.isEmpty()) {
            roleIdStructureIdRepository.saveAll(toClose);
        }

        // The active-link list is read after saveAll, so the dissociated structure no longer
        // counts as active.
        syncStructureListIds(userAccount);
        reassignCurrentStructureIfRemoved(
                userAccount,
                structureId,
                roleIdStructureIdRepository.findByUserAccountIdAndDeleteAtIsNull(userId));
        return userAccountRepository.save(userAccount);
    }

    /** Repli après dissociation : bascule sur la prochaine structure active ou efface le contexte courant. */
    static void reassignCurrentStructureIfRemoved(
            UserAccount userAccount,
            String removedStructureId,
            List<RoleIdStructureId> remainingLinks) {
        if (userAccount == null || removedStructureId == null
                || !removedStructureId.equals(userAccount.getStructureId())) {
            return;
        }
        RoleIdStructureId replacement = firstRemainingActiveLink(remainingLinks, removedStructureId);
        if (replacement == null) {
            userAccount.setStructureId(null);
            userAccount.setRoleId(null);
            return;
        }
        userAccount.setStructureId(replacement.getStructureId());
        userAccount.setRoleId(replacement.getRoleId());
    }

    static RoleIdStructureId firstRemainingActiveLink(
            List<RoleIdStructureId> links, String removedStructureId) {
        if (links == null || links.isEmpty()) {
            return null;
        }
        for (RoleIdStructureId link : links) {
            // Null entries and soft-deleted links are skipped even though the caller passes an
            // active-only list, so the method also holds for any list.
            if (link == null || link.getDeleteAt() != null) {
                continue;
            }
            String id = link.getStructureId();
            if (id != null && !id.isBlank() && !id.equals(removedStructureId)) {
                return link;
            }
        }
        return null;
    }

    /**
     * Change la structure courante de l'utilisateur.
     *
     * @param userId      L'identifiant de l'utilisateur
     * @param structureId L'identifiant de la structure
     * @return L'utilisateur mis à jour
     */
    @Override
    public UserAccount changeCurrentStructure(String userId, String structureId) {
        UserAccount userAccount = userAccountRepository.findById(userId)
                .orElseThrow(() -> new RuntimeException("UserAccount not found"));
        if (!structureRepository.existsById(structureId)) {
            throw new RuntimeException("Structure not found");
        }

        List<RoleIdStructureId> associations = roleIdStructureIdRepository
                .findByUserAccountIdAndStructureId(userId, structureId);

        // The role comes from the first active link in repository order. Soft-deleted links never
        // grant a structure switch.
        RoleIdStructureId activeAssociation = null;
        for (RoleIdStructureId association : associations) {
            if (association.getDeleteAt() == null) {
                activeAssociation = association;
                break;
            }
        }
        if (activeAssociation == null) {
            throw new RuntimeException("User is not associated with this structure");
        }

        userAccount.setStructureId(structureId);
        userAccount.setRoleId(activeAssociation.getRoleId());
        userAccountRepository.save(userAccount);

        // The local sync context is a single row keyed "CURRENT", created on first use. Each
        // switch overwrites the user, the subscription and the structure on that row.
        if (syncLocalContextRepository != null) {
            Structure structure = structureRepository.findById(structureId)
                    .orElseThrow(() -> new RuntimeException("Structure not found"));
            SyncLocalContext ctx = syncLocalContextRepository.findById("CURRENT").orElseGet(() -> {
                SyncLocalContext c = new SyncLocalContext();
                c.setId("CURRENT");
                return c;
            });
            ctx.setUserId(userAccount.getId());
            ctx.setAbonnementId(structure.getAbonnementId());
            // A structureId that is not a UUID leaves the context's previous structureId
            // untouched. The user and subscription are still updated.
            try {
                ctx.setStructureId(UUID.fromString(structureId));
            } catch (IllegalArgumentException ignored) {
            }
            ctx.setUpdatedAt(OffsetDateTime.now());
            syncLocalContextRepository.save(ctx);
        }

        // Runs after the user and context are saved. A failure here throws after those saves have
        // already been issued, and this method has no @Transactional of its own.
        if (syncLocalService != null) {
            Structure structure = structureRepository.findById(structureId)
                    .orElseThrow(() -> new EntityNotFoundException("Structure introuvable: " + structureId));
            syncLocalService.syncCompletedInitialDatasWithCentral(structure);
        }

        return userAccount;
    }

    @Override
    public Page<UserAccount> findAllUserAccounts(String structureId, String filter, Pageable pageable) {
        return findAllUserAccounts(structureId, filter, pageable, null);
    }

    @Override
    public Page<UserAccount> findAllUserAccounts(String structureId, String filter, Pageable pageable,
            List<ColumnFilterDTO> columnFilters) {
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        Specification<UserAccount> spec = buildSpecification(structureId, filter, columnFilters);
        Page<UserAccount> page = userAccountRepository.findAll(spec, pageable);
        hydrateStructureRolesListForStructure(page, structureId);
        return page;
    }

    /**
     * Renseigne {@code structureRolesListIds} uniquement avec les associations actives
     * pour la structure demandée.
     */
    private void hydrateStructureRolesListForStructure(Page<UserAccount> page, String structureId) {
        List<UserAccount> users = page.getContent();
        if (users.isEmpty()) {
            return;
        }
        // Fills structureRolesListIds for each user on the page with only that structure's active
        // links. Users without links get an empty list, never null.
        List<String> userIds = users.stream().map(UserAccount::getId).toList();
        List<RoleIdStructureId> associations = roleIdStructureIdRepository
                .findByStructureIdAndUserAccountIdInAndDeleteAtIsNull(structureId, userIds);
        Map<String, List<RoleIdStructureId>> byUserId = associations.stream()
                .collect(Collectors.groupingBy(RoleIdStructureId::getUserAccountId));
        for (UserAccount u : users) {
            List<RoleIdStructureId> roles = byUserId.get(u.getId());
            u.setStructureRolesListIds(roles != null ? roles : new ArrayList<>());
        }
    }

    /**
     * Désactive un utilisateur (enabled = false).
     *
     * @param id L'identifiant de l'utilisateur à désactiver
     * @return L'utilisateur mis à jour
     * @throws IllegalArgumentException si l'id est null ou vide
     * @throws RuntimeException         si l'utilisateur n'existe pas
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public UserAccount disableUser(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }

        UserAccount userAccount = userAccountRepository.findById(id)
                .orElseThrow(() -> new RuntimeException("Utilisateur introuvable avec l'identifiant: " + id));

        // Désactiver l'utilisateur
        userAccount.setEnabled(false);
        userAccount.setUpdateAt(OffsetDateTime.now());

        return userAccountRepository.save(userAccount);
    }

    /**
     * Active un utilisateur (enabled = true).
     *
     * @param id L'identifiant de l'utilisateur à activer
     * @return L'utilisateur mis à jour
     * @throws IllegalArgumentException si l'id est null ou vide
     * @throws RuntimeException         si l'utilisateur n'existe pas
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public UserAccount enableUser(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }

        UserAccount userAccount = userAccountRepository.findById(id)
                .orElseThrow(() -> new RuntimeException("Utilisateur introuvable avec l'identifiant: " + id));

        // Activer l'utilisateur
        userAccount.setEnabled(true);
        userAccount.setUpdateAt(OffsetDateTime.now());

        return userAccountRepository.save(userAccount);
    }

    /**
     * Récupère toutes les associations RoleIdStructureId pour un utilisateur.
     *
     * @param userId L'identifiant de l'utilisateur
     * @return Liste des associations
     * @throws IllegalArgumentException si l'userId est null ou vide
     */
    @Override
    public List<RoleIdStructureId> getAllRoleIdStructureId(String userId) {
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }
        return roleIdStructureIdRepository.findByUserAccountIdAndDeleteAtIsNull(userId);
    }

    /**
     * Récupère les associations RoleIdStructureId pour un utilisateur et une
     * structure spécifiques.
     *
     * @param userId      L'identifiant de l'utilisateur
     * @param structureId L'identifiant de la structure
     * @return Liste des associations
     * @throws IllegalArgumentException si l'userId ou structureId est null ou vide
     */
    @Override
    public List<RoleIdStructureId> getRoleIdStructureIdsByUserAccountIdAndStructureId(String userId,
            String structureId) {
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        return roleIdStructureIdRepository.findByUserAccountIdAndStructureId(userId, structureId);
    }

    /**
     * Récupère tous les départements associés à un utilisateur.
     *
     * @param userId L'identifiant de l'utilisateur
     * @return Liste des départements
     * @throws IllegalArgumentException si l'userId est null ou vide
     */
    @Override
    public List<DepartementStructureid> getAllDepartementStructureId(String userId) {
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }
        return departementStructureidRepository.findByUserId(userId);
    }

    /**
     * Récupère tous les départements associés à un objet API.
     *
     * @param apiObjetId L'identifiant de l'objet API
     * @return Liste des départements
     * @throws IllegalArgumentException si l'apiObjetId est null ou vide
     */
    @Override
    public List<DepartementStructureid> getAllDepartementStructureIdByApiObjetId(String apiObjetId) {
        if (apiObjetId == null || apiObjetId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant apiObjetId est requis");
        }
        return departementStructureidRepository.findByApiObjetId(apiObjetId);
    }

    /**
     * Enregistre une liste d'utilisateurs en mode bulk.
     *
     * @param userAccounts La liste des utilisateurs à enregistrer
     * @return La liste des utilisateurs enregistrés
     */
    @Override
    public List<UserAccount> saveAllUserAccounts(List<UserAccount> userAccounts) {
        // Null or empty input returns a new empty list without touching the repository.
        if (userAccounts == null || userAccounts.isEmpty()) {
            return new ArrayList<>();
        }
        return userAccountRepository.saveAll(userAccounts);
    }

    /**
     * Enregistre une liste d'associations département-structure en mode bulk.
     *
     * @param departementStructureIds La liste des associations à enregistrer
     * @return La liste des associations enregistrées
     */
    @Override
    public List<DepartementStructureid> saveAllDepartementStructureIds(
            List<DepartementStructureid> departementStructureIds) {
        // Null or empty input returns a new empty list without touching the repository.
        if (departementStructureIds == null || departementStructureIds.isEmpty()) {
            return new ArrayList<>();
        }
        return departementStructureidRepository.saveAll(departementStructureIds);
    }

    private Specification<UserAccount> buildSpecification(String structureId, String filter) {
        return buildSpecification(structureId, filter, null);
    }

    private Specification<UserAccount> buildSpecification(
            String structureId,
            String filter,
            List<ColumnFilterDTO> columnFilters) {

        // The role-link lookup runs inside the lambda, so it runs every time the specification is
        // turned into a query. With a Page result that includes the count query as well.
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            List<RoleIdStructureId> roleStructureIds = roleIdStructureIdRepository.findByStructureId(structureId);

            List<String> userIds = roleStructureIds.stream()
                    .filter(link -> link.getDeleteAt() == null)
                    .map(RoleIdStructureId::getUserAccountId)
                    .distinct()
                    .toList();

            // An empty list never reaches in(). An equality test on the id is used in its place.
            if (userIds.isEmpty()) {
                predicates.add(cb.equal(root.get("id"), ""));
            } else {
                predicates.add(root.get("id").in(userIds));
            }

            // Soft-deleted accounts (deleteAt set) are always excluded from this listing.
            predicates.add(cb.isNull(root.get("deleteAt")));

            // The filter text is lower-cased and wrapped in % for a contains match on four
            // columns. Any one matching column is enough. For example, "Du" matches a last name
            // "Dupont" or an email containing "du".
            if (StringUtils.hasText(filter)) {
                Predicate firstNamePredicate = cb.like(
                        cb.lower(root.get("firstName")),
                        "%" + filter.toLowerCase() + "%");

                Predicate lastNamePredicate = cb.like(
                        cb.lower(root.get("lastName")),
                        "%" + filter.toLowerCase() + "%");

                Predicate phonePredicate = cb.like(
                        cb.lower(root.get("phone")),
                        "%" + filter.toLowerCase() + "%");

                Predicate emailPredicate = cb.like(
                        cb.lower(root.get("email")),
                        "%" + filter.toLowerCase() + "%");

                predicates.add(cb.or(
                        firstNamePredicate,
                        lastNamePredicate,
                        phonePredicate,
                        emailPredicate));
            }

            // Column filters are appended last and combined with AND, like every other predicate
            // here.
            UserAccountSpecification.addColumnFilterPredicates(root, cb, predicates, columnFilters);

            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Modifie le mot de passe d'un utilisateur.
     *
     * @param userId      L'identifiant de l'utilisateur
     * @param newPassword Le nouveau mot de passe
     * @return L'utilisateur mis à jour
     * @throws IllegalArgumentException si l'userId ou newPassword est null ou vide
     * @throws RuntimeException         si l'utilisateur n'existe pas
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public UserAccount changePassword(String userId, String newPassword) {
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }

        // Vérifier que le nouveau mot de passe est fourni
        if (newPassword == null || newPassword.trim().isEmpty()) {
            throw new IllegalArgumentException("Le nouveau mot de passe est requis");
        }

        // Vérifier que le mot de passe a une longueur minimale
        if (newPassword.length() < 6) {
            throw new IllegalArgumentException("Le mot de passe doit contenir au moins 6 caractères");
        }

        // Répercuter d'abord le changement sur l'API distante si le proxy est actif
        if (remoteApiProxyService != null && remoteApiProxyService.isEnabled()) {
            String path = "/api/user-account/" + userId + "/change-password";
            ChangePasswordRequest body = new ChangePasswordRequest(newPassword);

            ResponseEntity<?> res = remoteApiProxyService.forwardPut(path, body, UserAccount.class);

            if (!res.getStatusCode().is2xxSuccessful() || res.getBody() == null) {
                throw new RuntimeException("Impossible de modifier le mot de passe sans connexion internet");
            }
        }

        UserAccount userAccount = userAccountRepository.findById(userId)
                .orElseThrow(
                        () -> new RuntimeException("Utilisateur introuvable avec l'identifiant: " + userId));

        // Encoder et définir le nouveau mot de passe
        userAccount.setPassword(passwordEncoder.encode(newPassword));
        userAccount.setUpdateAt(OffsetDateTime.now());

        return userAccountRepository.save(userAccount);
    }

    @Override
    public Page<UserAccount> findActiveForAdmin(String q, Pageable pageable) {
        if (q != null && !q.isBlank()) {
            return userAccountRepository.searchActive(q.trim(), pageable);
        }
        return userAccountRepository.findAllByDeleteAtIsNullOrderByCreateAtDesc(pageable);
    }

    @Override
    public Page<UserAccount> findDeletedForAdmin(String q, Pageable pageable) {
        if (q != null && !q.isBlank()) {
            return userAccountRepository.searchDeleted(q.trim(), pageable);
        }
        return userAccountRepository.findAllByDeleteAtIsNotNullOrderByUpdateAtDesc(pageable);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public UserAccount softDeleteUser(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }
        UserAccount user = userAccountRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Utilisateur introuvable avec l'identifiant: " + id));
        // Deleting an already deleted user returns it unchanged, so the original deleteAt is kept.
        if (user.getDeleteAt() != null) {
            return user;
        }
        OffsetDateTime now = OffsetDateTime.now();
        user.setDeleteAt(now);
        user.setUpdateAt(now);
        // Soft delete also disables and locks the account. restoreUser sets both back to true
        // whatever they were before the delete.
        user.setEnabled(false);
        user.setAccountNonLocked(false);
        userAccountRepository.save(user);
        return user;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public UserAccount restoreUser(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }
        UserAccount user = userAccountRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Utilisateur introuvable avec l'identifiant: " + id));
        // Restore runs even on a user that is not deleted. In that case it only re-enables,
        // unlocks and touches updateAt.
        OffsetDateTime now = OffsetDateTime.now();
        user.setDeleteAt(null);
        user.setUpdateAt(now);
        user.setEnabled(true);
        user.setAccountNonLocked(true);
        return userAccountRepository.save(user);
    }

    /**
     * Génère une couleur à partir d'un nom
     * 
     * @param name Le nom pour lequel générer une couleur
     * @return Une couleur au format hexadécimal (#RRGGBB)
     */
    private String generateColorFromName(String name) {
        // Générer un hash entier basé sur le nom
        int hash = name.hashCode();

        // Convertir le hash en composantes RVB
        // Utiliser des positions différentes pour chaque composante pour éviter les
        // couleurs trop similaires
        int r = (hash & 0xFF0000) >> 16;
        int g = (hash & 0x00FF00) >> 8;
        int b = (hash & 0x0000FF);

        // Format hexadécimal #RRGGBB
        return String.format("#%02X%02X%02X", r, g, b);
    }

    /**
     * Replaces the user's whole set of department links with the one built here. Every existing
     * row for the user is deleted, whatever its structure, and the new rows are saved afterwards.
     * An empty result therefore clears all department links for the user.
     */
    private void syncUserDepartments(
            String userId,
            String apiObjetId,
            String defaultStructureId,
            List<DepartementStructureid> requestedDepartments,
            String fallbackDepartementId,
            String fallbackDepartementName,
            boolean fallbackIfEmpty) {
        List<DepartementStructureid> departmentsToPersist = new ArrayList<>();

        if (requestedDepartments != null) {
            for (DepartementStructureid inputDepartment : requestedDepartments) {
                if (inputDepartment == null) {
                    continue;
                }

                String departementId = inputDepartment.getDepartementId();
                String departementName = inputDepartment.getDepartementName();

                // Ignore lignes complètement vides
                if (!StringUtils.hasText(departementId) && !StringUtils.hasText(departementName)) {
                    continue;
                }

                DepartementStructureid department = new DepartementStructureid();
                // A row with no structure of its own falls back to the user's structure. The
                // apiObjetId falls back the same way below.
                String structureId = StringUtils.hasText(inputDepartment.getStructureId())
                        ? inputDepartment.getStructureId()
                        : defaultStructureId;

                department.setApiObjetId(
                        StringUtils.hasText(inputDepartment.getApiObjetId())
                                ? inputDepartment.getApiObjetId()
                                : apiObjetId);
                department.setUserId(userId);
                department.setStructureId(structureId);
                department.setDepartementId(StringUtils.hasText(departementId) ? departementId : "");
                department.setDepartementName(StringUtils.hasText(departementName) ? departementName : "");
                department.setStructureName(resolveStructureName(structureId, inputDepartment.getStructureName()));
                departmentsToPersist.add(department);
            }
        }

        // Repli sur departementId / departementName
        // si aucune entrée exploitable dans structureDepartementListIds.
        if (departmentsToPersist.isEmpty()
                && fallbackIfEmpty
                && (StringUtils.hasText(fallbackDepartementId) || StringUtils.hasText(fallbackDepartementName))) {
            DepartementStructureid department = new DepartementStructureid();
            department.setApiObjetId(apiObjetId);
            department.setUserId(userId);
            department.setStructureId(defaultStructureId);
            department.setDepartementId(StringUtils.hasText(fallbackDepartementId) ? fallbackDepartementId : "");
            department.setDepartementName(
                    StringUtils.hasText(fallbackDepartementName) ? fallbackDepartementName : "");
            department.setStructureName(resolveStructureName(defaultStructureId, null));
            departmentsToPersist.add(department);
        }

        // The delete must stay after the new rows are built. resolveStructureName may hit the
        // repository, and a failure there then leaves the old links in place.
        List<DepartementStructureid> existingDepartments = departementStructureidRepository.findByUserId(userId);
        if (!existingDepartments.isEmpty()) {
            departementStructureidRepository.deleteAll(existingDepartments);
        }

        if (!departmentsToPersist.isEmpty()) {
            departementStructureidRepository.saveAll(departmentsToPersist);
        }
    }

    private void syncStructureListIds(UserAccount userAccount) {
        List<RoleIdStructureId> active = roleIdStructureIdRepository
                .findByUserAccountIdAndDeleteAtIsNull(userAccount.getId());
        List<String> ids = new ArrayList<>();
        if (active != null) {
            for (RoleIdStructureId link : active) {
                String id = link.getStructureId();
                // Keeps first-seen order and drops duplicates and blank ids. A user with two
                // active links to the same structure lists it once.
                if (id != null && !id.isBlank() && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        userAccount.setStructureListIds(ids);
    }

    /**
     * A provided name wins. Otherwise the name is looked up by id, and a blank id, a missing
     * structure or a blank name all give "".
     */
    private String resolveStructureName(String structureId, String providedStructureName) {
        if (StringUtils.hasText(providedStructureName)) {
            return providedStructureName;
        }
        if (!StringUtils.hasText(structureId)) {
            return "";
        }
        return structureRepository.findById(structureId)
                .map(Structure::getName)
                .filter(StringUtils::hasText)
                .orElse("");
    }
}
